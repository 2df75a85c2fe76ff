// Stands in for the places directory server (the registry of places that servers register with
// and clients ask, on port 4748 by default). Nothing in the project answers on that port, so
// this is the smallest directory that does: a loopback TCP server keeping registrations in
// memory until they expire, plus the client calls. Line protocol:
//   REGISTER <lifetimeSeconds> <record>  ->  OK
//   LIST <serviceType>                   ->  <record> lines, then "."
// where <record> is us.ihmc.slp.util.ServiceInfo.encode().
// Start: java us.ihmc.dirplaces.PlacesDirectory [port [bindAddress]]   (default 4748 127.0.0.1)
package us.ihmc.dirplaces;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import us.ihmc.slp.util.ServiceInfo;

public class PlacesDirectory implements Runnable
{
    public static final int DEFAULT_PORT = 4748;

    private ServerSocket _serverSocket;
    // key -> Object[] { ServiceInfo, Long expiry }
    private Hashtable _entries = new Hashtable();

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String bind = args.length > 1 ? args[1] : "127.0.0.1";
        PlacesDirectory dir = start(bind, port);
        System.out.println("Places directory listening on " + bind + ":" + dir.getPort());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Starts a directory on the address and port (0 = any free port) on a daemon thread.
     */
    public static PlacesDirectory start(String bindAddress, int port) throws IOException
    {
        PlacesDirectory dir = new PlacesDirectory();
        dir._serverSocket = new ServerSocket();
        dir._serverSocket.bind(new InetSocketAddress(InetAddress.getByName(bindAddress), port));
        Thread t = new Thread(dir, "PlacesDirectory");
        t.setDaemon(true);
        t.start();
        return dir;
    }

    public int getPort()
    {
        return _serverSocket.getLocalPort();
    }

    public void stop()
    {
        try {
            _serverSocket.close();
        } catch (IOException e) {
        }
    }

    public void run()
    {
        while (!_serverSocket.isClosed()) {
            try {
                final Socket s = _serverSocket.accept();
                new Thread(() -> serve(s), "PlacesDirectory-conn").start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket s)
    {
        try (Socket socket = s) {
            socket.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            String line = in.readLine();
            if (line == null)
                return;
            if (line.startsWith("REGISTER ")) {
                String[] parts = line.split(" ", 3);
                ServiceInfo si = ServiceInfo.decode(parts[2]);
                long expiry = System.currentTimeMillis() + Long.parseLong(parts[1]) * 1000L;
                _entries.put(si.getKey(), new Object[] {si, Long.valueOf(expiry)});
                out.println("OK");
            } else if (line.startsWith("LIST ")) {
                String type = line.substring(5).trim();
                long now = System.currentTimeMillis();
                for (Enumeration e = _entries.keys(); e.hasMoreElements();) {
                    Object key = e.nextElement();
                    Object[] entry = (Object[]) _entries.get(key);
                    if (entry == null)
                        continue;
                    if (((Long) entry[1]).longValue() < now)
                        _entries.remove(key);
                    else if (((ServiceInfo) entry[0]).getServiceType().equals(type))
                        out.println(((ServiceInfo) entry[0]).encode());
                }
                out.println(".");
            } else {
                out.println("ERROR unknown request");
            }
        } catch (Exception e) {
            System.out.println("PlacesDirectory: " + e);
        }
    }

    /**
     * Registers (or renews) a service with the directory at host:port.
     */
    public static void register(String host, int port, ServiceInfo serviceInfo, int lifetimeSecs, int timeoutMs) throws IOException
    {
        try (Socket socket = connect(host, port, timeoutMs)) {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            out.println("REGISTER " + lifetimeSecs + " " + serviceInfo.encode());
            String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (!"OK".equals(answer))
                throw new IOException("places directory " + host + ":" + port + " refused the registration: " + answer);
        }
    }

    /**
     * The services of the type registered with the directory at host:port.
     */
    public static Vector list(String host, int port, String serviceType, int timeoutMs) throws IOException
    {
        Vector result = new Vector();
        try (Socket socket = connect(host, port, timeoutMs)) {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            out.println("LIST " + serviceType);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null && !line.equals("."); line = in.readLine())
                result.add(ServiceInfo.decode(line));
        }
        return result;
    }

    private static Socket connect(String host, int port, int timeoutMs) throws IOException
    {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }
}
