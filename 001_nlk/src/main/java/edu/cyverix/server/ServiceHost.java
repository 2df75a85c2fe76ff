/*
 * The constructor binds the server socket. start() registers the host by port in a static table,
 * which findLocalService uses for in-process calls, and runs the accept loop on its own thread.
 * Each accepted socket gets a daemon thread that reads a "KIND name" header line. CONNECT hands
 * the socket to the service's handleRequest, which then owns it. REQUEST reads one object, writes
 * one serialized reply, and closes. shutdown() unregisters the host and closes the socket, which
 * ends the accept loop.
 */
package edu.cyverix.server;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.io.CommHelper;
import edu.cyverix.utils.NullObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Server side of the request framework (the "ServiceManager"): listens on a port, reads the
 * connection header byte by byte and passes each request to the named Service. "PingService" is
 * built in: "PING_REQUEST" is answered with the line "PING_OK", "PING_REQUEST:args" with one
 * serialized object (the ping attributes).
 */
public class ServiceHost
{
    public static final String REQUEST = "REQUEST";
    public static final String CONNECT = "CONNECT";
    public static final String OK = "OK";
    public static final String PING_SERVICE = "PingService";

    /**
     * @param port the port to listen on (0 = any free port)
     * @param bindAddr the address to listen on, null for all
     */
    public ServiceHost(int port, int backlog, InetAddress bindAddr) throws IOException
    {
        // A backlog of 0 or less becomes 50.
        _serverSocket = new ServerSocket(port, backlog > 0 ? backlog : 50, bindAddr);
    }

    public int getPort()
    {
        // The actual bound port, so port 0 gives the chosen one; it is also the key in _hosts.
        return _serverSocket.getLocalPort();
    }

    public void setRequestReadTimeout(int ms)
    {
        // Set on every connection before the header is read. It also limits the request object and
        // ping reads; 0 means no limit.
        _readTimeout = ms;
    }

    public void setPingAttributes(Hashtable attrs)
    {
        _pingAttributes = attrs;
    }

    public synchronized void addService(Service service)
    {
        // A later service with the same name replaces the earlier one for lookups.
        _services.put(service.getServiceName(), service);
        _order.addElement(service);
    }

    public Service getService(String name)
    {
        return (Service)_services.get(name);
    }

    public synchronized Vector getServices()
    {
        return new Vector(_order);
    }

    public synchronized Vector getServiceNames()
    {
        Vector v = new Vector();
        for (Enumeration e = _order.elements(); e.hasMoreElements(); )
            v.addElement(((Service)e.nextElement()).getServiceName());
        return v;
    }

    /** Starts accepting; a daemon host does not keep the program alive. */
    public void start(boolean daemon)
    {
        synchronized (_hosts) {
            // A later host on the same port replaces this entry; shutdown() removes it only while
            // it still points to this host.
            _hosts.put(new Integer(getPort()), this);
        }
        Thread t = new Thread("ServiceHost:" + getPort()) {
            public void run() {
                acceptLoop();
            }
        };
        t.setDaemon(daemon);
        t.start();
    }

    public void shutdown()
    {
        synchronized (_hosts) {
            if (_hosts.get(new Integer(getPort())) == this)
                _hosts.remove(new Integer(getPort()));
        }
        try {
            _serverSocket.close();
        }
        catch (IOException e) {
        }
    }

    /** The service of a host running in this process on the given port, or null. */
    public static Service findLocalService(int port, String serviceName)
    {
        ServiceHost host;
        synchronized (_hosts) {
            host = (ServiceHost)_hosts.get(new Integer(port));
        }
        return (host != null) ? host.getService(serviceName) : null;
    }

    private void acceptLoop()
    {
        // shutdown() closes the socket, accept() then throws, and the isClosed check below keeps
        // that expected exception quiet.
        while (!_serverSocket.isClosed()) {
            try {
                final Socket s = _serverSocket.accept();
                Thread t = new Thread("ServiceHost-conn:" + getPort()) {
                    public void run() {
                        handleConnection(new CommHelper(s));
                    }
                };
                // Daemon threads, so open connections never keep the program alive.
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e) {
                if (!_serverSocket.isClosed())
                    e.printStackTrace();
            }
        }
    }

    private void handleConnection(CommHelper ch)
    {
        boolean handedOver = false;
        try {
            ch.getSocket().setSoTimeout(_readTimeout);
            String header = ch.receiveLine();
            if (header == null)
                return;
            // Only the first space splits the header: "REQUEST Foo Bar" gives kind "REQUEST" and
            // name "Foo Bar", and "CONNECT" alone gives name "". A header of any other kind gets
            // no answer and is closed.
            int sp = header.indexOf(' ');
            String kind = (sp < 0) ? header : header.substring(0, sp);
            String name = (sp < 0) ? "" : header.substring(sp + 1);
            Service service = getService(name);
            if (CONNECT.equals(kind)) {
                // The service is looked up first, so a registered service named "PingService"
                // takes over from the built-in ping.
                if (service == null && !PING_SERVICE.equals(name)) {
                    ch.sendLine("ERROR no service " + name);
                    return;
                }
                // Sent before the hand-over so that the client's talkToService can return.
                ch.sendLine(OK);
                if (service == null) {
                    answerPing(ch);
                    return;
                }
                // The timeout is cleared so the service's own reads are not cut off.
                ch.getSocket().setSoTimeout(0);
                // Set before the call, so finally leaves the socket open even if handleRequest
                // throws; the service closes it.
                handedOver = true;
                service.handleRequest(ch, false);
            }
            else if (REQUEST.equals(kind)) {
                Object request = ch.receiveObject();
                Object reply;
                // The client's RequestSender throws this reply as a server error.
                if (service == null)
                    reply = new GenericXcp("No service named " + name);
                else {
                    try {
                        reply = service.requestToService((Serializable)request, false);
                    }
                    catch (Throwable t) {
                        reply = t;
                    }
                }
                writeReply(ch, reply);
            }
        }
        catch (Throwable t) {
            // Failures are only printed; the finally block still closes a connection that was not
            // handed over.
            System.out.println("ServiceHost: connection failed: " + t);
        }
        finally {
            if (!handedOver)
                ch.closeConnection();
        }
    }

    private void answerPing(CommHelper ch) throws IOException
    {
        // The ping reads one more line after "OK"; any line other than the two forms gets no
        // answer.
        String line = ch.receiveLine();
        if (line == null)
            return;
        if (line.equals("PING_REQUEST"))
            ch.sendLine("PING_OK");
        else if (line.startsWith("PING_REQUEST:")) {
            Hashtable attrs = _pingAttributes;
            // A copy is sent, and null attributes give an empty table.
            ch.sendObject(attrs != null ? new Hashtable(attrs) : new Hashtable());
        }
    }

    private void writeReply(CommHelper ch, Object reply) throws IOException
    {
        if (reply == null)
            reply = new NullObject();
        byte[] bytes;
        try {
            // The reply is serialized into memory first, so a reply that cannot be serialized is
            // replaced before any byte reaches the socket.
            bytes = serialize(reply);
        }
        catch (IOException e) {
            bytes = serialize(new GenericXcp("Reply could not be serialized: " + e));
        }
        // Each reply carries its own stream header, which matches receiveObject's new
        // ObjectInputStream per object.
        OutputStream out = ch.getSocket().getOutputStream();
        out.write(bytes);
        out.flush();
    }

    private static byte[] serialize(Object o) throws IOException
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bout);
        oos.writeObject(o);
        oos.close();
        return bout.toByteArray();
    }

    private ServerSocket _serverSocket;
    private int _readTimeout = 0;
    private Hashtable _pingAttributes;
    private Hashtable _services = new Hashtable();
    private Vector _order = new Vector();
    /**
     * Port-to-host table shared by every ServiceHost in the process.
     */
    private static Hashtable _hosts = new Hashtable();
}
