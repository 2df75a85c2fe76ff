package nlk.IndexServer;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.io.CommHelper;
import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ServerId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.indexer.ResourceSearchResult;
import nlk.indexer.ResultListener;
import nlk.resio.PrivServer;
import nlk.resio.ServiceRequest;
import nlk.util.ServerList;

/**
 * Client of an index server (IndexServerService): its functions (request/reply) and its stream
 * connection (ThreadedAddIndex) for queries and for sending a place's index.
 */
public class ISRHClient {
	public static final String SERVICE = "IndexServerService";
	/** The port of an index server known by host name only (the resource server default). */
	public static final int DEFAULT_PORT = 4447;
	/** How long the index server may take to apply a place's changes (ms). */
	public static final int REPLY_TIMEOUT = 600000;

	public String _isHost;
	protected String _ip;
	protected int _port;
	private boolean _connected = false;

	public ISRHClient(ServerInfo info) {
		_isHost = info.getHostName();
		_ip = info.getIPAddress();
		_port = info.getPortNumber();
	}

	/**
	 * An index server given by host name and server id; its port comes from the server list, else
	 * from the place's setting indexserver.tcpport.
	 */
	public ISRHClient(String host, ObjectId serverId) {
		_isHost = host;
		_ip = host;
		_port = DEFAULT_PORT;
		try {
			PrivServer ps = PrivServer.getPrivServer();
			if (ps != null && ps.getSetting("indexserver.tcpport") != null) {
				_port = Integer.parseInt(ps.getSetting("indexserver.tcpport").trim());
			}
			ServerInfo info = ServerList.getServerList().getServerInfo(new ServerId(serverId.toString()));
			if (info != null) {
				_ip = info.getIPAddress();
				_port = info.getPortNumber();
			}
		} catch (Exception e) {
			System.out.println("Index server " + host + " is not in the server list, using port " + _port);
		}
	}

	/** Checks that the index server answers. */
	public void init() {
		try {
			request(function("numServers"));
			_connected = true;
		} catch (Exception e) {
			System.out.println("Index server " + _isHost + " does not answer: " + e);
			_connected = false;
		}
	}

	public boolean connected() {
		return _connected;
	}

	private static Hashtable function(String name) {
		Hashtable h = new Hashtable();
		h.put("function.name", name);
		return h;
	}

	/** Sends a function to the index server (an exception it answers is thrown as a GenericXcp). */
	private Object request(Hashtable params) throws GenericXcp {
		ServiceRequest sr = new ServiceRequest();
		sr.setServiceParam(params);
		sr.setDeveloperClientVersion();
		return RequestSender.sendServiceRequest(new HostConnectionInfo(_ip, _port, 0), SERVICE, sr);
	}

	/** A direct (stream) connection to the index server. */
	protected Socket openStream() throws IOException {
		CommHelper ch;
		try {
			ch = RequestSender.talkToService(new HostConnectionInfo(_ip, _port, 0), SERVICE);
		} catch (GenericXcp e) {
			throw new IOException(e.getMessage());
		}
		if (ch == null) {
			throw new IOException("No connection to index server " + _isHost);
		}
		return ch.getSocket();
	}

	public Vector indexContainsList() throws GenericXcp {
		return (Vector) request(function("indexContainsList"));
	}

	public Vector query(String query) throws GenericXcp {
		Hashtable h = function("query");
		h.put("query", query);
		h.put("accountlist", new Vector());
		h.put("serverlist", new Vector());
		return (Vector) request(h);
	}

	public int socketQuery(String query, ResultListener listener) throws GenericXcp {
		return streamQuery("queryThread", query, listener, 0, 0).size();
	}

	public Vector query(String query, ResultListener listener, int first, int max) throws GenericXcp {
		return streamQuery("queryThread2", query, listener, first, first + max - 1);
	}

	private Vector streamQuery(String kind, String query, ResultListener listener, int low, int high)
			throws GenericXcp {
		Vector results = new Vector();
		Socket s = null;
		try {
			s = openStream();
			OutputStream os = s.getOutputStream();
			os.write(header(kind, null));
			ObjectOutputStream oos = new ObjectOutputStream(os);
			oos.writeObject(query);
			oos.writeObject(new Vector());
			oos.writeObject(new Vector());
			if (kind.equals("queryThread2")) {
				oos.writeObject(new Integer(low));
				oos.writeObject(new Integer(high));
			}
			oos.flush();
			ObjectInputStream ois = new ObjectInputStream(s.getInputStream());
			for (Object o = ois.readObject(); !(o instanceof Integer); o = ois.readObject()) {
				results.add(o);
				if (listener != null) {
					listener.addResult((ResourceSearchResult) o);
				}
			}
			return results;
		} catch (Exception e) {
			throw new GenericXcp("Query to index server " + _isHost + " failed: " + e);
		} finally {
			close(s);
		}
	}

	/** The length byte and the name, then the flag byte if one is given. */
	private static byte[] header(String name, String flag) throws IOException {
		byte[] n = name.getBytes("UTF-8");
		byte[] h = new byte[n.length + (flag == null ? 1 : 2)];
		h[0] = (byte) n.length;
		System.arraycopy(n, 0, h, 1, n.length);
		if (flag != null) {
			h[h.length - 1] = (byte) flag.charAt(0);
		}
		return h;
	}

	/**
	 * Sends an index file to the index server under the index name: flag "T" (a jar of the whole
	 * index), "C" (serialized index changes; returns the server's answer) or "F" (no change, no file).
	 */
	public boolean sendIndex(String name, String flag, File file) throws IOException {
		Socket s = openStream();
		try {
			s.setSoTimeout(REPLY_TIMEOUT);
			OutputStream os = s.getOutputStream();
			os.write(header(name, flag));
			if (file != null) {
				InputStream in = new FileInputStream(file);
				byte[] buf = new byte[32768];
				for (int n = in.read(buf); n > 0; n = in.read(buf)) {
					os.write(buf, 0, n);
				}
				in.close();
			}
			os.flush();
			s.shutdownOutput();
			if (flag.equals("C")) {
				return "success".equals(new ObjectInputStream(s.getInputStream()).readObject());
			}
			s.getInputStream().read();
			return true;
		} catch (ClassNotFoundException e) {
			throw new IOException(e.toString());
		} finally {
			close(s);
		}
	}

	private static void close(Socket s) {
		try {
			if (s != null) {
				s.close();
			}
		} catch (IOException e) {
		}
	}
}
