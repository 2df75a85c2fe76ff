/*
 * Requests to a named service go out in one of two ways. If the HostConnectionInfo is marked local
 * and a ServiceHost in this process listens on its port with that service, the service is called
 * directly. Otherwise a socket is opened through the shared SocketCreator, the header line and the
 * serialized request are written, and one reply object is read back. talkToService instead does
 * the CONNECT handshake and returns the open connection, which the caller then owns and must
 * close. All state is static and shared across the process: the socket creator, the timeout and
 * the listeners, who hear the outcome of each attempt.
 */
package edu.cyverix.io;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.net.HostConnectionInfo;
import edu.cyverix.server.Service;
import edu.cyverix.server.ServiceHost;
import edu.cyverix.utils.NullObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Client side of the request framework. A request travels as "REQUEST <service>\n" followed by
 * the serialized request; the server answers with one serialized object. A stream connection
 * starts with "CONNECT <service>\n" and is handed over after the server's "OK" line.
 * A Throwable reply is thrown as a GenericXcp with "error.origin" = "server.error"; failures to
 * reach the server give "error.origin" = "client.error".
 */
public class RequestSender
{
    public static final String ERROR_ORIGIN = "error.origin";
    public static final String SERVER_ERROR = "server.error";
    public static final String CLIENT_ERROR = "client.error";

    /**
     * Milliseconds for opening the socket (15000 = 15 s); talkToService also uses it for the
     * handshake read, but a request's reply read has no limit here.
     */
    public static int CONNECT_TIMEOUT = 15000;

    public static SocketCreator getSocketCreator()
    {
        return _socketCreator;
    }

    public static void addRequestListener(RequestListener listener)
    {
        if (listener != null && !_listeners.contains(listener))
            _listeners.addElement(listener);
    }

    public static Object sendServiceRequest(HostConnectionInfo hci, String serviceName, Serializable request)
        throws GenericXcp
    {
        Object reply;
        // Both conditions must hold to skip the network: a local flag with no host registered on
        // that port still goes over a socket.
        Service local = hci.isLocal() ? ServiceHost.findLocalService(hci.getPort(), serviceName) : null;
        if (local != null) {
            reply = callLocal(local, request);
        }
        else {
            // connect() is kept outside the try so its own client error is not wrapped again, and
            // so ch is set when finally closes it.
            CommHelper ch = connect(hci, CONNECT_TIMEOUT);
            try {
                ch.sendLine(ServiceHost.REQUEST + " " + serviceName);
                ch.sendObject(request);
                reply = ch.receiveObject();
            }
            catch (Exception e) {
                notifyListeners(hci, RequestListener.STATUS_FAILED);
                throw clientError("Request to " + serviceName + " at " + hci + " failed: " + e, e);
            }
            finally {
                ch.closeConnection();
            }
        }
        // A Throwable reply still counts as OK, because the server was reached; a request that
        // callLocal could not serialize is thrown before this line, so no listener hears of it.
        notifyListeners(hci, RequestListener.STATUS_OK);
        if (reply instanceof Throwable)
            throw serverError((Throwable)reply);
        return reply;
    }

    public static CommHelper talkToService(HostConnectionInfo hci, String serviceName) throws GenericXcp
    {
        return talkToService(hci, serviceName, CONNECT_TIMEOUT);
    }

    /** Returns the connection handed to the service, or null when the server has no such service. */
    public static CommHelper talkToService(HostConnectionInfo hci, String serviceName, int timeoutMs)
        throws GenericXcp
    {
        CommHelper ch = connect(hci, timeoutMs);
        try {
            // The timeout covers only the handshake. A SocketTimeoutException is an IOException
            // and ends up in the catch below.
            if (timeoutMs > 0)
                ch.getSocket().setSoTimeout(timeoutMs);
            ch.sendLine(ServiceHost.CONNECT + " " + serviceName);
            String answer = ch.receiveLine();
            // Reset to 0 so the service's later traffic on the returned connection is not cut off
            // by the handshake timeout.
            ch.getSocket().setSoTimeout(0);
            // Any other answer returns null, for example "ERROR no service X", or a null line when
            // the server closed the connection.
            if (ServiceHost.OK.equals(answer)) {
                notifyListeners(hci, RequestListener.STATUS_OK);
                return ch;
            }
            System.out.println("RequestSender::talkToService: " + serviceName + " at " + hci + " answered " + answer);
            ch.closeConnection();
            return null;
        }
        catch (IOException e) {
            ch.closeConnection();
            notifyListeners(hci, RequestListener.STATUS_FAILED);
            throw clientError("Connection to " + serviceName + " at " + hci + " failed: " + e, e);
        }
    }

    /**
     * Notifies FAILED itself, so callers don't report connect failures a second time.
     */
    private static CommHelper connect(HostConnectionInfo hci, int timeoutMs) throws GenericXcp
    {
        try {
            Socket s = _socketCreator.createSocket(hci, timeoutMs);
            return new CommHelper(s);
        }
        catch (IOException e) {
            notifyListeners(hci, RequestListener.STATUS_FAILED);
            throw clientError("Could not connect to " + hci + ": " + e, e);
        }
    }

    /** Calls a service of this process; request and reply are copied as they would be on the wire. */
    private static Object callLocal(Service service, Serializable request) throws GenericXcp
    {
        Object reply;
        try {
            // The request is copied first so that caller and service never share the object, as
            // over a socket.
            reply = service.requestToService((Serializable)copy(request), true);
        }
        catch (IOException e) {
            throw clientError("Request could not be serialized: " + e, e);
        }
        catch (Throwable t) {
            reply = t;
        }
        if (reply == null)
            reply = new NullObject();
        try {
            return copy(reply);
        }
        catch (Throwable t) {
            // Returned rather than thrown, so the caller turns it into a server error, as the
            // remote path would.
            return new GenericXcp("Reply could not be serialized: " + t);
        }
    }

    private static Object copy(Object o) throws IOException
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bout);
        oos.writeObject(o);
        // close() flushes the stream, so every byte is in bout before it is read back.
        oos.close();
        try {
            return new ObjectInputStream(new ByteArrayInputStream(bout.toByteArray())).readObject();
        }
        catch (ClassNotFoundException e) {
            // Turned into an IOException so that callers handle a single failure type.
            throw new IOException(e.toString());
        }
    }

    private static GenericXcp clientError(String msg, Throwable cause)
    {
        GenericXcp x = new GenericXcp(msg, cause);
        x.put(ERROR_ORIGIN, CLIENT_ERROR);
        return x;
    }

    private static GenericXcp serverError(Throwable t)
    {
        // A GenericXcp reply is reused as it is and keeps the values it already carries; any other
        // Throwable is wrapped with its toString() as the message.
        GenericXcp x = (t instanceof GenericXcp) ? (GenericXcp)t : new GenericXcp(t.toString(), t);
        x.put(ERROR_ORIGIN, SERVER_ERROR);
        return x;
    }

    private static void notifyListeners(HostConnectionInfo hci, int status)
    {
        // The listener list is copied, so a listener added during notification does not disturb
        // the enumeration.
        for (Enumeration e = ((Vector)_listeners.clone()).elements(); e.hasMoreElements(); ) {
            try {
                ((RequestListener)e.nextElement()).requestSent(hci, status);
            }
            catch (Throwable t) {
                // A failing listener does not stop the others or change the request's outcome.
                t.printStackTrace();
            }
        }
    }

    /**
     * Shared by every request; getSocketCreator() is how callers install other factories.
     */
    private static SocketCreator _socketCreator = new SocketCreator();
    private static Vector _listeners = new Vector();
}
