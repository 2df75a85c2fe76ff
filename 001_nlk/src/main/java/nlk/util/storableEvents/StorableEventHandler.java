package nlk.util.storableEvents;

/**
 * Implemented by the classes that turn map events into Actions and Actions back into the map
 * events that carry them out (the map history and the collaboration handlers).
 */
public interface StorableEventHandler
{
}
