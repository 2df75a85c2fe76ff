/*
 * Starts the index server process. main loads the settings file named by args[0] and fills static
 * registration fields from it, then builds the RemoteServer and this server's ServerInfo. It then
 * starts the project manager and registers with the directory server. The order is fixed:
 * initRegistrationParameters must run before initServerInfo, which reads the fields it sets and
 * _remoteServer, and registration needs the _serverInfo that initServerInfo stores. All state is
 * held in static fields, several of them public, so the server id, info and list built here are
 * shared by the whole process.
 */
package nlk.IndexServer;

import edu.cyverix.server.Service;
import edu.cyverix.utils.logger.LogAdmin;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import nlk.base.ServerId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.resio.CMapServer;
import nlk.resio.CMapServerSettings;
import nlk.resio.PrivServer;
import nlk.resio.RemoteServer;
import nlk.serverManager.ServerListManager;
import nlk.util.ServerList;
import nlk.util.ServerRegistrar;

import org.w3c.jigsaw.daemon.ServerHandlerManager;

/**
This class provides main() functionality for the index server.  It uses a
RemoteServer object (defined in nlk.resio) as the main logic for a CMap Server.
**/

public class IndexServerRHShell implements CMapServer
 {
  
  /**
   * Passed unchanged to ServerRegistrar.register as its second argument.
   */
  private static int _serverUpdate = 900;
  private static String _serverIPAddr;
  private static String _serverOrg;
  private static String _serverName;
  private static String _serverHostname;
  private static int _serverPort;
  private static String _webserverPortStr;
    
    public static void main(String args[]) throws Exception
    {
    LogAdmin.getLogAdmin("indexserverconfig.txt");
        // Only the settings file comes from the command line; with no arguments, args[0] throws
        // ArrayIndexOutOfBoundsException before anything is set up.
        _isServerSettings = new CMapServerSettings(args[0]);
        // The server list manager is initialised from the same settings object before the
        // RemoteServer is built from it.
        ServerListManager.init(_isServerSettings);
        
        IndexServerRHShell.initRegistrationParameters();
    
    _remoteServer = new RemoteServer(_isServerSettings);    
    initServerInfo();    
    
    _remoteServer.startProjectManager();
    
    try
    {
      // Registration failures are printed, not rethrown, so the project manager started above
      // keeps running without directory registration.
      registerWithDirectoryServer();
    }
    catch(Exception e){e.printStackTrace();}
   }
  
  
  /**
  @param args Contains the directory of jigsaw or is empty, in which case
  a default directory is used as the root of jigsaw.
  **/
  private static void startJigsawWebServer(String args[])
  {
   String className = "nlk.IndexServer.IndexServerRHShell";
    
   String jigsawPath = null;
  
   if (args.length == 0)
    {jigsawPath = "\\develop\\code\\Jigsaw\\Jigsaw";}
    else if (args.length == 1)
    {jigsawPath = args[0];}
    else
    {
        System.err.println(
            "Usage: java " + className + "\n   or\n" +
            "java " + className + " <jigsawPath>");
    }
    String[] jigsawArgs = new String[2];
    jigsawArgs[0] = "-root";
    jigsawArgs[1] = jigsawPath;
    
    System.out.println("Starting the Jigsaw server with args '" +
        jigsawArgs[0] + " " + jigsawArgs[1] + "'");
 
    ServerHandlerManager.main(jigsawArgs);
  }
  
  public static void initRegistrationParameters()  throws Exception {
	       String logPrefix = "CMapServerShell::initRegistrationParameters: ";
	      // When server.ip.address is absent, the local host address is used and written back into
	      // the settings with putTransient.
	      _serverIPAddr = (String)_isServerSettings.get("server.ip.address");
	      if ( _serverIPAddr == null )  {
	          // get it from java
	          _serverIPAddr = InetAddress.getLocalHost().getHostAddress();
	          System.out.println("CMapServerShell::main: Since we didn't find an IP address for this server in the config file, we will get it from Java.");
	          _isServerSettings.putTransient("server.ip.address", _serverIPAddr);
	      }
	      System.out.println("_serverIPAddr == " + _serverIPAddr);
	      // get the host name, or get it from config
	      _serverHostname = (String)_isServerSettings.get("server.hostname");
	      // The hostname fallback is not written back into the settings, unlike the IP address
	      // above.
	      if ( _serverHostname == null )  {
	          _serverHostname = InetAddress.getLocalHost().getHostName();
	      }
	      else  {
	          System.out.println(logPrefix + "Note that we found the server.hostname=" + _serverHostname + " in the config file.");
	      }
	      // Name and org are read with getRequired, while the other keys here are optional or have
	      // fallbacks.
	      _serverName = (String)_isServerSettings.getRequired("server.name");
	      _serverOrg = (String)_isServerSettings.getRequired("server.org");
	      // server.port must be present and numeric, because a null or non-numeric string makes
	      // the Integer constructor throw NumberFormatException, which main does not catch.
	      _serverPort = new Integer((String)_isServerSettings.get("server.port")).intValue();
	      // we grab the server.id from the config file if it's there.
	      _serverIdStr = (String) _isServerSettings.get("server.id");
	      _serverId = new ServerId(_serverIdStr);
	      _webserverPortStr = (String)_isServerSettings.get("webserver.port");
	      // we check the config file for whether or not to use SLP
	      String useSlp = (String) _isServerSettings.get("use.slp");
	      if (useSlp == null) {
	          useSlp = "false";
	      }
	      // Boolean(String) is true only for "true" in any letter case, so a missing or different
	      // value gives false.
	      _useSLP = new Boolean(useSlp).booleanValue();
	  }
  
  /**
 Builds the ServerInfo of this server, including the serializable attributes
 of all services, and puts it into the server list.
 **/

  private static void initServerInfo() throws Exception {
      Hashtable newAttribs = new Hashtable();
      
      Hashtable indexAttrs;
      
      
      // Gathers attributes from every service registered with PrivServer into one table.
      Enumeration srv = PrivServer.getPrivServer().getAllServices().elements();
      while (srv.hasMoreElements())
      {
        Service s = (Service) srv.nextElement();
        
        indexAttrs = s.getAttributes();
        // Services that return null attributes, as IndexServerService does, add nothing.
        if (indexAttrs != null)
        {
          for (Enumeration e = indexAttrs.keys(); e.hasMoreElements();)
          {
            Object key = e.nextElement();
            Object value = indexAttrs.get(key);
            // Only pairs whose key and value are both Serializable are copied, and a later service
            // overwrites an earlier one's value for the same key.
            if ((key instanceof Serializable) &&
                (value instanceof Serializable) && (value instanceof Serializable))
            {
            newAttribs.put(key, value);
            }
          }
        }
      }
      // Put after the service loop, so this entry replaces any service attribute of the same name;
      // Hashtable rejects null, so a missing webserver.port throws NullPointerException here.
      newAttribs.put("webserverPortNumber", _webserverPortStr);
      
    // The "indexer" type matches IndexServerService.getServiceType and the type that service
    // caches server lists for.
    _serverInfo = new ServerInfo(_serverName, _serverOrg, _serverHostname, _serverIPAddr, _serverPort, _serverIdStr, _remoteServer.getNamesOfAllServices(),"indexer",newAttribs);
      _serverList = ServerList.getServerList();
      // The entry is stored under the ServerId parsed from the server.id setting.
      _serverList.put(_serverId, _serverInfo, true);
    }
  
  public static void registerWithDirectoryServer()throws Exception {
    ServerRegistrar.register(_serverInfo, _serverUpdate);
  }

   private static boolean _useSLP = false;
   
   private static CMapServerSettings _isServerSettings;
   private static RemoteServer _remoteServer;
   
   public static String _serverIdStr;
   
   public static ServerId _serverId;
   public static ServerInfo _serverInfo;
   public static ServerList _serverList;

 } // public class IndexServerRHShell implements CMapServer
