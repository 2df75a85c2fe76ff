package nlk.resio;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.event.serviceRequest.ServiceRequestEvt;

/**
  Contains logical information for making service requests:
  application specific data, client id, user id, password, etc.
  Actually it is a Hashtable containing name/value pairs.
 */
public class ServiceRequest extends Hashtable 
{
    /**
     * These fields are written only by the constructor and the setters. The getters read the table
     * entries instead, and toString reads the fields.
     */
    private ObjectId _clientId;
    private Vector _accountsList;
    private String _userId;
    private String _password;
    private Object _serviceParam;

    /** 
     * The key under which the Developer Client Library version
     * used for this ServiceRequest is stored.
     */
    public static final String DEVELOPER_CLIENT_VERSION_KEY = "developer.client.version";
    public static final String DEVELOPER_CLIENT_VERSION = "2";
    
    /** 
     * The "client.info" key.
     */
    public static final String CLIENT_INFO_KEY = "client.info";

    /** 
     * The "logical.operation.info" key.
     */
    public static final String OPERATION_INFO_KEY="logical.operation.info";

    /**
     * Serialized forms stay compatible only while this value is unchanged.
     */
    private static final long serialVersionUID = 7262524069469251991L;
    
    /** 
     * Constructor.
     */
    public ServiceRequest() { }
    
    /**
       Constructor that sets all of the attributes
    */
    public ServiceRequest( final ObjectId clientId,
                           final Vector accountsList,
                           final String userId,
                           final String password,
                           final Serializable serviceParam
        )
    {
        // Nulls are checked here. The values go into the table through the setters; a null
        // accounts list or service parameter is left out of it.
        if ( clientId == null )
        {
            throw new NullPointerException("clientId");
        }
        if ( userId == null )
        {
            throw new NullPointerException("userId");
        }
        if ( password == null )
        {
            throw new NullPointerException("password");
        }
        setClientId(clientId);
        if ( accountsList != null )
        {
            setAccountsList(accountsList);
        }
        setUserId(userId);
        setPassword(password);
        if ( serviceParam != null )
        {
            setServiceParam(serviceParam);
        }
    }
    
    /**
       Set the client ID.
       @param clientId The ObjectId of the client.
    */
    public void setClientId(final ObjectId clientId)
    {
        // Hashtable cannot hold null values, so a null ID clears the field and removes any earlier
        // "client.id" entry.
        if ( clientId != null )
        {
            put("client.id", clientId);
        }
        else
        {
            remove("client.id");
        }
        _clientId = clientId;
    }
    
    /**
       Set the list of accounts to which to apply this request.
       @param accountsList A Vector of Strings; each item in the Vector is an account
       ID to which this request must be posted.
    */
    public void setAccountsList(final Vector accountsList)
    {
        // Hashtable cannot hold null values, so null is rejected with the parameter's name before
        // anything is stored.
        if (accountsList == null)
        {
            throw new NullPointerException("accountsList");
        }
        put ("accounts.list", accountsList);
        _accountsList = accountsList;
    }
    
    /**
       Set the user ID.
       @param userId The user ID.
    */
    public void setUserId(final String userId)
    {
        if (userId == null)
        {
            throw new NullPointerException("userId");
        }
        put("user.id", userId);
        _userId = userId;
    }
    
    /**
       Set the password.
       @param password The user's password.
    */
    public void setPassword(final String password)
    {
        if (password == null)
        {
            throw new NullPointerException("password");
        }
        put("password", password);
        _password = password;
    }
    
    /**
       Set the service parameters.
       @param serviceParam A Java Serializable object containing the parameters for call.
    */
    public void setServiceParam(final Serializable serviceParam)
    {
        if (serviceParam == null)
        {
            throw new NullPointerException("serviceParam");
        }
        put("service.param", serviceParam);	
        _serviceParam = serviceParam;	
    }

    /**
       Sets the Developer Client Version for this ServiceRequest.
       @param devClientVersion The Developer Client Version for this ServiceRequest.
       @return the version as a number
    */
    public int setDeveloperClientVersion(final String devClientVersion)
	throws NumberFormatException
	{
	    final int vers;
	    try
	    {
		// The version is parsed only to validate it. The original text is stored, and its number
		// is returned: "3" is stored as "3" and 3 is returned. Any parse failure, including null
		// input, becomes a NumberFormatException carrying the input.
		vers = new Integer(devClientVersion).intValue();
	    }
	    catch (Exception ex)
	    {
		ex.printStackTrace();
		throw new NumberFormatException(devClientVersion);
	    }
	    // This is the same key as DEVELOPER_CLIENT_VERSION_KEY. The value must stay a String
	    // because getDeveloperClientVersion casts it.
	    put ("developer.client.version", devClientVersion);
	    return vers;
	}

    /**
       Get the client ID.
       @return The ObjectId of the client.
    */
    public ObjectId getClientId()
    {
        return (ObjectId) get("client.id");
    }
    
    /**
       Get the list of accounts to which to apply this request.
       @return A Vector of Strings; each item in the Vector is an account
       ID to which this request must be posted.
    */
    public Vector getAccountsList()
    {
        return (Vector)get("accounts.list");
    }
    
    /**
       Get the user ID.
       @return The ID of the user.
    */
    public String getUserId()
    {
        return (String) get("user.id");
    }
    
    /**
       Get the password.
       @return The user's password.
    */
    public String getPassword()
    {
        return (String) get("password");
    }
    
    /**
       Get the service parameters.
       @return A Java Serializable object containing the parameters for call.
    */
    public Object getServiceParam()
    {
        return get("service.param");
    }
    
    /**
       Get the Developer Client Version for this ServiceRequest.
       @return The Developer Client Version for this ServiceRequest, or 0 if none is set.
     */    
    public int getDeveloperClientVersion()
	throws NumberFormatException
	{
	    // A non-String value put directly under this key makes this cast throw ClassCastException,
	    // which is not caught.
	    final String vers = (String) get("developer.client.version");
	    if (vers == null)
	    {
		return 0;
	    }
	    // Text that is not an integer raises NumberFormatException carrying that text. For
	    // example, "2" gives 2.
	    try
	    {
		return new Integer(vers).intValue();
	    }
	    catch (Exception ex)
	    {
		ex.printStackTrace();
		throw new NumberFormatException(vers);
	    }
	}
    
    /**
     * Sets the client version of this ServiceRequest to the
     * Developer Client Version supported by this library.
     */
    public String setDeveloperClientVersion()
    {
        // Stores this library's own version string under the version key and returns it.
        put("developer.client.version", DEVELOPER_CLIENT_VERSION);	
	return DEVELOPER_CLIENT_VERSION;
    }

    /**
     * Gets the Developer Client Version currently supported by the
     * library.
     */
    public String getStaticDeveloperClientVersion ()
	{
	    return DEVELOPER_CLIENT_VERSION;
	}

    public String toString()
	{
	    final StringBuffer buf = new StringBuffer();

        // A function name is added only for a Hashtable parameter with a "function.name" entry, or
        // for a ServiceRequestEvt. Other parameter types add nothing.
        Object _tempServiceParam = _serviceParam;
        if ( _tempServiceParam != null )
        {
            if (_tempServiceParam instanceof java.util.Hashtable)
            {
                final java.util.Hashtable serviceParam = (java.util.Hashtable) _tempServiceParam;
                final String functionName = (String)serviceParam.get("function.name");
                if ( functionName != null )
                {
                    buf.append("functionName="+"'"+functionName+"'"+"::");
                }
            }
            else
            {
                if (_tempServiceParam instanceof ServiceRequestEvt)
                {
                    final ServiceRequestEvt sre = (ServiceRequestEvt)_tempServiceParam;
                    final String functionName = sre.getServiceFunction();
                    if (functionName != null)
                    {
                        buf.append("functionName="+"'"+functionName+"'"+"::");
                    }
                }	
            }
        }

        // The password and accounts list are left out of the string.
        buf.append("_clientId="+"'"+_clientId+"'"+"::");
        buf.append("_userId="+"'"+_userId+"'");
        return buf.toString();
    }

}
