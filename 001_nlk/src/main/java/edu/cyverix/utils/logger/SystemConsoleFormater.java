/*
 * Formats each record as a text line, as the class comment describes.
 */
package edu.cyverix.utils.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: "date LEVEL class.method(line): message", then the stack trace of a
 * thrown exception. LogAdmin passes the caller's line number as the record's only parameter.
 */
public class SystemConsoleFormater extends Formatter
{
    public SystemConsoleFormater()
    {
    }

    public String format(LogRecord record)
    {
        StringBuffer sb = new StringBuffer();
        // SimpleDateFormat is not thread-safe, and one instance serves every thread logging
        // through this formatter.
        synchronized(_dateFormat)
        {
            sb.append(_dateFormat.format(new Date(record.getMillis())));
        }
        sb.append(' ').append(record.getLevel().getName()).append(' ');
        if(record.getSourceClassName() != null) sb.append(record.getSourceClassName());
        if(record.getSourceMethodName() != null) sb.append('.').append(record.getSourceMethodName());
        Object[] params = record.getParameters();
        // The line number is shown only for exactly one Integer parameter, as in "Foo.bar(42):
        // msg". The message is used as it stands, without parameter substitution.
        if(params != null && params.length == 1 && params[0] instanceof Integer) sb.append('(').append(params[0]).append(')');
        sb.append(": ");
        String msg = record.getMessage();
        if(msg != null)
        {
            // Trailing line breaks are stripped, so "done\r\n" becomes "done" and each record ends
            // with a single LINE_SEP.
            int end = msg.length();
            while(end > 0 && (msg.charAt(end - 1) == '\n' || msg.charAt(end - 1) == '\r')) end--;
            sb.append(msg, 0, end);
        }
        sb.append(LINE_SEP);
        if(record.getThrown() != null)
        {
            StringWriter sw = new StringWriter();
            // The trace follows the line and ends with its own line break.
            record.getThrown().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return(sb.toString());
    }

    private static final String LINE_SEP = System.getProperty("line.separator");
    private final SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
}
