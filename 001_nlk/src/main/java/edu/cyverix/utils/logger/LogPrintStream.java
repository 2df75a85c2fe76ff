package edu.cyverix.utils.logger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Stands for System.out or System.err once LogAdmin runs: the text still goes to the original
 * stream, and each complete line is also sent, at this stream's level, to LogAdmin's loggers with
 * the class and method that printed it.
 */
public class LogPrintStream extends PrintStream
{
    public LogPrintStream(PrintStream original)
    {
        this(original, new LineBuffer());
    }

    private LogPrintStream(PrintStream original, LineBuffer buffer)
    {
        super(buffer, true);
        _original = original;
        _buffer = buffer;
        buffer._stream = this;
    }

    public void setLevel(Level level)
    {
        _level = level;
    }

    public Level getLevel()
    {
        return(_level);
    }

    /** Sends one line to the loggers; a line printed while logging (by a handler) is not logged again. */
    void logLine(String line)
    {
        if(Boolean.TRUE.equals(_inLog.get())) return;
        _inLog.set(Boolean.TRUE);
        try
        {
            String[] names = LogAdmin.getLogAdmin().getLoggers();
            StackTraceElement caller = inferCaller();
            for(int i = 0; i < names.length; i++)
            {
                Logger logger = LogManager.getLogManager().getLogger(names[i]);
                if(logger == null) continue;
                if(caller == null) logger.logp(_level, null, null, line);
                else logger.logp(_level, caller.getClassName(), caller.getMethodName(), line, Integer.valueOf(caller.getLineNumber()));
            }
        }
        catch(InitializationException e)
        {
            // LogAdmin not started (yet): the line only reaches the original stream
        }
        finally
        {
            _inLog.set(Boolean.FALSE);
        }
    }

    /** The first frame outside the printing machinery (this class, the java.io and charset classes, Throwable). */
    private static StackTraceElement inferCaller()
    {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for(int i = 0; i < stack.length; i++)
        {
            String c = stack[i].getClassName();
            if(c.startsWith(LogPrintStream.class.getName()) || c.startsWith("java.io.") || c.startsWith("sun.nio.")
               || c.startsWith("java.lang.Throwable") || c.equals(LogAdmin.class.getName()))
                continue;
            return(stack[i]);
        }
        return(null);
    }

    /** Passes bytes to the original stream and cuts them into lines for the loggers. */
    private static class LineBuffer extends OutputStream
    {
        public synchronized void write(int b)
        {
            _stream._original.write(b);
            cut(b);
        }

        public synchronized void write(byte[] b, int off, int len)
        {
            _stream._original.write(b, off, len);
            for(int i = off; i < off + len; i++) cut(b[i]);
        }

        private void cut(int b)
        {
            if(b == '\n') flushLine();
            else if(b != '\r') _line.write(b);
        }

        public void flush()
        {
            _stream._original.flush();
        }

        private void flushLine()
        {
            String line = _line.toString();
            _line.reset();
            _stream.logLine(line);
        }

        ByteArrayOutputStream _line = new ByteArrayOutputStream();
        LogPrintStream _stream;
    }

    private PrintStream _original;
    private LineBuffer _buffer;
    private Level _level = Level.INFO;
    private static final ThreadLocal _inLog = new ThreadLocal();
}
