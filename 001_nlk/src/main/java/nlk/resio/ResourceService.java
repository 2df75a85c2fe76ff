/*
 * Serves resource requests for a server: requestToService receives a ServiceRequest and hands a
 * Hashtable parameter to handleHashtable, which normalises it and dispatches on its function.name
 * entry to one handler per operation. Handlers read the caller's user id, password and extra
 * account logins from the request and check a named permission on the relevant folder through
 * CmapACLManager. They then delegate folder, resource, ACL, read and write work to the shared
 * PrivServer, WriteManager and ProjectManager, and report changes through PrivServer's notify
 * methods. Edit locks come from the ResourceLockManager and can be taken over from a client that
 * has timed out. Writes run begin, then writePart, then done, all keyed by a WriteToken, and
 * initService must run before any request because it binds the shared objects.
 */
package nlk.resio;

import edu.cyverix.io.CommHelper;
import edu.cyverix.server.Service;
import edu.cyverix.server.exception.ServiceXcp;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.acl.directory.AccessDeniedXcp;
import nlk.acl.directory.DirectoryXcp;
import nlk.acl.directory.PrincipalNotFoundXcp;
import nlk.acl.directory.SearchFilter;
import nlk.base.AccountManagerInfo;
import nlk.base.Authentication;
import nlk.base.ClientInfo;
import nlk.base.LogicalOperationInfo;
import nlk.base.ObjectId;
import nlk.base.ProjectACL;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResourceAlreadyLockedXcp;

public class ResourceService extends Service
{
    public java.util.Hashtable getAttributes()
    {
      return null;
    }
    public void handleRequest(CommHelper ch, boolean forInternalUse)
    {
    }
    /**
     * Routes a request by the runtime type of its service parameter: a ServiceRequestEvt goes to
     * handleServiceRequestEvt, a Hashtable to handleHashtable, and any other type comes back as an
     * InvalidParameterException named after that type. The argument is cast to ServiceRequest
     * without a check. The exception for an unknown type is returned as the reply value, not
     * thrown.
     */
    public java.io.Serializable requestToService(java.io.Serializable serviceRequest, boolean forInternalUse)
    {
      String logPrefix = "RS::requestService: ";

      ServiceRequest sr=(ServiceRequest)serviceRequest;
      Object serviceParameter=sr.getServiceParam();

      if (serviceParameter instanceof ServiceRequestEvt)
      {
        System.out.println(logPrefix+"calling handleServiceRequest");
        return handleServiceRequestEvt((ServiceRequestEvt)serviceParameter, forInternalUse);
      }
      else if (serviceParameter instanceof Hashtable)
      {
        // The whole ServiceRequest is passed on along with the table, because the handlers read
        // the caller's credentials (user.id, password, accounts.list, client.id) from the request
        // and only the operation arguments from the table.
        return handleHashtable(sr, (Hashtable) serviceParameter, forInternalUse);
      }
      else
      {
        System.out.println(logPrefix+"returning InvalidParameterException ("+serviceParameter.getClass().getName()+")");
        return new InvalidParameterException(serviceParameter.getClass().getName());
      }
    }
    /**
     * Normalises the parameter table in place and then dispatches on its function.name entry.
     * Handlers see the converted objects rather than the strings the client sent. Any handler
     * reading logical.operation.info or client.info from params must therefore expect a
     * LogicalOperationInfo or a ClientInfo.
     */
    public Serializable handleHashtable(ServiceRequest serviceRequest, Hashtable params, boolean forInternalUse)
    {
      String logPrefix = "RS::handleHashtable: ";

      // Get the request object
      //----------------------
      if (serviceRequest == null)
        throw new NullPointerException("serviceRequest");

      // When called from requestToService this is the same Hashtable that arrives as params. The
      // null check only matters for callers that invoke this method directly.
      Object serviceParameter = serviceRequest.getServiceParam();
      if (serviceParameter == null)
      {
        NullPointerException npe = new NullPointerException(logPrefix+"Expected to find a serviceParam in the ServiceRequest object.");
        npe.printStackTrace();
        throw npe;
      }

      // Get the operation name to perform
      //----------------------------------
      String function=(String)params.get("function.name");
      // A table without function.name is rejected before anything is converted. The
      // NullPointerException is thrown to the caller rather than returned, because it is raised
      // outside the try below.
      if(function == null)
        throw new NullPointerException("serviceFunction");
      System.out.println(logPrefix+"function == "+function);
      // Cast any logical operation info
      //--------------------------------
      String lopInfoString = (String)params.get("logical.operation.info");
      if(lopInfoString != null)
      {
        // The string form is replaced under the same key by a parsed LogicalOperationInfo. The
        // table is therefore changed both for the handler and for the notifications it later sends
        // with params, and moveResource may overwrite the value again.
        LogicalOperationInfo lopInfo = new LogicalOperationInfo(lopInfoString);
        params.put("logical.operation.info", lopInfo);
      }

      // Transfer the version info from the service request to the hashtable
      //--------------------------------------------------------------------
      Integer clientMajorVersion = new Integer( serviceRequest.getDeveloperClientVersion() );
      // The client's version number from the request is copied into the table as an Integer under
      // developer.client.version. It then travels with params into every notify call that a
      // handler makes.
      params.put( "developer.client.version", clientMajorVersion );

      // Transfer the client info from the service request to the hashtable
      //-------------------------------------------------------------------
      String clientInfoString = (String)serviceRequest.get("client.info");
      // client.info is read from the request, not from params, and stored parsed into params. When
      // the request has no client.info, params keeps whatever the client put under that key.
      if(clientInfoString != null)
      {
        ClientInfo clientInfo = new ClientInfo(clientInfoString);
        params.put("client.info", clientInfo);
      }

      // Every handler runs inside this try, and the catch returns any Throwable, including a
      // ResioXcp from a failed permission check, as the reply value instead of throwing it.
      // Handlers with no result answer Boolean true, and the long from getResourceLength is boxed
      // as a Long. Matching uses equals and so is case-sensitive, except for TransferResourceLock
      // and PollForMessages, which use equalsIgnoreCase.
      try
      {
        // **** Get operations ****
        if (function.equals(GET_ROOT_RESOURCE_INFO)) {
          return getRootResourceInfo(serviceRequest, params);
        } else if (function.equals(REQUEST_PASSWORDS_VIA_EMAIL)) {
          return requestPasswordsViaEmail(serviceRequest, params);
        } else if (function.equals(GET_ROOT_FOLDER_ID)) {
          return getRootFolderId(serviceRequest, params);
        } else if (function.equals(GET_ROOT_FOLDER_TOC)) {
          return getRootFolderTOC(serviceRequest, params);
        } else if (function.equals(GET_FOLDER_TOC)) {
          return getFolderTOC(serviceRequest, params);
        } else if (function.equals(CREATE_FOLDER)) {
          return createFolder(serviceRequest, params);
        } else if (function.equals(RENAME_FOLDER)) {
          renameFolder(serviceRequest, params);
          return new Boolean(true);
        } else if (function.equals(DELETE_FOLDER)) {
          deleteFolder(serviceRequest, params);
          return new Boolean(true);
        } else if (function.equals(GET_PROJECT_ACL)) {
          return getProjectACL(serviceRequest, params);
        } else if (function.equals(SET_PROJECT_ACL_INFO)) {
          setProjectAclInfo(serviceRequest, params);
          return new Boolean(true);
        } else if (function.equals(GET_PROJECT_ACL_INFO)) {
          return getProjectAclInfo(serviceRequest, params);
        } else if (function.equals(COPY_RESOURCE)) {
          return copyResource(serviceRequest, params);
        } else if (function.equals(MOVE_RESOURCE)) {
          return moveResource(serviceRequest, params);
        } else if (function.equals(DELETE_RESOURCE_FROM_FOLDER)) {
          deleteResourceFromFolder(serviceRequest, params);
          return new Boolean(true);
        } else if (function.equals(GET_RESOURCE_INFO)) {
          return getResourceInfo(serviceRequest, params);
        } else if (function.equals(SET_RESOURCE_INFO)) {
          setResourceInfo(serviceRequest, params);
          return new Boolean(true);
        } else if (function.equals(WRITE_RESOURCE_BYTES)) {
          writeResourceBytes(serviceRequest, params);
          return new Boolean(true);
        } else if (function.equals(READ_RESOURCE_BYTES)) {
          return readResourceBytes(serviceRequest, params);
        } else if (function.equals(RELEASE_RESOURCE_TOKEN)) {
          releaseResourceToken(serviceRequest, params);
          return new Boolean(true);
        } else if (function.equals(GET_RESOURCE_LENGTH)) {
          return new Long(getResourceLength(serviceRequest, params));
        } else if (function.equals(GET_RESOURCE_INFO_PATH_TO_RESOURCE)) {
          return getResourceInfoPathToResource(serviceRequest, params);
        } else if (function.equals(GET_RESOURCE_READER)) {
          // ResourceReader here, and Principal for GET_PRINCIPAL, are cast to Serializable for the
          // reply. If the object returned does not implement it, the ClassCastException is caught
          // below and becomes the reply.
          return (Serializable)getResourceReader(serviceRequest, params);
        } else if (function.equals(BEGIN_WRITING_RESOURCE)) {
          return beginWritingResource(serviceRequest, params);
        } else if (function.equals(BEGIN_REPLACING_RESOURCE)) {
          return beginReplacingResource(serviceRequest, params);
        } else if (function.equals(WRITE_PART)) {
          writePart(serviceRequest, params);
          return new Boolean(true);
        } else if (function.equals(DONE_WRITING_RESOURCE)) {
          return doneWritingResource(serviceRequest, params);
        } else if (function.equals(DONE_REPLACING_RESOURCE)) {
          return doneReplacingResource(serviceRequest, params);
        } else if (function.equals(GET_RESOURCE_PARTS)) {
            return getResourceParts(serviceRequest, params);
        } else if (function.equals(GET_DEFAULT_PROJECT_ACL_INFO)) {
            return getDefaultProjectAclInfo(serviceRequest, params);
        } else if (function.equals(GET_EFFECTIVE_PERMISSIONS)) {
            return getEffectivePermissions(serviceRequest, params);
        } else if (function.equals(GET_EFFECTIVE_PERMISSIONS_FOR_NEW_FOLDER)) {
            return getEffectivePermissionsForNewFolder(serviceRequest, params);
        } else if (function.equals(GET_PRINCIPAL)) {
            return (Serializable)getPrincipal(serviceRequest, params);
        } else if (function.equals(GET_PRINCIPALS)) {
	          return getPrincipals(serviceRequest, params);
        } else if (function.equals(GET_RESOURCE_LOCK)) {
          return getResourceLock(serviceRequest, params);
        } else if (function.equals(CREATE_RESOURCE_AND_GET_LOCK)) {
          return createResourceAndGetLock(serviceRequest, params);
        } else if (function.equals(RELEASE_RESOURCE_LOCK)) {
          releaseResourceLock(serviceRequest, params);
          return new Boolean(true);
        } else if (function.equalsIgnoreCase(TRANSFER_RESOURCE_LOCK)) {
          transferResourceLock(serviceRequest, params);
          return new Boolean(true);
        } else if (function.equalsIgnoreCase(POLL_FOR_MESSAGES)) {
          return pollForMessages(serviceRequest, params);

        } else {
          // An unknown function name yields a ResioXcp with code 49, returned like any other
          // result. Its text has the form service name, colon, function; for example, the function
          // foo gives Resource:foo.
          System.out.println(logPrefix+": function '"+function+"' not recognized.");
          return new ResioXcp(
              49,
              getServiceName() + ":"	+ function);
        }
      }
      catch (Throwable t)
      {
          return t;
      }
    }

    /**
     * Replies to every ServiceRequestEvt with a ServiceRequestRepEvt whose _exception is a
     * ServiceXcp of code 1 naming the function as Resource:function; no operation is carried out
     * on this path. Any Throwable raised on the way, such as one caused by a null evt, is returned
     * in place of the reply event.
     */
    public Serializable handleServiceRequestEvt(ServiceRequestEvt evt, boolean forInternalUse)
    {
      String logPrefix = "ResourceService::requestService: ";
      try
      {
        // Get the operation name to perform
        //----------------------------------
        String function = evt.getServiceFunction();

        ServiceXcp serviceExc = null;

        System.out.println(logPrefix+": function '"+function+"' not recognized.");

        // Create and return the error reply event
        //----------------------------------------
        ServiceRequestRepEvt repEvt = new ServiceRequestRepEvt();
        repEvt._exception = new ServiceXcp(
            1,
            getServiceName() + ":"	+ function);
        return repEvt;
      }
      catch (Throwable t)
      {
          return t;
      }
    }
    public String getServiceName()
    {
      return SERVICE_NAME;
    }

    // **** Locks ****

    private LockToken getResourceLock(ServiceRequest request, Hashtable params)
        throws ResioXcp {
        // Obtains an edit lock on resource.id for the requesting client. The permission check runs
        // on the resource's parent folder, found through ProjectManager.getParentId, so the
        // resource must already have an entry there. The lock itself comes from createLock, which
        // reuses or takes over an existing lock when the rules there allow it.
        String logPrefix = "ResourceService::getResourceLock: ";

        // Credentials come from the request: user.id and password identify the user, and
        // accounts.list holds further login pairs. All three are passed to every permission check
        // this class makes.
        ObjectId newClientId = (ObjectId)request.get("client.id");
        Vector accountsList = (Vector)request.get("accounts.list");
        String userId = (String)request.get("user.id");
        String userPassword = (String)request.get("password");

        // server.id and the resource id together key the lock in the lock manager.
        ObjectId serverId = (ObjectId)params.get("server.id");
        ObjectId resourceId =
            (ObjectId)params.get("resource.id");
        ObjectId parentId =
            nlk.resio.ProjectManager.getParentId(resourceId);
        String account = (String)params.get("account");
        String accountPassword = (String)params.get("password");
        LockInfo lockInfo = (LockInfo)params.get("lock.info");

        // The LockInfo sent by the client is stamped with the client id from the request, so the
        // lock is recorded against the connection that asked, whatever id the client put into it.
        // createLock reads the holder id back from this object, so lock.info must be present.
        if (lockInfo != null && newClientId != null)
            lockInfo.setClientId(newClientId);

        Principal principal;

        // Write perms on the folder containing the resource give a full lock;
        // for an ANY_LOCK request, annotate perms give a restricted lock.
        try {
            principal = nlk.acl.CmapACLManager.checkAccessServerOnly(userId,
                userPassword, accountsList, "add_modify_delete_resources", parentId);
            System.out.println(logPrefix + "checkAccessServerOnly for " +
                "folderId " + parentId + " returned Principal " +
                principal);

            return createLock(serverId, resourceId, lockInfo);
        }
        catch(ResioXcp resioXcp) {
            // Only code 55 together with lock.type ANY_LOCK leads to the annotate fallback; any
            // other ResioXcp, and code 55 for any other lock type, is rethrown. lock.type is read
            // only in this branch, so it must be present whenever the first check fails with code
            // 55.
            if (resioXcp.getCode() == 55 &&
                ((String)params.get("lock.type")).equals("ANY_LOCK")) {
                principal = nlk.acl.CmapACLManager.checkAccessServerOnly(
                    userId, userPassword, accountsList,
                    "annotate", parentId);
                System.out.println(logPrefix + "checkAccessServerOnly for " +
                    "folderId " + parentId + " returned Principal " +
                    principal);
                // The fallback also goes through createLock, so the same already-locked and
                // timeout rules apply before the token is marked restricted.
                return createRestrictedLock(serverId, resourceId, lockInfo);
            }
            else
                throw resioXcp;
        }
    }

    /**
     * Creates a new resource entry in folder.id and locks it for the caller in one request. The
     * write check is on the target folder itself, since the resource has no parent entry yet. The
     * entry is added before the lock is created, so if createLock refuses, the entry stays in
     * place and the exception reaches the client through handleHashtable.
     */
    private LockToken createResourceAndGetLock(
        ServiceRequest request, Hashtable params)
        throws ResioXcp
    {
        String method = "ResourceService::createResourceAndGetLock: ";

        ObjectId newClientId = (ObjectId)request.get("client.id");
        Vector accountsList = (Vector)request.get("accounts.list");
        String userId = (String)request.get("user.id");
        String userPassword = (String)request.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        ObjectId folderId = (ObjectId)params.get("folder.id");
        ResourceInfo resourceInfo =
            (ResourceInfo)params.get("resource.info");
        LockInfo lockInfo = (LockInfo)params.get("lock.info");

        Principal principal =
            nlk.acl.CmapACLManager.checkAccessServerOnly(userId,
                userPassword, accountsList, "add_modify_delete_resources",
                folderId);
        System.out.println(method + "checkAccessServerOnly for " +
            "folderId " + folderId + " returned Principal " +
            principal);

        if (lockInfo != null && newClientId != null)
        {
            lockInfo.setClientId(newClientId);
        }

        // Create the resource entry first.
        this.addResourceInfo(folderId, resourceInfo);
        // Locks by the id held in resource.info, which addResourceInfo has just registered under
        // folderId.
        return createLock(serverId,
            resourceInfo.getResourceId(), lockInfo);
    }

    private void releaseResourceLock(ServiceRequest request,
        Hashtable params) throws ResioXcp {
        String method = "ResourceService::releaseResourceLock: ";

        LockToken lockToken = (LockToken)params.get("lock.token");
        System.out.println(method + "lockToken == " + lockToken);

        // The token sent by the client is passed straight to PrivServer.unlockResource; neither a
        // client id nor a folder is consulted here.
        _privServer.unlockResource(lockToken);
    }

    private void transferResourceLock(ServiceRequest request,
        Hashtable params) throws ResioXcp {
        String method = "ResourceService::transferResourceLock: ";

        LockToken lockToken = (LockToken)params.get("lock.token");
        ObjectId newClientId =
            (ObjectId)params.get("new.client.id");

        // The lock goes to new.client.id, taken from params, rather than to the client id of the
        // request.
        _privServer.transferResourceLock(lockToken, newClientId);
    }

    /**
     * Each poll first records the requesting client's poll time with the lock manager, the same
     * object whose timedOut check in createLock decides whether a held lock may be taken over. It
     * then returns the messages PrivServer holds for that client id.
     */
    private Vector pollForMessages(ServiceRequest request, Hashtable params)
        throws ResioXcp {
        String method = "ResourceService::pollForMessages: ";

        ObjectId newClientId = (ObjectId)request.get("client.id");

        _resourceLockManager.updatePollTime(newClientId);
        return _privServer.getMessages(newClientId);
    }

    private ResioXcp convertToResio(Throwable t) {
         return ResioXcp.convertToResio(t);
    }


    /**
     * Returns the lock token for resourceId, creating one when none exists and taking over one
     * whose holder has timed out. The new holder's id is taken from lockInfo, so lockInfo must not
     * be null. The old and new client ids are not compared, so a client that already holds a live
     * lock is refused like any other client.
     */
    private LockToken createLock(ObjectId serverId,
        ObjectId resourceId, LockInfo lockInfo) throws ResourceAlreadyLockedXcp {
        String method = "ResourceService::createLock: ";
        System.out.println(method);

        ObjectId newClientId = lockInfo.getClientId();

        // Get an existing EditLock, if there is one.
        LockToken lockToken =
            _resourceLockManager.getLock(serverId, resourceId);

        // No lock exists yet, so the manager is asked to create one. Another request may create
        // the lock between the getLock and createLock calls, and the manager then reports
        // DuplicateElementXcp.
        if (lockToken == null) {
            System.out.println(method + "No EditLock exists for " +
                "resourceId " + resourceId + " so we'll create one.");
            try {
                lockToken =
                    _resourceLockManager.createLock(
                        serverId, resourceId, lockInfo);
            }
            catch(DuplicateElementXcp iae) {
                System.out.println(
                    method + "UNEXPECTED ERROR: We thought we could " +
                    "create the EditLock for resourceId " +
                    resourceId);
                // The lock that won the race is read again, so the ResourceAlreadyLockedXcp
                // carries the current holder's LockInfo.
                LockToken lt =
                    _resourceLockManager.getLock(serverId, resourceId);
                throw new ResourceAlreadyLockedXcp(
                resourceId.toString(),
                lt.getLockInfo());
            }
        }
        else {

          System.out.println(method + "An EditLock already exists " +
              "on resourceId " + resourceId);

          // The holder's id comes from the stored LockInfo, not from the request.
          ObjectId oldClientId = lockToken.getLockInfo().getClientId();

          // A holder that has not timed out keeps the lock, and the requester gets a
          // ResourceAlreadyLockedXcp carrying the holder's LockInfo. Only the lock of an expired
          // holder can be taken over.
          if (! _resourceLockManager.timedOut( oldClientId ) ) {
              System.out.println(
                  method + "And the old client " + oldClientId +
                  " has not expired (so he retains the EditLock).");
              System.out.println(
                  method + "Throwing a ResourceAlreadyLockedXcp " +
                  "back to newClientId " + newClientId);
              throw new ResourceAlreadyLockedXcp(
                  resourceId.toString(),
                  lockToken.getLockInfo());
          }

          // Past this point the old holder has timed out. The existing token is transferred to the
          // new client and returned; no new token is created.
          System.out.println(method + "But the old client " +
              oldClientId + " has expired.");
          System.out.println(method + "Transferring the " +
              "EditLock from old clientId " +
              oldClientId + " to newClientId " + newClientId);
            // Need to transfer the lock.
            _resourceLockManager.transferLock(lockToken, newClientId);
        }

        System.out.println(method + "Setting the access time for " +
            "newClientId '" + newClientId + "'");

        return lockToken;
    }

    /**
     * Goes through createLock first, so the usual creation and takeover rules apply, and then
     * marks the returned token restricted. getResourceLock uses it when the caller has only
     * annotate rights on the parent folder.
     */
    private LockToken createRestrictedLock( ObjectId serverId,
      ObjectId resourceId, LockInfo lockInfo ) throws ResourceAlreadyLockedXcp {

      //First, create a lock as usual
      LockToken lockToken = createLock( serverId, resourceId, lockInfo );
      //Now, set the lock to be restricted
      lockToken.setRestricted();
      return lockToken;

    }

    /**
     * Registers resourceInfo in folderId and then refreshes the resource entry for its id.
     * Deleting before adding means an entry left by an earlier registration of the same id is
     * replaced by one with the current name and folderId. Each argument must be non-null; a
     * missing one raises a NullPointerException naming it.
     */
    private void addResourceInfo(ObjectId folderId,
        ResourceInfo resourceInfo) throws ResioXcp {

        if (folderId == null) {
            throw new NullPointerException("folderId");
        }

        if (resourceInfo == null) {
            throw new NullPointerException("resourceInfo");
        }

        nlk.resio.ProjectManager.addResourceInfoToFolder(folderId,
            resourceInfo);

        // Need to delete the old key and add a new one here.
        nlk.resio.ProjectManager.deleteResourceEntry(resourceInfo.getResourceId());
        nlk.resio.ProjectManager.addResourceEntry(resourceInfo.getResourceId(),
            resourceInfo.getResourceName(), folderId);
    }

    public void restartService() {}


    // ************ //
    // Get Requests //
    // ************ //

    /**
     * Gets the rootResourceInfo attribute of the ResourceService object
     */
    private ResourceInfo getRootResourceInfo(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp
    {
        // Looks up the root folder id through getRootFolderId and then returns PrivServer's root
        // ResourceInfo. getResourceInfo also ends up here for a resource that has no parent.
        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId rootFolderId = getRootFolderId(serviceRequest, params);

        return _privServer.getRootResourceInfo();
    }


    private java.util.Hashtable requestPasswordsViaEmail(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp
    {
        // Logs only through debugPrintln, which stays silent while _debug is false. The account
        // manager info arrives as a string and is parsed into an AccountManagerInfo before
        // PasswordRequestor is called with folder.id. The table that PasswordRequestor returns is
        // the reply.
        String logPrefix = "ResourceService::requestPasswordsViaEmail (1): ";
        debugPrintln(logPrefix);

        ObjectId folderId = (ObjectId)params.get("folder.id");
        String acctMgrInfoStr = (String)params.get("account.manager.info.string");
        AccountManagerInfo acctMgrInfo = null;
        debugPrintln(logPrefix+"acctMgrInfoStr sent by client is "+acctMgrInfoStr);

        return PasswordRequestor.requestPasswordsViaEmail(folderId, new AccountManagerInfo(acctMgrInfoStr));
    }


    /**
     * Gets the rootFolderId attribute of the ResourceService object
     */
    private ObjectId getRootFolderId(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp
    {
        // The id comes from PrivServer alone. getRootFolderTOC uses it as the folder for its read
        // check, and getRootResourceInfo calls this method as well.
        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        String account = (String)params.get("account");
        String accountPassword = (String)params.get("password");

        return _privServer.getRootFolderId();
    }

    /**
     * Gets the rootFolderToc attribute of the ResourceService object
     */
    private Vector getRootFolderTOC(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp
    {

        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        String account = (String)params.get("account");
        String accountPassword = (String)params.get("password");

        // Read access is checked against the root folder id. A caller without read rights there
        // gets the ResioXcp back from handleHashtable instead of the listing.
        nlk.acl.CmapACLManager.checkAccessServerOnly(userId, userPassword,
            accountsList, "read",
            getRootFolderId(serviceRequest, params));

        return _privServer.getRootFolderTOC();
    }

    /**
     * Gets the folderToc attribute of the ResourceService object
     */
    private Vector getFolderTOC(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp
    {
        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        String account = (String)params.get("account");
        String accountPassword = (String)params.get("password");
        ObjectId folderId = (ObjectId)params.get("folder.id");

        // Read rights are checked on folder.id itself before its listing is fetched.
        nlk.acl.CmapACLManager.checkAccessServerOnly(userId, userPassword,
            accountsList, "read", folderId);

        return _privServer.getFolderTOC(folderId);
    }

    /**
     * Gets the resourceInfo attribute of the ResourceService object
     */
    private ResourceInfo getResourceInfo(ServiceRequest serviceRequest,
        Hashtable params) throws ResioXcp {
        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        String account = (String)params.get("account");
        String accountPassword = (String)params.get("password");
        ObjectId resourceId = (ObjectId)params.get("resource.id");
        // A resource's rights come from its parent folder. The parent is looked up in
        // ProjectManager rather than taken from the folder.id the client sent.
        ObjectId folderId = nlk.resio.ProjectManager.getParentId(resourceId);
        
        // A null parent is treated as the root, whose info is returned through getRootResourceInfo
        // without a read check.
        if( folderId == null ) {
          return this.getRootResourceInfo(serviceRequest,params);
        }

        Principal principal = nlk.acl.CmapACLManager.checkAccessServerOnly(userId, userPassword,
            accountsList, "read", folderId);
        System.out.println("ResourceService::getResourceInfo: checkAccessServerOnly for " +
            "folderId " + folderId + " returned Principal " +
            principal);

        // PrivServer receives the looked-up parent, not the folder.id sent by the client.
        return _privServer.getResourceInfo(folderId, resourceId);
    }

    public WriteToken beginWritingResource(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp
    {
        // Starts a write session and returns the WriteToken that writePart and doneWritingResource
        // take afterwards. The caller follows with writePart calls and finishes with
        // doneWritingResource, which finds the session through WriteManager by that token.
        String logPrefix = "ResourceService::begingWritingResource: ";
        System.out.println(logPrefix);

        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        ObjectId folderId = (ObjectId)params.get("folder.id");
        ResourceInfo resourceInfo =
            (ResourceInfo)params.get("resource.info");
        Boolean  savePrincipalPart = (Boolean) params.get( "save.principal.part" );
        String account = (String)params.get("account");
        String accountPassword = (String)params.get("password");
        // a resource that exists already is written in the folder that holds it
        ObjectId parentId = (resourceInfo != null)
            ? nlk.resio.ProjectManager.getParentIdNoXcp(resourceInfo.getResourceId()) : null;
        // When resource.info is missing, or getParentIdNoXcp gives no parent for its id, folder.id
        // is used for the permission check. For example, saving a resource that is held in folder
        // A while folder.id names folder B checks rights in A. WriteManager still receives
        // folder.id either way.
        if (parentId == null)
            parentId = folderId;

        //Default to ADD_MODIFY_DELETE_RESOURCES_PERMISSION when savePrincipalPart==null
        boolean _savePrincipalPart = true;
        // Passing false for save.principal.part lowers the required right to annotate.
        if( savePrincipalPart != null )
          _savePrincipalPart = savePrincipalPart.booleanValue();
        System.out.println(logPrefix+"savePrincipalPart == "+_savePrincipalPart);

        if( _savePrincipalPart )
        {
          nlk.acl.CmapACLManager.checkAccessServerOnly(userId, userPassword, accountsList,
              "add_modify_delete_resources", parentId);
          System.out.println(logPrefix+"They have WRITE perms, so we will proceed to save.");
        }
        else
        {
          nlk.acl.CmapACLManager.checkAccessServerOnly(userId, userPassword, accountsList,
              "annotate", parentId);
          System.out.println(logPrefix+"They have ANNOTATE perms, so we will proceed to save.");
        }

        // The session is created only after the permission check passes; a failed check throws
        // before WriteManager is touched.
        return WriteManager.beginWritingResource(folderId, resourceInfo);
    }

    public WriteToken beginReplacingResource(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp
    {
        // Starts a write that replaces an existing resource, with rights checked in the folder
        // that holds it. When preserved.id is given, its folder is checked, and that id goes to
        // WriteManager along with resource.info; otherwise the id inside resource.info decides the
        // folder. getParentId throws when it finds no parent, so the resource must already be
        // registered. The session is finished with doneReplacingResource.
        String logPrefix = "ResourceService::begingReplacingResource: ";

        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        ObjectId folderId = (ObjectId)params.get("folder.id");
        Boolean  savePrincipalPart = (Boolean) params.get( "save.principal.part" );
        ResourceInfo resourceInfo =
            (ResourceInfo)params.get("resource.info");
        ObjectId preservedId =
            (ObjectId)params.get("preserved.id");
        String account = (String)params.get("account");
        String accountPassword = (String)params.get("password");
        // the resource is replaced in the folder that holds it
        ObjectId parentId = nlk.resio.ProjectManager.getParentId((preservedId != null)
            ? preservedId : (resourceInfo != null ? resourceInfo.getResourceId() : null));

        //Default to ADD_MODIFY_DELETE_RESOURCES_PERMISSION when savePrincipalPart==null
        boolean _savePrincipalPart = true;
        if( savePrincipalPart != null )
          _savePrincipalPart = savePrincipalPart.booleanValue();
        System.out.println(logPrefix+"savePrincipalPart == "+_savePrincipalPart);

        // The same savePrincipalPart rule as in beginWritingResource applies: true or absent
        // requires add_modify_delete_resources, and false requires annotate.
        if( _savePrincipalPart )
        {
          nlk.acl.CmapACLManager.checkAccessServerOnly(userId, userPassword, accountsList,
              "add_modify_delete_resources", parentId);
          System.out.println(logPrefix+"They have WRITE perms, so we will proceed to save.");
        }
        else
        {
          nlk.acl.CmapACLManager.checkAccessServerOnly(userId, userPassword, accountsList,
              "annotate", parentId);
          System.out.println(logPrefix+"They have ANNOTATE perms, so we will proceed to save.");
        }

        return WriteManager.beginReplacingResource(resourceInfo, preservedId);
    }

    /**********/
    /** Misc **/
    /** ****** **/

    public static final String SERVICE_NAME = "Resource";
    /**
     * Clients send these capitalised values as function.name, in the same slot as the camel-case
     * names below.
     */
    public static final String CREATE_RESOURCE_AND_GET_LOCK =
        "CreateResourceAndGetLock";
    public static final String GET_EDIT_LOCK =
        "GetEditLock";
    public static final String GET_RESOURCE_LOCK =
        "GetResourceLock";
    public static final String RELEASE_RESOURCE_LOCK =
        "ReleaseResourceLock";
    public static final String GET_RESOURCE_READER =
        "GetResourceReader";
    public static final String POLL_FOR_MESSAGES =
        "PollForMessages";
    public static final String TRANSFER_RESOURCE_LOCK =
        "TransferResourceLock";
    public static final String REMOVE_RESOURCE =
        "RemoveResource";
    public static final String BEGIN_WRITING_RESOURCE =
        "BeginWritingResource";
    public static final String WRITE_RESOURCE_PART =
        "WriteResourcePart";
    public static final String END_WRITING_RESOURCE =
        "EndWritingResource";

    /**
     * Computed once per instance at construction. It is true only when PrivServer has app settings
     * and those settings contain a client.id entry.
     */
    private boolean _clientIdKeyExists = (PrivServer.getAppSettings() != null &&
	PrivServer.getAppSettings().get("client.id") != null);

  //Constants: Resource
    public static final String GET_ROOT_RESOURCE_INFO = "getRootResourceInfo";
    /**
     * handleHashtable compares function.name against these values.
     */
    public static final String GET_ROOT_FOLDER_ID = "getRootFolderId";
    public static final String GET_ROOT_FOLDER_TOC = "getRootFolderTOC";
    public static final String GET_FOLDER_TOC = "getFolderTOC";
    public static final String CREATE_FOLDER = "createFolder";
    public static final String RENAME_FOLDER = "renameFolder";
    public static final String DELETE_FOLDER = "deleteFolder";
    public static final String GET_PROJECT_ACL = "getProjectACL";
    public static final String SET_PROJECT_ACL = "setProjectACL";
    public static final String SET_PROJECT_ACL_INFO = "setProjectAclInfo";
    public static final String GET_PROJECT_ACL_INFO = "getProjectAclInfo";
    public static final String COPY_RESOURCE = "copyResource";
    public static final String MOVE_RESOURCE = "moveResource";
    public static final String DELETE_RESOURCE_FROM_FOLDER = "deleteResourceFromFolder";
    public static final String GET_RESOURCE_INFO = "getResourceInfo";
    public static final String SET_RESOURCE_INFO = "setResourceInfo";
    public static final String WRITE_RESOURCE_BYTES = "writeResourceBytes";
    public static final String READ_RESOURCE_BYTES = "readResourceBytes";
    public static final String RELEASE_RESOURCE_TOKEN = "releaseResourceToken";
    public static final String GET_RESOURCE_LENGTH = "getResourceLength";
    public static final String GET_RESOURCE_INFO_PATH_TO_RESOURCE = "getResourceInfoPathToResource";
    public static final String BEGIN_REPLACING_RESOURCE = "beginReplacingResource";
    public static final String DONE_WRITING_RESOURCE = "doneWritingResource";
    public static final String DONE_REPLACING_RESOURCE = "doneReplacingResource";
    public static final String WRITE_PART = "writePart";
    public static final String GET_RESOURCE_PARTS = "getResourceParts";
    public static final String GET_DEFAULT_PROJECT_ACL_INFO = "getDefaultProjectAclInfo";
    public static final String GET_EFFECTIVE_PERMISSIONS = "getEffectivePermissions";
    public static final String GET_EFFECTIVE_PERMISSIONS_FOR_NEW_FOLDER =
      "getEffectivePermissionsForNewFolder";
    public static final String GET_PRINCIPAL = "getPrincipal";
    public static final String GET_PRINCIPALS = "getPrincipals";
    /**
     * Unlike its neighbours, this name is dotted, so clients must send request.passwords.via.email
     * exactly.
     */
    public static final String REQUEST_PASSWORDS_VIA_EMAIL = "request.passwords.via.email";


    /**
     * Key under which callers may store an operation type in params; getOperationType reads it.
     */
    public static final String OPERATION_TYPE_KEY =       "operation.type";
    public static final String OPERATION_TYPE_COPY =      "operation.copy";
    /**
     * It has the same string as OPERATION_TYPE_COPY, so getOperationType reports operation.copy
     * for both.
     */
    public static final String OPERATION_TYPE_MOVE =      "operation.copy";		// use same as copy
    public static final String OPERATION_TYPE_UNKNOWN =   "operation.unknown";
    public static final String OPERATION_TYPE_INPLACE =   "operation.inplace";

    /**
     * Binds the shared PrivServer and its lock manager into the fields the handlers use. Until it
     * runs both are null, and a handler that touches them fails with a NullPointerException that
     * handleHashtable returns as the reply. It always returns true.
     */
    public boolean initService() {
        _privServer = PrivServer.getPrivServer();

        _resourceLockManager = _privServer.getResourceLockManager();

        return true;
    }
    public boolean okToStopService() { return false; }
    public String getServiceType() { return "cmapV3"; }
    /*******************************
     * debugging methods           *
     *******************************/
    private boolean _debug = false;
    /**
     * Prints only when _debug is true. _debug starts false and nothing in this class changes it,
     * so these messages are silent by default.
     */
    private void debugPrintln(String message) {
	if (_debug) {
	    System.out.println(message);
	}
    }

    //************
    //Misc
    //************
    public ResourceInfo doneWritingResource(ServiceRequest serviceRequest, Hashtable params) throws ResioXcp {

      // Completes a write started by beginWritingResource and sends one notification. The resource
      // file is tested before WriteManager finishes, because afterwards the file exists either
      // way. A file already present means the write modified the resource; otherwise it added one.
      // parts.to.delete is passed through to WriteManager.
      System.out.println("RS::doneWritingResource: ");
      boolean resourceExisted = false;

      //determine if the resource file already exists
      WriteToken myToken = (WriteToken) params.get("write.token");
      // resourceFileExists returns false for a token that WriteManager does not know, so such a
      // write is reported as an add.
      if ( resourceFileExists( myToken ) ) resourceExisted = true;

        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        ResourceInfo resInfo = nlk.resio.WriteManager.doneWritingResource(
            myToken, (Hashtable) params.get( "parts.to.delete" ));

        ObjectId resourceId = resInfo.getResourceId();
        // The folder named in the notification is looked up from the resulting resource id after
        // the write, not taken from the token or from params.
        ObjectId folderId= nlk.resio.ProjectManager.getParentId(resourceId);

      if ( resourceExisted ) {
        _privServer.notifyServiceResourceModified(folderId, resourceId, params);
      } else {
        _privServer.notifyServiceResourceAdded(folderId, resourceId, params);
      }

        return resInfo;
    }

    public ResourceInfo doneReplacingResource(ServiceRequest serviceRequest, Hashtable params)
      throws ResioXcp {

      // Completes a replace session and always reports a replacement, with the folder looked up
      // from the returned resource id.
      System.out.println("RS::doneReplacingResource: ");

        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        ResourceInfo resInfo = nlk.resio.WriteManager.doneReplacingResource(
            (WriteToken)params.get("write.token"), (Hashtable) params.get( "parts.to.delete" ));

        ObjectId resourceId = resInfo.getResourceId();
        ObjectId folderId= nlk.resio.ProjectManager.getParentId(resourceId);
        _privServer.notifyServiceResourceReplaced( folderId, resourceId, params );

        return resInfo;
    }

    private ResourceInfo copyResource(ServiceRequest serviceRequest, Hashtable params)
      throws ResioXcp {

      // Copies src.resource.id into dst.folder.id under dst.resource.info. overwrite must be
      // present as a Boolean, because it is unboxed without a null check. Read rights are checked
      // on the source's parent as found by ProjectManager; src.folder.id is not consulted.
      System.out.println("RS::copyResource: ");

      boolean overwrite = false;

        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        //Get params
        ObjectId serverId = (ObjectId)params.get("server.id");
        String dstAccount = (String)params.get("dst.account");
        String dstPassword = (String)params.get("dst.password");
        String srcAccount = (String)params.get("src.account");
        String srcPassword = (String)params.get("src.password");
        ObjectId srcFolderId = (ObjectId)params.get(
            "src.folder.id");
        ObjectId srcResourceId = (ObjectId)params.get(
            "src.resource.id");
        ObjectId dstFolderId = (ObjectId)params.get(
            "dst.folder.id");
        ResourceInfo dstResourceInfo = (ResourceInfo)params.get(
            "dst.resource.info");

        //**** the overwrite flag! ****
        overwrite =
            ((Boolean)params.get("overwrite")).booleanValue();

        //**** Check Permissions ****
        // READ perms on the source folder and Add/Modify/Delete perms on the dest folder
        nlk.acl.CmapACLManager.checkAccessServerOnly(userId,
            userPassword, accountsList, "read",
            nlk.resio.ProjectManager.getParentId(srcResourceId));
        nlk.acl.CmapACLManager.checkAccessServerOnly(userId,
            userPassword, accountsList, "add_modify_delete_resources", dstFolderId);

	//Before the copy, we want to see if this is an overwrite or not
	ObjectId resourceIdToReplace = null;
	boolean replacing = false;
	try
	{
	  // The conflict lookup and the copy work on a clone of dst.resource.info. When cloning is
	  // unsupported, the stack trace is printed and the original object is used.
	  dstResourceInfo = (ResourceInfo)dstResourceInfo.clone();
	}
	catch (CloneNotSupportedException cne)
	{
	  cne.printStackTrace();
	}
	// A conflict counts as a replacement only when ProjectManager also reports a file for the
	// clashing resource. An entry without a file is reported as an add after the copy.
	resourceIdToReplace = _privServer.findConflictingResourceId(dstFolderId, dstResourceInfo);
	if ( (resourceIdToReplace != null) && (ProjectManager.resourceFileExists( resourceIdToReplace ) ) )
	{
	  replacing = true;
	}

        // resourceIdToReplace and overwrite are both passed through. copyResource passes true as
        // the last argument, and moveResource passes false.
        ResourceInfo returnInfo = _privServer.copyOrMoveResource(
            srcResourceId, dstFolderId, dstResourceInfo,
            resourceIdToReplace, overwrite, true);

        ObjectId resourceId = returnInfo.getResourceId();
        // The notification folder is derived from the new resource's id after the copy.
        ObjectId folderId= nlk.resio.ProjectManager.getParentId(resourceId);

	// Report a replace if the copy replaced an existing resource, otherwise an add
	if (replacing)
	{
	  _privServer.notifyServiceResourceReplaced(folderId, resourceId, params);
	}
	else
	{
	  _privServer.notifyServiceResourceAdded(folderId, resourceId, params);
	}

        return returnInfo;
    }

    private ResourceInfo moveResource(ServiceRequest serviceRequest, Hashtable params) throws ResioXcp {

      // Moves src.resource.id into dst.folder.id. overwrite must be present as a Boolean. The
      // source's parent is looked up once and used for both source checks, and each check throws,
      // so the move is attempted only when all three checks pass.
      System.out.println("RS::moveResource: ");

      boolean overwrite = false;

        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        //Get params
        ObjectId serverId = (ObjectId)params.get("server.id");
        String dstAccount = (String)params.get("dst.account");
        String dstPassword = (String)params.get("dst.password");
        String srcAccount = (String)params.get("src.account");
        String srcPassword = (String)params.get("src.password");
        ObjectId srcFolderId = (ObjectId)params.get(
            "src.folder.id");
        ObjectId srcResourceId = (ObjectId)params.get(
            "src.resource.id");
        ObjectId dstFolderId = (ObjectId)params.get(
            "dst.folder.id");

        //**** the overwrite flag! ****
        overwrite =
            ((Boolean)params.get("overwrite")).booleanValue();

        //**** Check Permissions ****
        // They must have READ perms on the source folder
        // and Add/Modify/Delete perms on the source folder
        // and Add/Modify/Delete perms on the dest folder

        //Get the parent folder
        ObjectId parentId = nlk.resio.ProjectManager.getParentId(srcResourceId);
        nlk.acl.CmapACLManager.checkAccessServerOnly(userId, userPassword,
            accountsList, "read", parentId);
        nlk.acl.CmapACLManager.checkAccessServerOnly(userId, userPassword,
            accountsList, "add_modify_delete_resources", parentId);
        nlk.acl.CmapACLManager.checkAccessServerOnly(userId, userPassword,
            accountsList, "add_modify_delete_resources", dstFolderId);

        ResourceInfo previousResourceInfo = null;
	    ResourceInfo dstResourceInfo = null;
        try
        {
	  // The destination keeps the source's current ResourceInfo, cloned from what PrivServer
	  // returns for the source. When cloning is unsupported, a fresh getResourceInfo result is
	  // used as it is.
	  dstResourceInfo = (ResourceInfo)(_privServer.getResourceInfo(null,
                                                                       srcResourceId)).clone();
        }
        catch (CloneNotSupportedException cne)
        {
          cne.printStackTrace();

          dstResourceInfo = _privServer.getResourceInfo(null,
                                                        srcResourceId);
        }

        // **** DETERMINE IF THIS IS A REPLACING MOVE AND WHICH RESOURCE
        // **** WILL BE REPLACED
        ObjectId resourceIdToReplace = null;
        resourceIdToReplace = _privServer.findConflictingResourceId(dstFolderId, dstResourceInfo);
        boolean replacing =false;
        if ((resourceIdToReplace != null) &&
            (ProjectManager.resourceFileExists( resourceIdToReplace ) ) )
        {
            replacing = true;
        }

        //**** REMEMBER THE OLD FOLDER BEFORE THE MOVE ****
        ObjectId prevFolderId = ProjectManager.getParentIdNoXcp(srcResourceId);
        //**** MOVE THE RESOURCE ****
        ResourceInfo returnInfo = _privServer.copyOrMoveResource(
            srcResourceId, dstFolderId, dstResourceInfo,
            resourceIdToReplace, overwrite, false);

        // When replacing, report a replace plus a delete of the source;
        // otherwise report a move
        if (replacing)
        { 
            // A replacing move reports a replacement of the destination resource under its
            // existing id, and then a deletion of the source from its old folder.
            _privServer.notifyServiceResourceReplaced(dstFolderId, resourceIdToReplace, params);
            
            // Before the deletion notice, logical.operation.info in params is overwritten with a
            // local move entry that points at the replaced resource in the destination folder, so
            // the deletion is reported as part of the move. This replaces any value
            // handleHashtable put there.
            ResourceReference mResRef = new ResourceReference(_privServer.getServerId(),dstFolderId,resourceIdToReplace);
            LogicalOperationInfo mLOI = new LogicalOperationInfo("move","local",null, mResRef);
            params.put("logical.operation.info",mLOI);

            _privServer.notifyServiceResourceDeleted( prevFolderId, srcResourceId, params );
        } 
        else 
        {
            // A plain move reports both folders and the source id.
            _privServer.notifyServiceResourceMoved(prevFolderId, dstFolderId, srcResourceId, params );
        }
        return returnInfo;
    }

    private void deleteResourceFromFolder(ServiceRequest serviceRequest, Hashtable params)
        throws ResioXcp {

        // Deletes resource.id, going through deleteFolder when the resource is a project folder.
        // The ResourceInfo is fetched with folder.id before anything else, so it can be put into
        // params for the notification.
        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        String account = (String)params.get("account");
        String accountPassword = (String)params.get("password");
        ObjectId folderId = (ObjectId)params.get("folder.id");
        ObjectId resourceId = (ObjectId)params.get("resource.id");
        ResourceInfo resourceInfoToDelete = _privServer.getResourceInfo(folderId, resourceId);
        ObjectId OldFolderId = null;

        try
        {
          OldFolderId = nlk.resio.ProjectManager.getParentId(resourceId);
        }
        catch (ResioXcp mResioXcp)
        {
          // Code 39 from the parent lookup ends the request quietly, with Boolean true as the
          // reply and no notification. With any other code the method carries on with OldFolderId
          // still null.
          if (mResioXcp.getCode() == 39)
          {
            return;
          }
        }

        // Stored before the delete, so the notification carries the resource's info as it was.
        params.put("resource.info.key", resourceInfoToDelete);

        // A major MIME type of x-nlk-project marks a folder. deleteFolder reads the folder id from
        // resource.id, the same key used here, and makes its own folder permission check; the
        // deletion notice then carries true.
        if (resourceInfoToDelete.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project"))
        {
            this.deleteFolder(serviceRequest, params);

            _privServer.notifyServiceResourceDeleted( OldFolderId, resourceId, true, params );
        }
        else
        {
            //**** Check Permissions ****
            nlk.acl.CmapACLManager.checkAccessServerOnly(userId, userPassword,
                accountsList, "add_modify_delete_resources", OldFolderId);

            // An ordinary resource is deleted from the parent that ProjectManager reports, not
            // from the folder.id the client sent.
            _privServer.deleteResourceFromFolder(OldFolderId, resourceId);

            _privServer.notifyServiceResourceDeleted( OldFolderId, resourceId, false, params );
        }
    }

    private void setResourceInfo(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp {

        // Replaces the ResourceInfo of resource.id and reports the change with both the old and
        // the new info in params. The previous info is fetched first because it decides which
        // permission applies and is sent as src.resource.info.
        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        String account = (String)params.get("account");
        String accountPassword = (String)params.get("password");
        ObjectId folderId = (ObjectId)params.get("folder.id");
        ObjectId resourceId = (ObjectId)params.get("resource.id");
        ResourceInfo resourceInfo =
            (ResourceInfo)params.get("resource.info");

        ResourceInfo previousResourceInfo =_privServer.getResourceInfo(folderId, resourceId);

        ObjectId OldFolderId = null;

        try
        {
          OldFolderId = nlk.resio.ProjectManager.getParentId(resourceId);
        }
        catch (ResioXcp mResioXcp)
        {
          // Code 39 gives the same quiet early return as in deleteResourceFromFolder.
          if (mResioXcp.getCode() == 39)
          {
            return;
          }
        }
        Principal principal = null;
        if (previousResourceInfo.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project"))
        {
          // For a folder, a failed modify_delete_folder check on its parent is swallowed and
          // leaves principal null, which triggers an administrator check on the folder itself. The
          // caller passes if either check succeeds, and only a failure of the administrator check
          // reaches the client.
          try
          {
            principal = nlk.acl.CmapACLManager.checkAccessServerOnly(userId, userPassword,
                                                   accountsList, "modify_delete_folder", OldFolderId);
            System.out.println("RS::setResourceInfo: checkAccessServerOnly "
                +"(MODIFY_DELETE_FOLDER_PERMISSION) returned principal "+principal);
          }
          catch (Throwable t)
          {
          }

          if(principal == null)
          {
            principal = nlk.acl.CmapACLManager.checkAdministratorServerOnly(userId, userPassword,
                                               accountsList, resourceId);
            System.out.println("RS::setResourceInfo: checkAdministratorServerOnly "
                +"(MODIFY_DELETE_FOLDER_PERMISSION) returned principal "+principal);
          }

        }
        else
        {
        principal = nlk.acl.CmapACLManager.checkAccessServerOnly(userId, userPassword,
                                               accountsList, "add_modify_delete_resources", OldFolderId);
            System.out.println("RS::setResourceInfo: checkAccessServerOnly "
                +"(MODIFY_DELETE_RESOURCES_PERMISSION) returned principal "+principal);
        }

        // The update uses folder.id from params, while the permission checks used the parent that
        // ProjectManager reports.
        _privServer.setResourceInfo(folderId, resourceId, resourceInfo);

        // The parent is looked up again after the update, and that folder is the one named in the
        // notification.
        ObjectId TargetFolderId = nlk.resio.ProjectManager.getParentId(resourceId);

        // The old info is stored under src.resource.info and the new info under dst.resource.info
        // for the notify call.
        params.put("src.resource.info", previousResourceInfo);
        params.put("dst.resource.info", resourceInfo);

        _privServer.notifyServiceResourceInfoChanged(TargetFolderId, resourceId, params);
    }

    public void renameFolder(ServiceRequest serviceRequest, Hashtable params)
        throws ResioXcp {

        // Renames folder.id to folder.name under the same rights rule as setResourceInfo uses for
        // folders: modify_delete_folder on the parent, or else administrator rights on the folder
        // itself.
        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        String account = (String)params.get("account");
        String accountPassword = (String)params.get("password");
        ObjectId folderId = (ObjectId)params.get("folder.id");
        String folderName = (String)params.get("folder.name");

        Principal principal = null;


        ObjectId OldFolderId = null;

        try
        {
          OldFolderId = nlk.resio.ProjectManager.getParentId(folderId);
        }
        catch (ResioXcp mResioXcp)
        {
          if (mResioXcp.getCode() == 39)
          {
            return;
          }
        }

        //**** Check Permissions ****

        try
        {
        principal = nlk.acl.CmapACLManager.checkAccessServerOnly(userId, userPassword,
                                               accountsList, "modify_delete_folder", OldFolderId);
        }
        catch (Throwable t)
        {
        }

        // The principal from the administrator check is not kept; reaching the rename only
        // requires that the check does not throw.
        if(principal == null)
            nlk.acl.CmapACLManager.checkAdministratorServerOnly(userId, userPassword,
                                               accountsList, folderId);

        _privServer.renameFolder(folderId, folderName);

        ObjectId TargetFolderId = nlk.resio.ProjectManager.getParentId(folderId);

        // The rename is reported as an info change on the folder, in the parent looked up after
        // renaming.
        _privServer.notifyServiceResourceInfoChanged(TargetFolderId, folderId, params);
    }


    private ResourceInfo createFolder(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp {

        // Creates a folder inside folder.id with the given info and project ACL, and the caller
        // needs add_folder rights on that parent. The info PrivServer returns replaces the
        // request's copy, so the notification and the reply use the id from PrivServer's result.
        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        String account = (String)params.get("account");
        String accountPassword = (String)params.get("password");
        ObjectId folderId = (ObjectId)params.get("folder.id");
        ResourceInfo resourceInfo =
            (ResourceInfo)params.get("resource.info");
        ProjectAclInfo projectAclInfo =
            (ProjectAclInfo)params.get("project.acl.info");

        // ***) They must have add-folder rights on the parent folder.

        Principal principal=null;

        principal = nlk.acl.CmapACLManager.checkAccessServerOnly(userId, userPassword,
            accountsList, "add_folder", folderId);

        resourceInfo = _privServer.createFolder(folderId, resourceInfo, projectAclInfo);

        _privServer.notifyServiceResourceAdded(folderId, resourceInfo.getResourceId(), params);

        return resourceInfo;
    }

    public void deleteFolder(ServiceRequest serviceRequest, Hashtable params)
        throws ResioXcp {

        // Deletes the folder given by resource.id, not folder.id, under the same rights rule as
        // renameFolder. It sends no notification itself: deleteResourceFromFolder sends one after
        // calling it, while a direct deleteFolder request is answered with Boolean true only.
        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        String account = (String)params.get("account");
        String accountPassword = (String)params.get("password");
        ObjectId folderId = (ObjectId)params.get("resource.id");

        ObjectId OldFolderId = null;

        try
        {
         OldFolderId = nlk.resio.ProjectManager.getParentId(folderId);
        }
        catch (ResioXcp mResioXcp)
        {
          if (mResioXcp.getCode() == 39)
          {
            return;
          }
        }
        //**** Check Permissions ****
        Principal principal=null;

        try
        {
        principal = nlk.acl.CmapACLManager.checkAccessServerOnly(userId, userPassword,
            accountsList, "modify_delete_folder", OldFolderId);
        }
        catch (Throwable t)
        {
        }

        if(principal == null)
            nlk.acl.CmapACLManager.checkAdministratorServerOnly(userId, userPassword,
                                               accountsList, folderId);

        _privServer.deleteFolder(folderId);
    }


    //**
    //ACLs
    //**
    private void setProjectAclInfo(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp {

        // Changing a folder's ACL requires administrator rights on that folder. The new
        // ProjectAclInfo goes straight to PrivServer, and no notification is sent.
        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        String account = (String)params.get("account");
        String accountPassword = (String)params.get("password");
        ObjectId folderId = (ObjectId)params.get("folder.id");
        ProjectAclInfo projectAclInfo = (ProjectAclInfo)
            params.get("project.acl.info");

        nlk.acl.CmapACLManager.checkAdministratorServerOnly(userId, userPassword,
            accountsList, folderId);

        _privServer.setProjectAclInfo(folderId, projectAclInfo);
    }

    private ServiceResponse getProjectACL(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp {

        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        String account = (String)params.get("account");
        String accountPassword = (String)params.get("password");
        ObjectId folderId = (ObjectId)params.get("folder.id");

        // The principal returned by the administrator check is sent back with the ACL in a
        // ServiceResponse, so the reply names the identity that was accepted as well as carrying
        // the ACL.
        Principal p = nlk.acl.CmapACLManager.checkAdministratorServerOnly(userId, userPassword,
            accountsList, folderId);

        ProjectACL pa = _privServer.getProjectACL(folderId);
        ServiceResponse sr = new ServiceResponse();
        sr.setPrincipal(p);
        sr.setReturnValue(pa);

        return sr;
    }

    private ProjectAclInfo getProjectAclInfo(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp {

        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        String account = (String)params.get("account");
        String accountPassword = (String)params.get("password");
        ObjectId folderId = (ObjectId)params.get("folder.id");

        // Reading the ACL info also needs administrator rights on the folder.
        nlk.acl.CmapACLManager.checkAdministratorServerOnly(userId, userPassword,
            accountsList, folderId);

        return _privServer.getProjectAclInfo(folderId);
    }

    private void writeResourceBytes(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp {

        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        ObjectId tokenId = (ObjectId)params.get("token.id");
        byte[] bytes = (byte[])params.get("bytes");
        // offset and len must both be present as Integers. An absent one fails the unboxing, and
        // the resulting NullPointerException becomes the reply. The write is addressed by token.id
        // alone.
        int offsetVal = ((Integer)params.get("offset")).intValue();
        int lenVal = ((Integer)params.get("len")).intValue();

        _privServer.writeResourceBytes(tokenId, bytes, offsetVal, lenVal);
    }

    private byte[] readResourceBytes(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp {

        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        ObjectId tokenId = (ObjectId)params.get("token.id");

        Integer mLen = (Integer)params.get("len");
        // The token is looked up only to decide whether to report a read. An unknown token sends
        // no notice, and the read below still goes to PrivServer with the same id.
        ResourceToken rt = _privServer.getResourceToken(tokenId);
        // Only reads of the main part ("cmap", blank or no part name) are reported
        if (rt != null) {
            // The three branches send the same notice and differ only in which part name
            // qualifies. A null name is tested first so that equals is never called on null.
            if (rt.getPartName() == null) {
                _privServer.notifyServiceResourceRead(rt.getFolderId(), rt.getResourceId(), params);
            }
            else if (rt.getPartName().equals("cmap")) {
                _privServer.notifyServiceResourceRead(rt.getFolderId(), rt.getResourceId(), params);
            }
            else if (rt.getPartName().length() == 0) {
                _privServer.notifyServiceResourceRead(rt.getFolderId(), rt.getResourceId(), params);
            }
        }
        // The notice is sent before reading, so a read that then fails has still been reported.
        // With len, that count goes to PrivServer; without it, the overload that takes no length
        // is used.
        if (mLen != null) {
            int len = ((Integer)params.get("len")).intValue();
            return _privServer.readResourceBytes(tokenId, len);
        }
        else {
            return _privServer.readResourceBytes(tokenId);
        }
    }

    private void releaseResourceToken(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp {

        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        ObjectId tokenId = (ObjectId)params.get("token.id");
        _privServer.releaseResourceToken(tokenId);
    }

    private long getResourceLength(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp {

        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        ObjectId tokenId = (ObjectId)params.get("token.id");
        return _privServer.getResourceLength(tokenId);
    }

    public void writePart(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp {

        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");

        WriteToken wt = (WriteToken)params.get( "write.token" );
        String partName = (String)params.get( "part.name" );
        String mimeTypeStr = (String)params.get( "mime.typeStr" );
        Object data = params.get( "data" );

        // Adds one named part with its MIME type string to the write session of write.token. data
        // is passed on as an Object, and its handling is left to WriteManager.
        WriteManager.writePart( wt, partName, mimeTypeStr, data );
    }

    public Hashtable getResourceParts(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp {

        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        ObjectId resourceId = (ObjectId)params.get("resource.id");
        // Read rights are checked on the parent folder of resource.id before its parts table is
        // returned.
        ObjectId parentId = nlk.resio.ProjectManager.getParentId(resourceId);
        nlk.acl.CmapACLManager.checkAccessServerOnly(userId, userPassword,
            accountsList, "read", parentId);

        return _privServer.getResourceParts(resourceId);
    }

    /**
     * Gets the resourceInfoPathToResource attribute of the ResourceService object
     *
     * @exception  ResioXcp if something goes wrong
     */
    private java.util.Vector getResourceInfoPathToResource(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp {


        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        String account = (String)params.get("account");
        String accountPassword = (String)params.get("password");
        ObjectId folderId = (ObjectId)params.get("folder.id");
        ObjectId resourceId = (ObjectId)params.get("resource.id");

        return _privServer.getResourceInfoPathToResource(folderId, resourceId);
    }

    /**
     * Gets the resourceReader attribute of the ResourceService object
     */
    private ResourceReader getResourceReader(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp {

        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        String account = (String)params.get("account");
        String accountPassword = (String)params.get("password");
        ObjectId folderId = (ObjectId)params.get("folder.id");
        ObjectId resourceId = (ObjectId)params.get("resource.id");
        String partName = (String)params.get("part.name");
        // folder.id is read, but both the read check and the reader use the parent that
        // ProjectManager reports for resource.id. partName is passed through as given, null
        // included.
        ObjectId parentId = nlk.resio.ProjectManager.getParentId(resourceId);
        nlk.acl.CmapACLManager.checkAccessServerOnly(userId, userPassword,
            accountsList, "read", parentId);

        return _privServer.getResourceReader(
            parentId, resourceId, partName);
    }

    public ProjectAclInfo getDefaultProjectAclInfo(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp {

        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        ObjectId folderId = (ObjectId)params.get("folder.id");

        return _privServer.getDefaultProjectAclInfo(folderId);
    }

    public EffectivePermissions getEffectivePermissions(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp {

        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        ObjectId folderId = (ObjectId)params.get("folder.id");

        ProjectAclInfo pai = (ProjectAclInfo) params.get("project.acl.info");

        // PrivServer works out the permissions from folder.id and the ProjectAclInfo in
        // project.acl.info, and only a caller with administrator rights on the folder may ask.
        nlk.acl.CmapACLManager.checkAdministratorServerOnly(userId, userPassword,
            accountsList, folderId);

        return _privServer.getEffectivePermissions(folderId,pai);
    }


    public EffectivePermissions getEffectivePermissionsForNewFolder(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp {

        ObjectId newClientId = (ObjectId)serviceRequest.get("client.id");
        Vector accountsList = (Vector)serviceRequest.get("accounts.list");
        String userId = (String)serviceRequest.get("user.id");
        String userPassword = (String)serviceRequest.get("password");

        ObjectId serverId = (ObjectId)params.get("server.id");
        ObjectId folderId = (ObjectId)params.get("folder.id");

        ProjectAclInfo pai = (ProjectAclInfo) params.get("project.acl.info");

        // For a folder that is not yet created, the check is add_folder on the intended parent,
        // the same right that createFolder requires.
        nlk.acl.CmapACLManager.checkAccessServerOnly(userId, userPassword,
            accountsList, "add_folder", folderId);

        return _privServer.getEffectivePermissionsForNewFolder(folderId,pai);
    }

    /**
     * return the Principal object from the xml by searching the DSS
     *
     * @return The Principal found
     */
    public Principal getPrincipal(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp {


        // Looks up the directory entry named by user.friendly.name, trying each known login in
        // turn until the directory accepts one.
        ObjectId clientId = (ObjectId) serviceRequest.get("client.id");
        Vector accountsList = (Vector) serviceRequest.get("accounts.list");
        String userId = (String) serviceRequest.get("user.id");
        String userPassword = (String) serviceRequest.get("password");

        ObjectId serverId = (ObjectId) params.get("server.id");
        String name = (String) params.get("user.friendly.name");

        // The user's own id and password form the first pair. Each element of accounts.list must
        // itself be a Vector holding an id at index 0 and a password at index 1. For example, two
        // entries in accounts.list give three pairs, tried in that order. accounts.list must not
        // be null, since its size is read.
        Vector loginVector = new Vector();
        loginVector.addElement(userId);
        loginVector.addElement(userPassword);

        Vector loginElements = new Vector(accountsList.size() + 1);
        loginElements.addElement(loginVector);
        loginElements.addAll( accountsList );

        Enumeration i = loginElements.elements();

        Principal p = null;
        String id = null;
        String pwd = null;
        AccessDeniedXcp adXcp = null;
        DirectoryXcp dxcp = null;
        PrincipalNotFoundXcp pnfXcp = null;
        while (i.hasMoreElements()) {

          Vector thisLoginVector = (Vector) i.nextElement();

          id = (String) thisLoginVector.elementAt(0);
          pwd = (String) thisLoginVector.elementAt(1);
          // An AccessDeniedXcp moves on to the next pair. A DirectoryXcp or PrincipalNotFoundXcp
          // ends the search at once with code 56, so later pairs are not tried. The first pair
          // that works returns its principal, and if every pair is refused, code 55 is thrown
          // after the loop.
          try
          {
            p = Authentication.getPrincipal(name, id, pwd);
            return p;
          }
          catch (AccessDeniedXcp xcp)
          {
            adXcp = xcp;
          }
          catch (DirectoryXcp xcp)
          {
            dxcp = xcp;
            throw new ResioXcp(56, xcp);
          }
          catch (PrincipalNotFoundXcp xcp)
          {
            pnfXcp = xcp;
            throw new ResioXcp(56, xcp);
          }
        }

        // No login was accepted
        throw new ResioXcp(55, new AccessDeniedXcp());
    }

    /**
     * search the DSS for principals that match the specified filter
     *
     * @return The matching principals
     */
    public java.util.Vector getPrincipals(ServiceRequest serviceRequest,
        Hashtable params)
        throws ResioXcp {


        // Searches the directory with search.filter, using the same ordered login pairs as
        // getPrincipal. The enumeration that comes back is copied into a Vector, so the result can
        // be returned as a Serializable reply.
        ObjectId clientId = (ObjectId) serviceRequest.get("client.id");
        Vector accountsList = (Vector) serviceRequest.get("accounts.list");
        String userId = (String) serviceRequest.get("user.id");
        String userPassword = (String) serviceRequest.get("password");

        SearchFilter filter = (SearchFilter) params.get("search.filter");
        ObjectId serverId = (ObjectId) params.get("server.id");

        Vector loginVector = new Vector();
        loginVector.addElement(userId);
        loginVector.addElement(userPassword);

        Vector loginElements = new Vector(accountsList.size() + 1);
        loginElements.addElement(loginVector);
        loginElements.addAll( accountsList );

        Enumeration i = loginElements.elements();

        Enumeration p = null;
        String id = null;
        String pwd = null;
        AccessDeniedXcp adXcp = null;
        DirectoryXcp dxcp = null;
        while (i.hasMoreElements()) {

          Vector thisLoginVector = (Vector) i.nextElement();

          id = (String) thisLoginVector.elementAt(0);
          pwd = (String) thisLoginVector.elementAt(1);
          // Here only a DirectoryXcp stops the loop, with code 56. An AccessDeniedXcp tries the
          // next pair, and when every pair is refused, code 55 is thrown after the loop.
          try
          {
            p = Authentication.getPrincipals( filter, id, pwd );
            Vector enumVector = new Vector();
            while( p.hasMoreElements() )
            {
              enumVector.addElement((Principal) p.nextElement());
            }
            return enumVector;
          }
          catch (AccessDeniedXcp xcp)
          {
            adXcp = xcp;
          }
          catch (DirectoryXcp xcp)
          {
            dxcp = xcp;
            throw new ResioXcp(56, xcp);
          }
        }

        // No login was accepted
        throw new ResioXcp(55, new AccessDeniedXcp());
    }
    /**
     * Maps a write token to its resource id through WriteManager's _writeInfos table and asks
     * ProjectManager whether that resource has a file. A token with no entry counts as having no
     * file. doneWritingResource calls this before the write is finished.
     */
    private boolean resourceFileExists( WriteToken mWriteToken )
    {
      WriteInfo mWriteInfo = (WriteInfo) WriteManager._writeInfos.get( mWriteToken );
      if ( mWriteInfo == null )
      {
        return false;
      }
      return ProjectManager.resourceFileExists( mWriteInfo.getResourceId() );
    }


    /**
     * Returns the value stored under operation.type, or operation.unknown when the key is absent.
     */
    public String getOperationType(Hashtable params)
    {
      String value = (String) params.get(OPERATION_TYPE_KEY);
      if (value == null)
      {
        value = OPERATION_TYPE_UNKNOWN;
      }
      return value;
    }
    /**
     * Shared server object and lock manager, both set by initService. The handlers reach storage,
     * messages and notifications through _privServer.
     */
    protected PrivServer _privServer;
    protected ResourceLockManager _resourceLockManager;
}
