package nlk.indexer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.util.UserInfo;

/**
 * The notification rules of a place and the notifications waiting for each account; kept in a
 * file.
 */
public class RuleSet {
	private String _file;
	private String _serverName = "";
	private Vector _rules = new Vector();
	/** account -> Vector of notification texts */
	private Hashtable _notifications = new Hashtable();

	public RuleSet(String file) {
		_file = file;
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
			_rules = (Vector) ois.readObject();
			_notifications = (Hashtable) ois.readObject();
			ois.close();
		} catch (Exception e) {
			System.out.println("No rules read from " + file + ": " + e);
		}
	}

	public void setServerName(String name) {
		_serverName = name;
	}

	public synchronized void addRule(Rule rule) {
		if (!_rules.contains(rule)) {
			_rules.add(rule);
		}
		writeRules();
	}

	public synchronized void removeRule(Rule rule) {
		_rules.remove(rule);
		writeRules();
	}

	/** Adds a notification for each rule the condition matches; true if there was one. */
	public synchronized boolean applyRules(ObjectId serverId, String message, RuleJustification rj) {
		boolean any = false;
		for (int i = 0; i < _rules.size(); i++) {
			Rule r = (Rule) _rules.get(i);
			if (r.matches(serverId, message)) {
				Vector v = (Vector) _notifications.get(r.getAccount());
				if (v == null) {
					v = new Vector();
					_notifications.put(r.getAccount(), v);
				}
				v.add(_serverName + ": " + message + (rj == null ? "" : " (" + rj + ")"));
				any = true;
			}
		}
		return any;
	}

	/** The notifications waiting for the user; they are then removed. */
	public synchronized Vector getNotifications(UserInfo user) {
		Vector v = (Vector) _notifications.remove(user.getAccount());
		if (v != null) {
			writeRules();
		}
		return v == null ? new Vector() : v;
	}

	public synchronized void writeRules() {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(_file));
			oos.writeObject(_rules);
			oos.writeObject(_notifications);
			oos.close();
		} catch (Exception e) {
			System.out.println("Could not write the rules to " + _file + ": " + e);
		}
	}
}
