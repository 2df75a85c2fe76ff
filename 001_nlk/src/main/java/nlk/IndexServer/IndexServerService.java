/*
 * Runs the index service: it answers requests against one ISIndex and hands bulk socket
 * connections to worker threads. requestToService is the entry point for requests. It answers
 * admin requests (version and GUI) directly, and routes a ServiceRequest by the type of its
 * parameter, either to handleServiceRequestEvt or to handleHashtable. handleHashtable dispatches
 * on "function.name" to private methods that query _isi. handleRequest passes raw sockets to a
 * ThreadedAddIndex thread, which shares the same index. initService must run first, because it
 * sets the static _isRoot and creates _isi, which every handler reads.
 */
package nlk.IndexServer;

import edu.cyverix.io.CommHelper;
import edu.cyverix.server.Service;

import java.io.Serializable;
import java.net.SocketException;
import java.security.InvalidParameterException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import nlk.IndexServer.index.ISIndex;
import nlk.IndexServer.search.ResourceQuery;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.exception.CMapServerXcp;
import nlk.exception.resio.ResioXcp;
import nlk.indexer.IndexStatistics;
import nlk.resio.CMapServerSettings;
import nlk.resio.ServiceRequest;
import nlk.serverManager.ServerListManager;

import us.ihmc.admintool.common.AdminServiceRequest;
import us.ihmc.admintool.util.AdminUtil;

/**
This is the main control class for the Index Server Service (ISS).
**/

public class IndexServerService extends Service
   {

   /**
    * Function-name strings matched against a request's "function.name" entry or an event's service
    * function.
    */
   public static final String SEND_INDEX = "sendIndex";
   public static final String SERVICE_NAME = "IndexServerService";
   public static final String INDEX_CONTAINS = "indexContains";
   public static final String INDEX_CONTAINS_LIST = "indexContainsList";
   public static final String QUERY = "query";
   public static final String NUM_SERVERS = "numServers";
   public static final String INDEX_STATS = "indexStats";
   public static final String SEND_SERVER_INFO = "sendServerInfo";
    /**
     * Jar handed to AdminUtil for both the getVersion and getGui admin functions.
     */
    public static final String SERVICE_GUI_JAR_FILE = "issgui.jar";
    
    /**
     * Static, so it is shared by all instances; each query() call appends a QueryStat for the
     * query.
     */
    private static Vector _queryList = new Vector();
    /**
     * Null until initRegistrationParameters runs; it becomes the ISIndex root and is passed to
     * ResourceQuery in query().
     */
    private static String _isRoot;

    /**
     * Created by initService and shared with every ThreadedAddIndex thread that handleRequest
     * spawns.
     */
    public ISIndex _isi;
    /**
     * Post-incremented per connection, so the first thread gets 0; ThreadedAddIndex uses the value
     * to name its temp jar, temp<count>.jar.
     */
    private int spawnCount;  // serial number for spawned index threads
    
    /**
 Dispatches a request whose service handle is a Hashtable to the function
 named in that Hashtable.
    **/
    public Serializable handleHashtable(ServiceRequest serviceRequest, Hashtable serviceHdl, boolean clientAuthorisedFlag )
    {
        String logPrefix = "ISS::handleHashtable: ";

        // Set up the parameters
        if (serviceRequest == null)  {
            throw new NullPointerException("serviceRequest");
        }
        // The service parameter must be non-null, even though the dispatch reads serviceHdl;
        // requestToService passes that same parameter object as serviceHdl.
        Object o = serviceRequest.getServiceParam();
        if (o == null) {
            NullPointerException npe = new NullPointerException(logPrefix + "Expected to find a serviceParam in the ServiceRequest object.");
            npe.printStackTrace();
            throw npe;
        }
        System.out.println(logPrefix + "For the key service.request, we found a class of type " + o.getClass().getName());

        Hashtable parameters = serviceHdl;
        String function = (String)parameters.get("function.name");
        if (function == null) {
            throw new NullPointerException("serviceFunction");
        }
        System.out.println(logPrefix + ": function == " + function);

        // Anything a handler throws is returned as the reply value instead of propagating; the
        // null checks above throw before reaching this block.
        try  {
            if (function.equals(INDEX_CONTAINS))  {
                return indexContains(serviceRequest, parameters);
            }
            else if (function.equals(NUM_SERVERS)) {
                return numServers(serviceRequest, parameters);
            }
            else if (function.equals(INDEX_CONTAINS_LIST)) {
                return indexContainsList(serviceRequest, parameters);
            }
            else if (function.equals(QUERY)) {
                return query(serviceRequest, parameters);
            }
            else if (function.equals(INDEX_STATS)) {
                return getStats(serviceRequest, parameters);
            }
            else{
                System.out.println(logPrefix + ": function '" + function +"' not recognized.");
                // An unknown function is answered with a ResioXcp that carries the service and
                // function name, returned rather than thrown.
                return new ResioXcp(49, this.getServiceName() + ":" + function);
                }
        }
        catch (Throwable t)
        {
            return (t);
        }
    }
    
    /**
  Handles a ServiceRequestEvt; known functions give back null, unknown ones
  a reply event carrying an exception.
     **/
     public Serializable handleServiceRequestEvt(ServiceRequestEvt serviceRequest, boolean clientAuthorisedFlag)
     {
         String logPrefix = "IndexServerService::requestService: ";
         Serializable answer = null;
         try  {
            // A null function throws NullPointerException here; the catch below returns it as the
            // answer.
            String function = serviceRequest.getServiceFunction();
            
            // INDEX_CONTAINS is accepted but does no work, so the answer stays null.
            if (function.equals(INDEX_CONTAINS))  {
                System.out.println(logPrefix + ": function '"+ function +"' was recognized, but not run.");
            }
            else {
                System.out.println(logPrefix + ": function '"+ function +"' not recognized.");
                ServiceRequestRepEvt ansSrre = new ServiceRequestRepEvt();
                // For unknown functions the error travels inside the reply event's _exception
                // field, not as the returned object itself.
                ansSrre._exception = new CMapServerXcp(1, this.getServiceName() + ":" + function);
                answer = ansSrre;
            }
         }
        catch (Throwable t)
        {
            answer = t;
        }
        return answer;
    }
    
    public IndexServerService() {
    }
    
    /**
    The service has received a request to handle a direct connection.  This
    can be thought of as direct (bulk data) transmission.  The socket is handed
    to a ThreadedAddIndex thread.
   */
   
   public void handleRequest(CommHelper commHelper, boolean clientAuthorisedFlag)
   {
        if (commHelper == null) {
            throw new NullPointerException("commHelper");
         }
         
        try{
            // The read timeout is 600000 ms (ten minutes). A SocketException while setting either
            // option is only logged, and the connection is still handed off.
            commHelper.getSocket().setTcpNoDelay(true);
            commHelper.getSocket().setSoTimeout(600000);
        }
        catch(SocketException e)
        {
            System.out.println("IndexServerService :: Exception while setting socket's " +
                                "TCP No Delay property.");
            e.printStackTrace();
        }
        
        // The thread runs on its own, so handleRequest returns at once and the worker owns the
        // socket from here on.
        new ThreadedAddIndex(commHelper.getSocket(), spawnCount++, _isi).start();
        return; 
    }
   
   
   public String getServiceName() {
        return SERVICE_NAME;
   }
   
    public Hashtable getAttributes()   {
        // Returning null means the shell's initServerInfo adds no attributes from this service.
        return null;
    }

    public String getServiceType() {
        return "indexer";
    }
    
    public void restartService()
   {
    
    }
    
    public boolean okToStopService() {
        return false;
    }
    
private Boolean indexContains(ServiceRequest serviceRequest, Hashtable parameters) throws ResioXcp {
    // Looks up the "server.id" parameter in the index and wraps the result as a Boolean reply.
    String id = (String) parameters.get("server.id");
    boolean found = _isi.contains(id);
    return new Boolean(found);
}

private Vector indexContainsList(ServiceRequest serviceRequest, Hashtable parameters) throws ResioXcp {
    return _isi.containsList();
}

private Vector query(ServiceRequest serviceRequest, Hashtable parameters) throws ResioXcp {
    String query = (String) parameters.get("query");
    Vector accountList = (Vector) parameters.get("accountlist");
    Vector serverList  = (Vector) parameters.get("serverlist");
    ResourceQuery rq;
    System.out.println("IndexServerService::Performing query ....");
    // the last flag tells whether the client sent its version
    String cv = (String) serviceRequest.get("developer.client.version");
    Date t = new Date();
    if(cv!=null)
    {
        rq = new ResourceQuery(_isi, query, null, null, _isRoot, null, accountList, serverList, true  );
    }
    else
    {
        rq = new ResourceQuery(_isi, query, null, null, _isRoot, null, accountList, serverList, false );
    }
    // run() is called directly, so the query finishes on this thread before its results are read.
    rq.run();
    // Elapsed wall time in milliseconds, stored with the result count and start time for this
    // query.
    double dt = (new Date().getTime() - t.getTime());
    _queryList.add(new QueryStat(query, dt, rq.results.size(),t));
    System.out.println("ISS::Query Done.");
    return rq.results;
}

private Integer numServers(ServiceRequest serviceRequest, Hashtable parameters) throws ResioXcp {
    int n = _isi.numServers();
    return new Integer(n);
}

private String getStats(ServiceRequest serviceRequest, Hashtable parameters) throws ResioXcp {
   // Sums each server's IndexStatistics from _serverDocCount into one "global" total. Servers with
   // no entry are skipped, and an empty index reports an empty total.
   IndexStatistics isTotal = new IndexStatistics("global");
   Iterator it = _isi.getServers();
   while (it.hasNext()){
       String serverId = (String)it.next();
        IndexStatistics stats = (IndexStatistics)_isi._serverDocCount.get(serverId);
   if (stats != null) {
        isTotal.add(stats);
   }
}

   return isTotal.report();
}

/**
Reads the index server root from the given settings file.
**/

public static void initRegistrationParameters(String registrationFile) throws Exception {
    // The index root must come from the indexserver.root key of the given settings file.
    _isRoot = (String)(new CMapServerSettings(registrationFile)).getRequired("indexserver.root");
}
    

/**
Called by the ServiceManager to start up this service.
**/

public boolean initService()
{
    System.out.println("*********************************" +
        "Running the IndexServerService" + "*********************************");
    
    try
    {
      // Any exception here is printed and startup goes on, so _isi below is built with whatever
      // _isRoot holds.
      ServerListManager.init(new CMapServerSettings("indexserverconfig.txt"));
      // The server list cache is restricted to "indexer" servers, the type this server registers
      // under.
      ServerListManager.getInstance().cacheList("indexer",1200000,600000);
      IndexServerService.initRegistrationParameters("indexserverconfig.txt");
    }
    catch(Exception e){e.printStackTrace();}
    
    _isi = new ISIndex(_isRoot); 
    return true;
}


/**
  The official callback function for Admin Service
  */
  public Serializable requestToService( Serializable request , boolean clientAuthorisedFlag ) {

       String logPrefix = "ISS::requestService: ";
      //  TODO:  There is NO authorization here!!!
      if (request instanceof AdminServiceRequest)  {
          AdminServiceRequest asr = (AdminServiceRequest) request;
          String function = asr.getServiceFunction();
          // getVersion is matched with endsWith, so any function name ending in it qualifies,
          // while getGui must match exactly.
          if (function.endsWith("getVersion")) {
              return AdminUtil.getVersion(this.SERVICE_GUI_JAR_FILE);
          }
          else if ( function.equals("getGui") ) {
              return AdminUtil.getGui( this.SERVICE_GUI_JAR_FILE, "nlk.IndexServer.IndexServerServiceGui");
          }
          else {
              System.out.println(logPrefix + " is an unknown adminservice function " );
              // Unknown admin functions get an InvalidParameterException as the reply value, not a
              // thrown exception.
              return new InvalidParameterException(logPrefix);
          }
      }
      else {
          // Every non-admin request is cast to ServiceRequest, so any other type throws
          // ClassCastException here.
          ServiceRequest serviceRequest = (ServiceRequest) request;
          Object o = serviceRequest.getServiceParam();
          if ( o instanceof ServiceRequestEvt)  {
              System.out.println(logPrefix + "calling handleServiceRequest");
              return handleServiceRequestEvt( (ServiceRequestEvt) o, clientAuthorisedFlag);
          }
          else if ( o instanceof Hashtable )  {
              System.out.println(logPrefix + "calling handleHashtable");
              return handleHashtable(serviceRequest, (Hashtable) o, clientAuthorisedFlag);
          }
          else  {
              System.out.println(logPrefix + "returning bad adminservice function or InvalidParameterException (" + o.getClass().getName() + ")");
              // Parameters of any other type are answered with an exception naming their class.
              return new InvalidParameterException(o.getClass().getName());
          }
      }
 }
}
