package edu.cyverix.io;

import edu.cyverix.net.HostConnectionInfo;

/**
 * Told about every request the RequestSender made: status 1 = the server was reached, 0 = not.
 */
public interface RequestListener
{
    public static final int STATUS_FAILED = 0;
    public static final int STATUS_OK = 1;

    public void requestSent(HostConnectionInfo hci, int status);
}
