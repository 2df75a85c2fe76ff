/*
 * Opens a reader from the PrivServer singleton for the folder and resource ids, reads one object
 * and returns it as a DiscussionThread.
 */
package nlk.dtservice.client;

import nlk.base.ObjectId;
import nlk.base.ResourceReader;
import nlk.dtservice.DiscussionThread;
import nlk.resio.PrivServer;

/**
 * Reads a discussion thread from this process's own place.
 */
public class LocalDTProxy {
	public DiscussionThread getDiscussionThread(ObjectId folderId, ObjectId rid, String user, String password)
			throws Exception {
		ResourceReader rd = PrivServer.getPrivServer().getResourceReader(folderId, rid);
		try {
			Object o = rd.readResource();
			// Anything that is not a DiscussionThread, null included, yields a new empty thread
			// rather than an error.
			return o instanceof DiscussionThread ? (DiscussionThread) o : new DiscussionThread();
		} finally {
			rd.closeResource();
		}
	}
}
