/*
 * Checks that EvtHandlersFailedXcp, built from a Vector of handler exceptions, writes each of them
 * into its stack trace. Both printStackTrace overloads are exercised, the PrintStream one and the
 * PrintWriter one, each with a single IllegalStateException whose line must appear in the output.
 */
package core.exception;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

import org.junit.Test;

public class EvtHandlersFailedXcpTest
{
    @Test
    public void traceGivenAStreamOrWriterNamesEachHandlerXcpThere()
    {
        Vector xcps = new Vector();
        xcps.addElement(new IllegalStateException("boom"));
        EvtHandlersFailedXcp x = new EvtHandlersFailedXcp(xcps);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bytes, true);
        x.printStackTrace(ps);
        // The expected text is a leading space and the "evtHdlr xcp = " label, followed by the
        // handler exception's toString, "java.lang.IllegalStateException: boom".
        assertTrue(bytes.toString().contains(" evtHdlr xcp = java.lang.IllegalStateException: boom"));

        StringWriter sw = new StringWriter();
        x.printStackTrace(new PrintWriter(sw, true));
        assertTrue(sw.toString().contains(" evtHdlr xcp = java.lang.IllegalStateException: boom"));
    }
}
