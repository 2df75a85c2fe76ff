/*
 * Exception that carries a Vector of the Throwables collected from event handlers and prints them
 * all as part of its stack trace. The vector is kept as given, not copied, and getXcps returns
 * that same object. Each printStackTrace overload does the same walk on its own output: a count
 * line, then for each element its string form and its trace, then this exception's own trace last.
 */
package core.exception;

import edu.cyverix.exception.GenericXcp;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * This exception gets thrown when all of the other event handlers have been run,
 * and they encountered exceptions.
 */
public class EvtHandlersFailedXcp extends GenericXcp
{
    public EvtHandlersFailedXcp()
    {
        super();
    }
    public EvtHandlersFailedXcp(Vector vecXcps)
    {
        super();

        // A null vector is reported as containing 0 exceptions rather than failing.
        _xcps = vecXcps;
    }

    public void printStackTrace()
    {
        // super.getClass() still returns the runtime class, so a subclass prints its own name in
        // the header.
        if (_xcps == null)
            System.out.println(super.getClass().getName()+": contains 0 exceptions");
        else
        {
            System.out.println(super.getClass().getName()+": contains "+_xcps.size()+" exceptions");
            for (int i = 0; i < _xcps.size(); ++i)
            {
                Object xcp = _xcps.elementAt(i);
                System.out.println(" evtHdlr xcp = "+xcp);
                // Elements must be Error or Exception; an Error prints its trace directly, while
                // any other element is cast to Exception and preceded by a separator line.
                if (xcp instanceof Error)
                    ((Error)xcp).printStackTrace();
                else
                {
                    Exception ex = (Exception)xcp;
                    System.out.println("==================================================");
                    ex.printStackTrace();
                }
            }
            // The closing separator divides the collected traces from this exception's own trace
            // printed next.
            System.out.println("==================================================");
        }

        super.printStackTrace();
    }
    /**
     * Same output as the no-argument version, sent to the given stream, including every nested
     * trace.
     */
    public void printStackTrace(PrintStream ps)
    {
        if (_xcps == null)
            ps.println(super.getClass().getName()+": contains 0 exceptions");
        else
        {
            ps.println(super.getClass().getName()+": contains "+_xcps.size()+" exceptions");
            for (int i = 0; i < _xcps.size(); ++i)
            {
                Object xcp = _xcps.elementAt(i);
                ps.println(" evtHdlr xcp = "+xcp);
                if (xcp instanceof Error)
                    ((Error)xcp).printStackTrace(ps);
                else
                {
                    Exception ex = (Exception)xcp;
                    ps.println("==================================================");
                    ex.printStackTrace(ps);
                }
            }
            ps.println("==================================================");
        }

        super.printStackTrace(ps);
    }
    /**
     * Same again, written through the given PrintWriter.
     */
    public void printStackTrace(PrintWriter pw)
    {
        if (_xcps == null)
            pw.println(super.getClass().getName()+": contains 0 exceptions");
        else
        {
            pw.println(super.getClass().getName()+": contains "+_xcps.size()+" exceptions");
            for (int i = 0; i < _xcps.size(); ++i)
            {
                Object xcp = _xcps.elementAt(i);
                pw.println(" evtHdlr xcp = "+xcp);
                if (xcp instanceof Error)
                    ((Error)xcp).printStackTrace(pw);
                else
                {
                    Exception ex = (Exception)xcp;
                    pw.println("==================================================");
                    ex.printStackTrace(pw);
                }
            }
            pw.println("==================================================");
        }

        super.printStackTrace(pw);
    }

    public Vector getXcps() { return _xcps; }

    Vector _xcps;
}
