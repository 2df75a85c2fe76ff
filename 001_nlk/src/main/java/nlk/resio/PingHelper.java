package nlk.resio;

import edu.cyverix.io.CommHelper;
import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;

public class PingHelper
{
    public static Object sendPing( String	ipAddr,
                             	   int		portNumber,
                             	   int		storedAlgorithmInt,
                             	   int		connTimeout )
    {
            // check for errors
        if ( ipAddr == null )
        	throw new NullPointerException( "ipAddr" );
        		
        if ( portNumber < 0 )
        	throw new IllegalArgumentException( "portNumber < 0" );
        
        return sendPing( new HostConnectionInfo( ipAddr, portNumber, storedAlgorithmInt ),
        				connTimeout );
			
	} // sendPing
	
	
    public static Object sendPing( HostConnectionInfo	aHostConnectionInfo,
    								int					connTimeout )
    {
    	//
        // Check for errors.
        //
        if ( aHostConnectionInfo == null )
        	throw new NullPointerException( "hci" );
        
        Object 			lReturnObj = null;
        CommHelper 	lCommHelper = null;

        try {

            // Get a CommHelper to the host specified by the given HostConnectionInfo object.
            //
            lCommHelper = RequestSender.talkToService(aHostConnectionInfo, "PingService", connTimeout);
            
            if (lCommHelper != null) {
                lCommHelper.getSocket().setSoTimeout(connTimeout);

                // Send the request name.
                //
                String	lRequest = "PING_REQUEST";

                lCommHelper.sendLine(lRequest);

                // Read back some data to determine success inside the server.
                //
                String	lOkString = lCommHelper.receiveLine();

                if (lOkString != null) {
                    if ( lOkString.equalsIgnoreCase( "PING_OK" ) )
                    	lReturnObj = lOkString;
                } // if
            } // if
	    } // try
	    catch ( Throwable e ) {} // catch

     	finally
        {
            if (lCommHelper != null)
            	lCommHelper.closeConnection();
        } // finally
    
	    return lReturnObj;
	    
	} // sendPing
	
	
	// Note the argument order difference between this form and that of the non-String form
	//
    public static Object sendPingString( String	aServerName,
                                  String	ipAddr,
                                  int		portNumber,
                                  int		storedAlgorithmInt,
                                  String	anArgs,
                                  int		connTimeout )
    {
        // check for errors
        if ( ipAddr == null )
        	throw new NullPointerException( "ipAddr" );
        		
        if ( portNumber < 0 )
        	throw new IllegalArgumentException( "portNumber < 0" );
        
        if ( anArgs == null )
        	throw new NullPointerException( "args" );
        
        return sendPingString(aServerName,
        					   new HostConnectionInfo( ipAddr, portNumber, storedAlgorithmInt ),
        					  anArgs,
        				      connTimeout );
			
	} // sendPingString
	
    public static Object sendPingString( String			aServerName,
    	                           HostConnectionInfo	aHostConnectionInfo,
                                   String				anArgs,
                                   int					connTimeout )
    {
        //
        // check for errors
        //
        if ( aHostConnectionInfo == null )
        	throw new NullPointerException( "hci" );
        
        if ( anArgs == null )
        	throw new NullPointerException("args");

        Object 			lReturnObj = null;
        CommHelper	lCommHelper = null;
        
        try
        {
            //
            // Get a CommHelper to the host specified by the given HostConnectionInfo object.
            //
            lCommHelper = RequestSender.talkToService(aHostConnectionInfo, "PingService", connTimeout);
            
            if (lCommHelper != null) {
               	lCommHelper.getSocket().setSoTimeout(connTimeout);
    
				//
                // Send the request name with its arguments.
               	//
				String	lRequest = new String("PING_REQUEST:" + anArgs);
    	        lCommHelper.sendLine(lRequest);
	    		lReturnObj = lCommHelper.receiveObject();
            } // if
    	} // try
    	catch ( Throwable e ) {} // catch

    	finally { if (lCommHelper != null)  lCommHelper.closeConnection(); }
	    
	    return lReturnObj;
	    
	} // sendPingString
} // PingHelper
