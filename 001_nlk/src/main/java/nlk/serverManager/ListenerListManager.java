/*
 * Keeps, for each service type, a Vector of ServerListeners without duplicates, with every method
 * synchronized on the instance. A type's entry is removed when its last listener leaves, so
 * hasListeners only has to test whether an entry exists.
 */
package nlk.serverManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The listeners of each service type, with the periods they asked for.
 */
public class ListenerListManager
{
    private Hashtable _listeners = new Hashtable();

    public synchronized boolean isRegistered(ServerListener listener, String serviceType)
    {
        Vector v = (Vector) _listeners.get(serviceType);
        return v != null && v.contains(listener);
    }

    public synchronized void addServerListener(String serviceType, ServerListener listener, long locationPeriod, long statusPeriod)
    {
        Vector v = (Vector) _listeners.get(serviceType);
        if (v == null) {
            v = new Vector();
            _listeners.put(serviceType, v);
        }
        // Adding a listener already present keeps a single copy.
        if (!v.contains(listener))
            v.add(listener);
    }

    public synchronized void removeServerListener(String serviceType, ServerListener listener)
    {
        Vector v = (Vector) _listeners.get(serviceType);
        if (v != null) {
            v.remove(listener);
            if (v.isEmpty())
                _listeners.remove(serviceType);
        }
    }

    public synchronized boolean hasListeners(String serviceType)
    {
        return _listeners.get(serviceType) != null;
    }

    /**
     * A snapshot, so listeners may register or leave while it is walked.
     */
    public synchronized Enumeration getListeners(String serviceType)
    {
        Vector v = (Vector) _listeners.get(serviceType);
        // Never returns null: an unknown type gives an empty enumeration, and a known one
        // enumerates a copy that callers can walk without holding the lock.
        return v == null ? new Vector(0).elements() : new Vector(v).elements();
    }
}
