/*
 * Describes a server place and always holds a ServerInfo. The object is either passed in or built
 * from the host and ports with a newly made ServerId. equals, hashCode and toString all go through
 * that server id, so two places count as equal exactly when their ids match, whatever their names
 * or ports.
 */
package nlk.placeManager;

import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ServerId;
import nlk.cmapSrvLoc.ServerInfo;

public class PlaceInfo {
  private String
    _placeName,
    _inetHostName,
    _status;

  private int _port, _wsPort;
  private boolean _isPreferred, _isPrivate;
  private ServerInfo _sinfo;

  public PlaceInfo(String placeName, String inetHostName,
				   int port, int wsPort, String status, 
				   boolean isPreferred, boolean isPrivate) {
    _placeName = placeName;
    _inetHostName = inetHostName;
    _port = port;
    _wsPort = wsPort;
    _status = status;
    _isPreferred = isPreferred;
    _isPrivate = isPrivate;

    _sinfo = createDummyServerInfo(_inetHostName, _port, _wsPort);
    _sinfo.setStatus(_status);
  }

  /**
   * The delegated constructor first builds a placeholder ServerInfo, and it is then replaced by
   * sinfo. The fields are copies taken from sinfo, so setPreferred later changes only this
   * object's flag.
   */
  public PlaceInfo(nlk.cmapSrvLoc.ServerInfo sinfo, boolean isPrivate) {
	this(sinfo.getServerName(), sinfo.getIPAddress(), sinfo.getPortNumber(),
		 sinfo.getWebserverPortNumber(), sinfo.getStatus(), 
		 sinfo.isPreferred(), isPrivate);

	_sinfo = sinfo;
  }
  
  public String getPlaceName() { return _placeName; }
  public String getInetHostName() { return _inetHostName; }
  public int getPort() { return _port; }
  public int getWebServerPort() { return _wsPort; }
  public String getStatus() { return _status; }
  public void setPreferred(boolean b) { _isPreferred = b; }
  public boolean isPreferred() { return _isPreferred; }
  public boolean isPrivate() { return _isPrivate; }
  public ServerInfo getServerInfo() { return _sinfo; }

  public boolean equals(Object o) {
    // A null argument throws instead of returning false.
    if (null == o)
      throw new NullPointerException("o");
  
  // if this object then return true 
    if (o == this)
      return true;
  
  // if o is a PlaceInfo object
    if (o instanceof PlaceInfo) {
      PlaceInfo p = (PlaceInfo)o;
      if (p.getServerInfo().getServerId().equals(getServerInfo().getServerId()))
		return true;
    }
  
    return false;
  }

  public int hashCode() {
    // Uses the same id string that equals compares, so equal places get equal hash codes.
    return toString().hashCode();
  }

  public String toString() {
    return getServerInfo().getServerId();
  }

  /////////////////////////////////////////////////////////////////
  ////// private helper functions /////////////////////////////////
  /////////////////////////////////////////////////////////////////
  private ServerInfo createDummyServerInfo(String host, int port, int wsPort) {
    Hashtable ht = new Hashtable();
    // The web server port is stored as a string under the key "webserverPortNumber" in the
    // properties table.
    ht.put
	 ("webserverPortNumber",  String.valueOf(wsPort));

    return new 
     nlk.cmapSrvLoc.ServerInfo(host, host, host, host,
	   port, new ServerId().toString(), new Vector(),
	   "cmapV3", ht);
  }
}
