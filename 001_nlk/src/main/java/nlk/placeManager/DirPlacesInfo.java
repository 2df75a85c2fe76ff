package nlk.placeManager;

/**
 * Information about the where a public places-directory is located 
 * (internet host name and port number)
 */
public class DirPlacesInfo
{
	private String _inetHostName;
	private int _port;
	private int _webServerPort;
	private String _toString;


	/**
	 * Create a new set of public places info
	 *
	 * @param inetHostName The inet host name
	 * @param port The port that the places retrieval service is listening on.
	 */
	public DirPlacesInfo(String inetHostName, int port)  {
		// The web server port defaults to 80.
		this(inetHostName, port, 80);
	} 

	/**
	 * Create a new set of public places info
	 *
	 * @param inetHostName The inet host name
	 * @param port The port that the places retrieval service is listening on.
	 * @param webServerPort The web server port.
	 */
	public DirPlacesInfo(String inetHostName, int port, int webServerPort){
		if (inetHostName == null)
			throw new NullPointerException("inetHostName");
		// Port 0 is accepted, and there is no upper bound.
		if (port < 0)
			throw new IllegalArgumentException("port must be >= 0");
		if (webServerPort < 0)
			throw new IllegalArgumentException("webServerPort must be >= 0");

		_inetHostName = inetHostName;
		_port = port;
		_webServerPort = webServerPort;	
	}

	public String getInetHostName() {
		return _inetHostName;
	}
  
  public int getPort() {
		return _port;
  }

  public int getWebServerPort() {
		return _webServerPort;
	}
  
  /**
   * Compare the two objets
   *
   * @param o Object to compare to this object
   *
   * @throws NullPointerException if o is null.
   */
  public boolean equals(Object o) {
	  // A null argument throws instead of returning false.
	  if (o == null)
		  throw new NullPointerException("o");
	  if (o == this)
		  return true;

	  if (o instanceof DirPlacesInfo) {
      DirPlacesInfo info = (DirPlacesInfo)o;
      if ( (info.getInetHostName().equals(this.getInetHostName())) &&
					 (info.getPort() == this.getPort()) && 
					 (info.getWebServerPort() == this.getWebServerPort()))
        return true;
		}
	  return false;
  }
	
  /**
   * @return the hashCode for this object
   */
  public int hashCode() {
    // Equal objects have the same host and both ports, so they give the same string, for example
    // "host:8080:80", and therefore the same hash.
    return toString().hashCode();
  }

  /**
   * Returns host name, port and web server port joined by ":"
   */
  public String toString() {
	  // The string is built once and cached. The fields never change after construction, so the
	  // cache stays valid.
	  if (_toString == null) {
		  _toString = getInetHostName() + ":" + getPort() + 
			  ":" + getWebServerPort();
	  }
	  return _toString;
	}
}
