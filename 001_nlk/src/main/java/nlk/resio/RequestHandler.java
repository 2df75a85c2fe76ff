package nlk.resio;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.io.CommHelper;
import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;
import edu.cyverix.utils.AppSettings;
import edu.cyverix.utils.NullObject;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.acl.xml.XmlProfileHelper;
import nlk.base.AccountPassword;
import nlk.base.ClientInfo;
import nlk.base.ObjectId;
import nlk.base.ServerId;
import nlk.basic.BasicMod;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.exception.resio.ResioXcp;
import nlk.util.ACLXcpHelper;
import nlk.util.ServerList;
import nlk.util.UserInfo;

import us.ihmc.net.HCISocketFactory;
import us.ihmc.net.NormalSocketFactory;
import us.ihmc.net.ssl.PKIParams;

/**
 * This class is used to send requests to the appropriate server.
 * 
 */
public class RequestHandler {

  /** Installs the socket factories named in the socket.factories system property */
  public static void setDefaultSocketFactory() {
    // Each class name in the list is tried in order; those that can be
    // instantiated are handed to the RequestSender's socket creator.
    // A NormalSocketFactory is created with the PKI parameters when they exist.

    String methodName = "RequestHandler::setDefaultSocketFactory: ";

    String socketFactories = System.getProperty("socket.factories");

    // Factories are kept in the order they are named in the property.
    Vector socketFactoriesVector = new Vector();
    if (socketFactories == null)
      socketFactories = "us.ihmc.net.NormalSocketFactory,us.ihmc.net.HTTPSockets.HTTPSocketFactory";

    // The PKI parameters are read once for the whole list. When they are null, a listed
    // NormalSocketFactory is built through reflection with its no-argument constructor.
    PKIParams pki = PKIParams.getPKIParams(PrivServer.getAppSettings());

    // An empty socket.factories value installs nothing and leaves the current factories as they
    // are.
    if (socketFactories == null || socketFactories.equals("")) return;

    StringTokenizer stk = new StringTokenizer(socketFactories, ",");
    String className = "";
    HCISocketFactory hsc = null;
    while (stk.hasMoreTokens()) {
      className = stk.nextToken();
      System.out.println(methodName + "Trying to create an HCISocketCreator for classname " + className);
      try {
				if (className.equals("us.ihmc.net.NormalSocketFactory") && pki != null)
        {
          try {
            hsc = new NormalSocketFactory(pki);
            socketFactoriesVector.addElement(hsc);
            System.out.println(methodName + "Successfully created a NormalSocketFactory with PKIParams");
          }
          catch (Exception e1) {
            System.out.println(methodName + "Error creating NormalSocketFactory with PKIParams");
            e1.printStackTrace();
            // If the PKI constructor fails, a plain NormalSocketFactory still takes its place in
            // the list. If that also throws, the outer catch logs it and the entry is skipped.
            socketFactoriesVector.addElement(new NormalSocketFactory());
          }
        }
        else {
          // Each listed class needs a public no-argument constructor and must implement
          // HCISocketFactory. Any failure is logged, and the remaining names are still tried.
          Class hscClass = Class.forName(className);
          hsc = (HCISocketFactory)hscClass.newInstance();
          socketFactoriesVector.addElement(hsc);
          System.out.println(methodName + "Successfully created an HCISocketCreator for classname " + className);
        }
      }
      catch (Exception e2) {
        e2.printStackTrace();
        System.out.println(methodName + "Could not create an HCISocketCreator with classname " + className);
      }
    }
    // The socket creator's factories are replaced only when at least one factory was built.
    // Otherwise the ones already installed stay in place.
    if (socketFactoriesVector.size() > 0)
      RequestSender.getSocketCreator().setSocketFactories(socketFactoriesVector);
  }

  /**
   * Sends a request to a service on the given server.  AccountPassword
   * validation is transparent, except if a GenericXcp (ResioXcp 55)
   * is encountered, the user is prompted for an AccountPassword.
   * If none is given, the GenericXcp is rethrown.
   *
   * @param destination Destination ObjectId
   * @param requestURL The URL of the request
   * @param param The object to send as a parameter
   * @return The object that is returned by the service
   * @exception GenericXcp Thrown if an error occurs
   */
  public static Object sendServerRequest(ObjectId destination, String requestURL, Serializable param) throws GenericXcp {
    return sendServerRequest(destination, requestURL, param, null);
  }

  /**
   * Sends a request to a service on the given server.  AccountPassword
   * validation is transparent, except if a GenericXcp (ResioXcp 55)
   * is encountered, the user is prompted for an AccountPassword.
   * If none is given, the GenericXcp is rethrown.
   *
   * @param destination Destination ObjectId
   * @param requestURL The URL of the request
   * @param param The object to send as a parameter
   * @param homeFrame Helper used when prompting for an AccountPassword
   * @return The object that is returned by the service
   * @exception GenericXcp Thrown if an error occurs
   */
  public static Object sendServerRequest(ObjectId destination, String requestURL, Serializable param,
                                         ACLXcpHelper homeFrame) throws GenericXcp {
    String methodName = "RequestHandler::sendServerRequest: ";

    // Treat the destination object id as a server id.
    ServerId serverId = new ServerId(destination.toString());
    ServerList sList = ServerList.getServerList();
    ServerInfo sInfo = sList.getServerInfo(serverId);
    if (sInfo == null)
      throw new ResioXcp(25, serverId.toString());

    return sendServerRequest(sInfo, requestURL, param, homeFrame);
  }

  public static Object sendServerRequest(ServerInfo sInfo, String requestURL, Serializable param,
                                         ACLXcpHelper homeFrame) throws GenericXcp {
    String methodName = "RequestHandler::sendServerRequest: ";

    HostConnectionInfo hci = sInfo.toHostConnectionInfo();
    ServerId serverId = new ServerId(sInfo.getServerId());
    // mark the connection as local when we are talking to ourself
    try {
      // If the local server id cannot be determined, the error is logged and the connection is
      // treated as remote.
      if (serverId.equals(ServerList.getServerList().getLocalServerId()))
        hci.setLocal(true);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    try {
      AppSettings settings = PrivServer.getAppSettings();

      // Send every account found in the profile in the working directory,
      // as well as any transient AccountPasswords discovered this session.
      XmlProfileHelper xmlProfile = XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory());
      // The accounts are sent in this order: profile accounts, then transient accounts, then the
      // current user (or guest), then any accounts entered at prompts.
      Vector accountList = xmlProfile.getPrincipals(serverId);
      // add the transient accounts
      accountList.addAll(_transientAccountPasswords);

      // Now build and send the request
      ServiceRequest request = new ServiceRequest();
      request.setDeveloperClientVersion();
      request.setServiceParam(param);
      ObjectId oid = (ObjectId)settings.get("client.id");
      request.setClientId(oid);

      // Add current account information
      UserInfo userInfo = (UserInfo)settings.get("userInfo");
      // Each entry in the accounts list is a two-element Vector of account and password, the same
      // shape as _transientAccountPasswords.
      Vector ui = new Vector();

      // Without user info the request goes out as guest/guest and carries no client.info.
      if (userInfo == null) {
        ui.addElement("guest");
        ui.addElement("guest");
        request.setUserId("guest");
        request.setPassword("guest");
      }
      else {
        ui.addElement(userInfo.getAccount());
        ui.addElement(userInfo.getPassword());
        request.setUserId(userInfo.getAccount());
        request.setPassword(userInfo.getPassword());
        ClientInfo clientInfo = new ClientInfo(userInfo.getName(), userInfo.getEmail(),
                                               userInfo.getOrganization(), userInfo.getAccount(), userInfo.getPassword(),
                                               null, oid, request.getDeveloperClientVersion());
        request.put("client.info", clientInfo.toXML());
      }

      // Go ahead and send it off with them
      accountList.addElement(ui);

      //
      // Keep trying and trying until we give up
      //
      AccountPassword ap = null;
      boolean alreadyAsked = false;
      long startTime = 0;
      
      Object response;
      // The loop repeats only after a ResioXcp with code 55 for which the user supplied an
      // account. Each retry resends the whole accumulated list, with the new account appended at
      // the end.
      while (true) {
	            startTime = System.currentTimeMillis();

	            request.setAccountsList(accountList);

	            try {
	                response = edu.cyverix.io.RequestSender.sendServiceRequest(hci, requestURL, request);
	                // A NullObject reply is turned into null, so callers never receive a
	                // NullObject.
	                if (response instanceof edu.cyverix.utils.NullObject) {
	                    response = null;
	                }
	            } catch (GenericXcp xcp) {

		                xcp.printStackTrace();
		            // this means something went bad, and we need to deal with it
		            // if it was (55 == AccountPassword missing), prompt the user for a new one
	                
		                if (xcp instanceof ResioXcp && ((ResioXcp)xcp).getCode() == 55) {
			                    ResioXcp resioXcp = (ResioXcp)xcp;
			
			                    // prompt...
			                    ap = BasicMod.promptForAccountPassword
			                            (homeFrame, resioXcp._serverId, resioXcp._folderId, resioXcp._requiredPerm,
			                             alreadyAsked);
			
			                    // After the first prompt, every later prompt is told it is a
			                    // repeat request.
			                    alreadyAsked = true;
			                    if (ap == null)
			                        throw xcp;
			                    else {
				                        Vector accountEntry = new Vector();
				                        accountEntry.addElement(ap._account);
				                        accountEntry.addElement(ap._password);
				                        accountList.addElement(accountEntry);
				                        continue;
				                    }
			                } else {
			                    throw xcp;
			                }
	            }

	            break;
	        }
	
	        // Only the account from the last prompt is remembered. It is saved to the profile when
	        // it is persisted, or otherwise kept in memory for later requests in this session.
	        // Accounts entered at earlier prompts that were rejected are dropped.
	        if (ap != null) {
		            if (ap._isPersisted) {
		                xmlProfile.addPrincipal(ap._account, ap._password, serverId);
		            }
	            else {
	                Vector accountEntry = new Vector();
		                accountEntry.addElement(ap._account);
		                accountEntry.addElement(ap._password);
		                _transientAccountPasswords.addElement(accountEntry);
		            }
		        }

        return response;
    } catch(GenericXcp xcp) {    	
    	String errOrigin = (String)xcp.get("error.origin");
		    if (errOrigin != null) {
		        if (errOrigin.equals("server.error")) {
			            System.out.println(methodName + "Received a GenericXcp from " + sInfo.getServerName() + " (" +
			                               sInfo.getIPAddress() + ")");
			        }
		        if (errOrigin.equals("client.error")) {
			            System.out.println(methodName + "An error has occurred on the client when trying " +
			                               "to contact " + sInfo.getServerName() +
			                               " (" + sInfo.getIPAddress() + ")");
			        }
		    }

        // re-throw
        throw xcp;
    }
}

  public static edu.cyverix.io.CommHelper talkToService(ObjectId destination, String requestURL) throws GenericXcp {
    String methodName = "RequestHandler::talkToService: ";

    // Treat the destination object id as a server id.
    ServerId serverId = new ServerId(destination.toString());
    ServerList sList = ServerList.getServerList();
    ServerInfo sInfo = null;
    sInfo = sList.getServerInfo(serverId);
    if (sInfo == null) {
      System.out.println(methodName + "Couldn't find a server record for serverId " + serverId);
      // Code 25 signals that there is no server record for the destination.
      throw new ResioXcp(25, serverId.toString());
    }

    HostConnectionInfo hci = sInfo.toHostConnectionInfo();
    // mark the connection as local when we are talking to ourself
    try {
      if (destination.equals(ServerList.getServerList().getLocalServerId()))
        hci.setLocal(true);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // The returned CommHelper belongs to the caller. No accounts are attached here.
    return RequestSender.talkToService(hci, requestURL);
  }

  /** Vector of Vector ( account, password ) */
  private static Vector _transientAccountPasswords = new Vector();
}
