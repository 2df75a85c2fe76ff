package nlk.resio;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ProjectACL;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.exception.resio.ResioXcp;
import nlk.util.CMapSettings;

/**
 * A Server that delegates to a local PrivServer, handing out clones of the
 * ResourceInfo objects it returns.
 */
public class LocalServer implements Server
{


    /**
     * This constructor creates a PrivServer object.
     *  
     * @param  aCmapSettings  CMapSettings of this server
     */
    public LocalServer(CMapSettings aCmapSettings) throws ResioXcp
    {
        // initialize our private PrivServer object
        _privServer = new PrivServer(aCmapSettings, "file:///", this);

        // kept for starting the ProjectManager
        _cmapSettings = aCmapSettings;

    } // LocalServer

    /**
     * This method is invoked during application shutdown.
     */
    public void shutdown()
    {
        if ( _privServer != null )
            _privServer.shutdown();

        return;
    } // shutdown
    
   
	
	/**
     * Returns the port that this server is running on.
     *  
     */
    public int getPort()
    {
    	if ( _privServer != null  )
    	{
			return _privServer.getPort();
    	}
    	else
    		return -1;
    			
	} // getPort
    
    /**
     * Starts the ProjectManager inside the server image.
     */
    public void startProjectManager() throws ResioXcp
    {
		ProjectManager.init( _cmapSettings );
		
	} // startProjectManager
	
    /**
     * Returns a unique ID for this server.
     *  
     * @return ObjectId that unique identifies this server
     */
    public ObjectId getServerId() throws ResioXcp
    {
		return _privServer.getServerId();
		
	} // getServerId
		
		
    /**
     * Returns the ResourceInfo representing the root of the resource space.
     *  
     * @param  aClientId  ObjectId that uniquely identifies the client
     * @param  aUserName  name of the user requesting the information 
     * @param  aPassword  password of the user requesting the information
     * @return ResourceInfo object representing the root of the resource space
     */
    public ResourceInfo getRootResourceInfo(ObjectId aClientId, String aUserName, String aPassword) throws ResioXcp
    {
		ResourceInfo lResourceInfo = _privServer.getRootResourceInfo();

		try {
		    lResourceInfo = (ResourceInfo)lResourceInfo.clone();
		} // try
		catch (CloneNotSupportedException cnse) {
		    cnse.printStackTrace();
		} // catch
		
		return lResourceInfo;
		
	} // getRootResourceInfo
	
	
	
    /**
     * Returns the ObjectId of the <code>ProjectFolder</code> representing the
     * root of the resource space.
     *  
     * @param  aClientId  ObjectId that uniquely identifies the client
     * @param  aUserName  name of the user requesting the information 
     * @param  aPassword  password of the user requesting the information
     * @return ObjectId of the <code>ProjectFolder</code> representing the root of the resource space
     */
    public ObjectId getRootFolderId(ObjectId aClientId, String aUserName, String aPassword) throws ResioXcp
	{
		return _privServer.getRootFolderId();
		
	} // getRootFolderId


    /**
     * Returns a Vector of ResourceInfo objects contained within the Project Folder
     * represented by the root of the resource space.
     * 
     * @param  aClientId  ObjectId that uniquely identifies the client
     * @param  aUserName  name of the user requesting the information
     * @param  aPassword  password of the user requesting the information
     * @return Vector of ResourceInfo objects
     */
    public Vector getRootFolderTOC(ObjectId aClientId, String aUserName, String aPassword) throws ResioXcp
    {
		Vector lRootFolderTOC = _privServer.getRootFolderTOC();

		Vector lNewRootFolderTOC = new Vector(lRootFolderTOC.size());

		for (Enumeration e = lRootFolderTOC.elements(); e.hasMoreElements(); ) {
		    try {
				lNewRootFolderTOC.addElement( ((ResourceInfo)e.nextElement()).clone() );	    
		    } // try
		    catch (CloneNotSupportedException cnse) {
				cnse.printStackTrace();
				return lRootFolderTOC;
		    } // catch
		} // for

		return lNewRootFolderTOC;
		
	} // getRootFolderTOC


    /**
     * Returns a Vector of ResourceInfo objects contained within the requested Project Folder
     * represented by the given ObjectId.
     * 
     * @param  aClientId  ObjectId that uniquely identifies the client
     * @param  aUserName  name of the user requesting the information
     * @param  aPassword  password of the user requesting the information
     * @param  anObjectId  ObjectId of the <code>ProjectFolder</code> from which the
     *                     ResourceInfo objects are to be returned
     * @return Vector of ResourceInfo objects
     */
    public Vector getFolderTOC(ObjectId aClientId, ObjectId anObjectId, String aUserName, String aPassword) throws ResioXcp
    {
		Vector lFolderTOC = _privServer.getFolderTOC(anObjectId);

		Vector lNewFolderTOC = new Vector( lFolderTOC.size() );

		for (Enumeration e = lFolderTOC.elements(); e.hasMoreElements(); ) {
		    try {
				lNewFolderTOC.addElement( ((ResourceInfo)e.nextElement()).clone() );	    
		    } // try
		    catch (CloneNotSupportedException cnse) {
				cnse.printStackTrace();
				return lFolderTOC;
		    } // catch
		} // for

		return lNewFolderTOC;
		
	} // getFolderTOC
	
	
    /**
     * Returns the ProjectACL of the project folder with the given project id.
     *  
     * @param  aClientId  ObjectId that uniquely identifies the client
     * @param  aProjectId  ID of the project whose ProjectACL is requested
     * @param  aUserName  name of the user requesting the ProjectACL
     * @param  aPassword  password of the user requesting the ProjectACL
     * @return ProjectACL of the requested project
     */
    public ProjectACL getProjectACL(ObjectId aClientId, ObjectId aProjectId,
                                    String aUserName, String aPassword) throws ResioXcp
	{
		return _privServer.getProjectACL(aProjectId);
		
	} // getProjectACL
	
	
    /**
     * Given a project id of a project folder with the given ProjectACL, this method
     * sets the ProjectACL for the project represented by the given project id.
     *  
     * @param  aClientId  ObjectId that uniquely identifies the client
     * @param  aProjectId  ID of the project whose ProjectACL is set
     * @param  aProjectACL ProjectACL to set into the project represented by the given
     *                     project id
     * @param  aUserName  name of the user setting the ProjectACL
     * @param  aPassword  password of the user setting the ProjectACL
     * @param  aUserList  Vector of user names of all users associated with the given
     *                    ProjectACL
     */
    public void setProjectACL(ObjectId aClientId, ObjectId aProjectId, ProjectACL aProjectACL,
                              String aUserName, String aPassword, Vector aUserList) throws ResioXcp

	{
		_privServer.setProjectACL(aProjectId, aProjectACL, aUserList);
		
	} // setProjectACL
	
	
    /**
     * This method copies the resource with the given resource id to the specified
     * destination folder id.
     *  
     * @param  aClientId  ObjectId that uniquely identifies the client
     * @param  aProjectId  ID of the project with live reference resource ID
     * @param  aResourceId ID of the resource that is to be copied
     * @param  aUserName  name of the user copying the resource
     * @param  aPassword  password of the user copying the resource
     * @param  aDestFolderId  ID of the destination folder to which to copy the resource
     * @param  aResourceInfo  ResourceInfo object
     * @param  aNewName   new name for the copied resource
     * @param  anErrMsg   error message string from possible failure
     * @return ResourceInfo of the copied resource
     */
    public ResourceInfo copyResource(ObjectId aClientId, ObjectId aProjectId, ObjectId aResourceId,
                                     String aUserName, String aPassword, ObjectId aDestFolderId,
                                     ResourceInfo aResourceInfo, String aNewName, String anErrMsg, boolean aReplaceFlag) throws ResioXcp
	{
		try {
		    aResourceInfo = (ResourceInfo)aResourceInfo.clone();
		} // try
		catch (CloneNotSupportedException cnse) {
		    cnse.printStackTrace();
		} // catch
	    
		ResourceInfo lResourceInfo =  _privServer.copyResource(aResourceId, aDestFolderId, aResourceInfo, null, aReplaceFlag);

		try {
		    lResourceInfo = (ResourceInfo)lResourceInfo.clone();
		} // try
		catch (CloneNotSupportedException cnse) {
		    cnse.printStackTrace();
		} // catch

		return lResourceInfo;
		
	} // copyResource
	
	
    /**
     * This method moves the resource with the given resource id to the specified
     * destination folder id.
     *  
     * @param  aClientId  ObjectId that uniquely identifies the client
     * @param  aProjectId  ID of the project with live reference resource ID
     * @param  aResourceId ID of the resource that is to be moved
     * @param  aUserName  name of the user moving the resource
     * @param  aPassword  password of the user moving the resource
     * @param  aDestFolderId  ID of the destination folder to which to move the resource
     * @param  aNewName   new name for the moved resource
     * @param  anErrMsg   error message string from possible failure
     * @return ResourceInfo of the moved resource
     */
    public ResourceInfo moveResource(ObjectId aClientId, ObjectId aProjectId, ObjectId aResourceId,
                                     String aUserName, String aPassword, ObjectId aDestFolderId,
                                     String aNewName, String anErrMsg, boolean aReplaceFlag) throws ResioXcp
	{
		ResourceInfo lResourceInfo = _privServer.moveResource(aResourceId, aDestFolderId, null, aReplaceFlag);		

		try {
		    lResourceInfo = (ResourceInfo)lResourceInfo.clone();
		} // try
		catch (CloneNotSupportedException cnse) {
		    cnse.printStackTrace();
		} // catch

		return lResourceInfo;
		
	} // moveResource
	
	
    /**
     * This method removes the resource with the given resource id from its parent
     * folder.
     *  
     * @param  aClientId  ObjectId that uniquely identifies the client
     * @param  aProjectId  ID of the project with live reference resource ID
     * @param  aResourceId ID of the resource that is to be removed
     * @param  aUserName  name of the user removing the resource
     * @param  aPassword  password of the user removing the resource
     */
    public void deleteResourceFromFolder(ObjectId aClientId, ObjectId aProjectId, ObjectId aResourceId,
                                         String aUserName, String aPassword) throws ResioXcp
	{
		_privServer.deleteResourceFromFolder(aProjectId, aResourceId);
		
	} // deleteResourceFromFolder

	
    /**
     * Returns the ResourceInfo representing the requested resource.
     *  
     * @param  aClientId  ObjectId that uniquely identifies the client
     * @param  aProjectId  ID of the project with live reference resource ID
     * @param  aResourceRef  ID of the resource for which the ResourceInfo object
     *                    is requested
     * @param  aUserName  name of the user requesting the information 
     * @param  aPassword  password of the user requesting the information
     * @return ResourceInfo of the requested resource ID
     */
    public ResourceInfo getResourceInfo(ObjectId aClientId, ObjectId aProjectId, ObjectId aResourceRef,
                                        String aUserName, String aPassword) throws ResioXcp
	{
		ResourceInfo lResourceInfo = _privServer.getResourceInfo(aProjectId, aResourceRef);

		try {
		    lResourceInfo = (ResourceInfo)lResourceInfo.clone();
		} // try
		catch (CloneNotSupportedException cnse) {
		    cnse.printStackTrace();
		} // catch

		return lResourceInfo;
		
	} // getResourceInfo
	
	
    /**
     * Sets the ResourceInfo of the requested resource.
     *  
     * @param  aClientId  ObjectId that uniquely identifies the client
     * @param  aProjectId  ID of the project with live reference resource ID
     * @param  aResourceRef  ID of the resource whose ResourceInfo object
     *                    is to be set
     * @param  aResourceInfo  ResourceInfo to set
     * @param  aUserName  name of the user setting the information 
     * @param  aPassword  password of the user setting the information
     */
    public void setResourceInfo(ObjectId aClientId, ObjectId aProjectId, ObjectId aResourceRef, ResourceInfo aResourceInfo,
                                String aUserName, String aPassword) throws ResioXcp
	{
		try {
		    aResourceInfo = (ResourceInfo)aResourceInfo.clone();
		} // try
		catch (CloneNotSupportedException cnse) {
		    cnse.printStackTrace();
		} // catch
	    
		_privServer.setResourceInfo(aProjectId, aResourceRef, aResourceInfo);
		
	} // setResourceInfo 


    /**
     * Returns the ancestry tree of ResourceInfo objects inclusive from the root 
     * project folder to the project folder containing the requested resource.  
     * The requested resource ID is included first in the vector.  The vector is 
     * grown from the requested resource back through its ancestors and grandparents 
     * up to the root of the resource space.
     *  
     * @param  aClientId  ObjectId that uniquely identifies the client
     * @param  aProjectId  ID of the project with live reference resource ID
     * @param  aResourceRef  ID of the resource
     * @param  aUserName  name of the user requesting the information 
     * @param  aPassword  password of the user requesting the information
     * @return Vector of ResourceInfo objects that denote the path of the requested 
     *         resource to the root of the resource space
     */
    public Vector getResourceInfoPathToResource(ObjectId aClientId, ObjectId aProjectId, ObjectId aResourceRef,
                                                String aUserName, String aPassword) throws ResioXcp
	{
		Vector lPathToResource = _privServer.getResourceInfoPathToResource(aProjectId, aResourceRef);

		Vector lNewPathToResource = new Vector( lPathToResource.size() );

		for (Enumeration e = lPathToResource.elements(); e.hasMoreElements(); ) {
		    try {
				lNewPathToResource.addElement( ((ResourceInfo)e.nextElement()).clone() );	    
		    } // try
		    catch (CloneNotSupportedException cnse) {
				cnse.printStackTrace();
				return lPathToResource;
		    } // catch
		} // for

		return lNewPathToResource;
		
	} // getResourceInfoPathToResource


    /**
     * Returns a ResourceReader for the requested resource.
     *  
     * @param  aClientId  ObjectId that uniquely identifies the client
     * @param  aProjectId  ID of the project with live reference resource ID
     * @param  aResourceRef  ID of the resource to be read
     * @param  aUserName  name of the user requesting the information
     * @param  aPassword  password of the user requesting the information
     * @param  aReaderType  String indicating the type of resource reader to be
     *                    returned
     * @return ResourceReader object
     */
    public ResourceReader getResourceReader(ObjectId aClientId, ObjectId aProjectId, ObjectId aResourceRef,  
                                            String aUserName, String aPassword, String aReaderType) throws ResioXcp
	{
		return _privServer.getResourceReader(aProjectId, aResourceRef, aReaderType);
		
	} // getResourceReader


    /**
     * Writes an array of bytes into the resource that is represented by the
     * resource ID on this server.
     * 
     * @param  aClientId  ObjectId that uniquely identifies the client
     * @param  aResourceRef  ID of the resource to write to
     * @param  aDatum  byte array to write into the indicated resource
     * @param  aNumBytesToWrite  number of bytes found in the given array to
     *                    be written into the resource
     * @param  aStartingIndex  offset into the array from which the given array
     *                    of bytes is to be written
     */
    public void writeResourceBytes(ObjectId aClientId, ObjectId aResourceRef, byte[] aDatum, int aNumBytesToWrite, int aStartingIndex) throws ResioXcp
    {
		_privServer.writeResourceBytes(aResourceRef, aDatum, aStartingIndex, aNumBytesToWrite);
		return;
		
    } // writeResourceBytes


    /**
     * Returns a byte array of the data found in the resource indicated by the
     * given ObjectId, no larger than the given maximum number of bytes.
     *  
     * @param  aClientId  ObjectId that uniquely identifies the client
     * @param  aResourceRef  ID of the resource to read from
     * @param  aMaxBytesToRemove  specifies the maximum number of bytes to be 
     *                    returned in the array
     * @return byte array of resource content
     */
    public byte[] readResourceBytes(ObjectId aClientId, ObjectId aResourceRef, int aMaxBytesToRemove) throws ResioXcp
    {
		return _privServer.readResourceBytes(aResourceRef, aMaxBytesToRemove);
		
	} // readResourceBytes
	
	
    /**
     * Returns a byte array of the data found in the resource indicated by the
     * given ObjectId.
     *  
     * @param  aClientId  ObjectId that uniquely identifies the client
     * @param  aResourceRef  ID of the resource to read from
     * @return byte array of resource content
     */
    public byte[] readResourceBytes(ObjectId aClientId, ObjectId aResourceRef) throws ResioXcp
    {
		return _privServer.readResourceBytes(aResourceRef);
		
	} // readResourceBytes


    /**
     * Notifies the local resource management system that the application has
     * no further need for the indicated resource.  It does not delete the resource.
     *  
     * @param  aClientId  ObjectId that uniquely identifies the client
     * @param  aResourceRef  ID of the resource that is to be released
     */
    public void releaseResourceToken(ObjectId aClientId, ObjectId aResourceRef) throws ResioXcp
    {
		_privServer.releaseResourceToken(aResourceRef);
		return;
		
	} // releaseResourceToken
	


    /**
     * Returns the length in bytes of the given resource.
     *  
     * @param  aClientId  ObjectId that uniquely identifies the client
     * @param  aResourceId  ID of the resource that the given client application wishes
     *                    to know the length of
     * @return long length in bytes of the given resource
     */
    public long getResourceLength(ObjectId aClientId, ObjectId aResourceId) throws ResioXcp
    {
		return _privServer.getResourceLength(aResourceId);
		
	} // getResourceLength


    /**
     * Returns the names of all services in the server.
     *  
     * @return Vector of Strings of service names
     */
    public Vector getNamesOfAllServices() throws ResioXcp
	{
		return _privServer.getNamesOfAllServices();
		
	} // getNamesOfAllServices
	
	

    /**
     * The PrivServer all calls are delegated to.
     */
    private PrivServer _privServer = null;

	private CMapSettings	_cmapSettings;
        
} // LocalServer
