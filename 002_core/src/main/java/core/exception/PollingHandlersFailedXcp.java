/*
 * Exception holding the Vector of exceptions gathered from a polling attempt, printed ahead of its
 * own stack trace. Every printStackTrace overload writes a count line, then a separator and the
 * trace for each element, a final separator, and lastly this exception's trace to the same output.
 */
package core.exception;

import edu.cyverix.exception.GenericXcp;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * This class contains information about the exceptions that occurred as the result
 * of a polling attempt.
 */
public class PollingHandlersFailedXcp extends GenericXcp
{
    public PollingHandlersFailedXcp()
    {
        super();
    }
    public PollingHandlersFailedXcp(Vector vecXcps)
    {
        super();

        // The vector is stored as given, so getXcps returns the caller's own object and later
        // changes to it show in the printout.
        _xcps = vecXcps;
    }

    public void printStackTrace()
    {
        // A null vector prints a count of 0 and skips the loop.
        if (_xcps == null)
            System.out.println(super.getClass().getName()+": contains 0 exceptions");
        else
        {
            System.out.println(super.getClass().getName()+": contains "+_xcps.size()+" exceptions");
            for (int i = 0; i < _xcps.size(); ++i)
            {
                // Every element is cast to Exception, so the vector must hold only Exception
                // instances.
                Exception ex = (Exception)_xcps.elementAt(i);
                System.out.println("==================================================");
                ex.printStackTrace();
            }
            System.out.println("==================================================");
        }

        super.printStackTrace();
    }
    /**
     * Writes to the given stream instead of standard output.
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
                Exception ex = (Exception)_xcps.elementAt(i);
                ps.println("==================================================");
                ex.printStackTrace(ps);
            }
            ps.println("==================================================");
        }

        super.printStackTrace(ps);
    }
    /**
     * Writes through the given PrintWriter.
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
                Exception ex = (Exception)_xcps.elementAt(i);
                pw.println("==================================================");
                ex.printStackTrace(pw);
            }
            pw.println("==================================================");
        }

        super.printStackTrace(pw);
    }

    public Vector getXcps() { return _xcps; }

    Vector _xcps;
}
