package nlk.indexer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Vector;

import org.apache.lucene.search.Hits;

/**
 * Answers a query on a direct connection to a place's IndexChangeService, with the protocol of
 * the index server's query connection: a length byte and "queryThread" or "queryThread2", then
 * the serialized query, accounts, servers (and for queryThread2 the first and last hit wanted).
 * The permitted results are sent one by one, followed by an Integer with their number.
 */
public class ThreadedQuery extends Thread {
	private Socket _socket;

	public ThreadedQuery(Socket socket, int count) {
		super("ThreadedQuery-" + count);
		_socket = socket;
	}

	public void run() {
		try {
			InputStream in = _socket.getInputStream();
			byte[] name = new byte[in.read()];
			new DataInputStream(in).readFully(name);
			boolean bounded = new String(name, "UTF-8").equals("queryThread2");
			ObjectInputStream ois = new ObjectInputStream(in);
			String query = (String) ois.readObject();
			Vector accounts = (Vector) ois.readObject();
			ois.readObject();
			int low = bounded ? ((Integer) ois.readObject()).intValue() : 0;
			int high = bounded ? ((Integer) ois.readObject()).intValue() : 199;
			CMQuery.init();
			Hits hits = CMQuery.submitWildcardLocal(query);
			Vector results = CMQuery.hitsToVector(hits, query, high + 1, accounts);
			ObjectOutputStream oos = new ObjectOutputStream(_socket.getOutputStream());
			for (int i = low; i < results.size(); i++) {
				oos.writeObject(results.get(i));
			}
			oos.writeObject(new Integer(results.size()));
			oos.flush();
		} catch (Exception e) {
			System.out.println("ThreadedQuery: " + e);
		} finally {
			try {
				_socket.close();
			} catch (Exception e) {
			}
		}
	}
}
