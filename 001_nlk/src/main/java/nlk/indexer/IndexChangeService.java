/*
 * Keeps a local full-text index in step with resource changes on this server and answers admin,
 * rule and query requests. Serialized requests enter through requestToService, which routes them
 * to handleServiceRequestEvt or handleHashtable; both then pick a handler by function name. Raw
 * socket connections go to handleRequest, which hands each one to its own query thread. A listener
 * registered in initService turns resource events into delete-and-rebuild jobs on a shared static
 * thread pool, and holds them in a pending list until indexerFinished sets the static finished
 * flag. On a remote server an IndexServerFeed pushes the index to an index server, and each
 * applied change marks the index as changed for that feed.
 */
package nlk.indexer;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.io.CommHelper;
import edu.cyverix.server.Service;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.SocketException;
import java.security.InvalidParameterException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import nlk.IndexServer.ISRHClient;
import nlk.IndexServer.IndexServerFeed;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.exception.CMapServerXcp;
import nlk.exception.resio.ResioXcp;
import nlk.resio.CMapServerListener;
import nlk.resio.PrivServer;
import nlk.resio.ResourceTable;
import nlk.resio.ServiceRequest;
import nlk.serverManager.ServerListManager;
import nlk.util.UserInfo;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Hits;

import us.ihmc.admintool.common.AdminServiceRequest;
import us.ihmc.admintool.util.AdminUtil;

public class IndexChangeService extends Service {

	public static final String SERVICE_GUI_JAR_FILE = "icsgui.jar";

	/**
	 * Minutes between sends to the index server. indexerFinished sets it from the
	 * sendtoindexserver.timeout setting and falls back to 10 when the setting is missing or is not
	 * an integer; handleShowStats only reports it.
	 */
	private int _timeout;
	/**
	 * Raw sendtoindexserver setting as read by indexerFinished; a null value or "true" in any
	 * letter case enables the feed.
	 */
	private String _send;
	/**
	 * Guards handleResetIndex so that a second reset request, arriving before indexerFinished
	 * clears this flag, does not stop the feed and reinitialize the index again.
	 */
	private boolean _resettingIndexInProgress = false;

	public IndexChangeService() {
		super();

		System.out.println("IndexChangeService Constructor");

		// Stored statically so getIndexChangeService and indexerFinished, which passes it to the
		// feed, reach this object; constructing another instance replaces it.
		_instance = this;

		// the threadpool for scanning, configure the thread pool
		Properties props = new Properties();
		// The index job pool runs between 2 and 5 worker threads. _pool is static, so every
		// instance shares the pool built by the most recent constructor.
		props.setProperty("maxThreads", "5");
		props.setProperty("minThreads", "2");
		props.setProperty("name", "IndexChange");
		_pool = new ThreadPoolImpl(props);
		
	}

	/**
	 * Set to true whenever the listener queues a resource job; reindexingComplete replays the
	 * pending jobs only when this is true.
	 */
	protected boolean _changedOnDisk = false;

	/**
	 * Obtained in initService. Jobs, rule handlers and listener methods all dereference it, so
	 * initService must run before any request or event arrives.
	 */
	protected PrivServer _privServer;
	
	/**
	 * Incremented once by each job that reaches the end of its update.
	 */
	private int _numChanges = 0;
	
	/**
	 * Copied from the private server in initService; it decides the rules file name and whether an
	 * index server feed is ever created.
	 */
	private boolean _isRemote;

	/**
	 * Feed that pushes the index to an index server. It stays null on a non-remote server or when
	 * sending is disabled, and each use here checks for null first.
	 */
	private IndexServerFeed _isf = null;
	private static IndexChangeService _instance = null;
	
	protected static ThreadPool _pool = null;

	/**
	 * Holds jobs queued while _reindexingFinished is false. Vector's methods are synchronized,
	 * which matters because events can arrive on other threads; reindexingComplete replays the
	 * jobs in arrival order.
	 */
	private Vector _pendingJobs = new Vector();
	
	/**
	 * Appended to by the background scan in handleVerifyIndex; numNotInIndex and notInIndex read
	 * it while the scan may still be adding entries.
	 */
	Vector _notInIndex = new Vector();
	
	//total resoruces to index
	private int _totalResources = 0;
	
	public static IndexChangeService getIndexChangeService() {
		return _instance;
	}

	/**
	 * Sequence number given to each ThreadedQuery. It is post-incremented, so the first thread
	 * gets 0.
	 */
	private int spawnCount = 0;

	/**
	 * Serves the request asynchronously on its own query thread.
	 * @param commHelper
	 * @param local
	 */
	public void handleRequest(CommHelper commHelper, boolean local) {

		System.out.println("IndexServerService::handleRequest local is " + local);

		// Fails before touching the socket; this throw sits outside any try, so it reaches the
		// caller.
		if(commHelper == null) {
			throw new NullPointerException("commHelper");
		}

		try {
			// Disables Nagle batching so small replies go out at once. The read timeout is
			// 3*40*1000 = 120000 ms, so a read that blocks for two minutes throws; if setting
			// either option fails, the error is only logged and the query still starts.
			commHelper.getSocket().setTcpNoDelay(true); 
			commHelper.getSocket().setSoTimeout(3*40*1000);
		} catch(SocketException e) {
			System.out.println("IndexServerService :: Exception while setting socket's TCP No Delay property.");
			e.printStackTrace();
		}

		// start thread asynchronously
		new ThreadedQuery(commHelper.getSocket(), spawnCount++).start();
	}   


	public Hashtable getAttributes() {
		//TODO: Do something intelligent later
		return null;
	}

	public String getServiceType() {
		return null;
	}

	/**
	 * handleHashtable matches these names exactly and case-sensitively against the function.name
	 * entry.
	 */
	public static final String SERVICE_NAME =      "IndexChangeService";
	public static final String ICS_RESET =         "resetIndex";
	public static final String ICS_VERIFY =         "verifyIndex";	
	public static final String ICS_DUMPTABLE =		"dumpTable";
	public static final String ICS_DUMPINDEX =		"dumpIndex";
	public static final String ICS_STATS =			"showStats";
	public static final String ICS_SEND =			"sendIndex";
	public static final String ICS_SHOWIS =			"showIS";
	public static final String ICS_RESETIS =		"resetIS";
	public static final String ICS_QUERY =			"query";

	/**
	 * Loaded from the rules file in initService and null until then.
	 */
	private RuleSet _ruleSet = null;
	
	public static final String NS_ADDRULE =         "addrule";
	public static final String NS_REMOVERULE =		"removerule";
	public static final String NS_SHOWRULES =		"showrules";
	public static final String NS_CLEARRULES =		"clearrules";
	public static final String NS_GETNOTIFICATIONS = "getnotifications";
	
	
	/**
	 * Picks a handler from the function.name entry. Casts of table values, such as isdate to Date
	 * or rule to Rule, throw ClassCastException on the wrong type, and that exception is then
	 * returned like any other Throwable from a handler. Callers must therefore check the type of
	 * the returned object rather than rely on an exception being thrown.
	 */
	public Serializable handleHashtable(Hashtable parms, boolean local) {
		String prefix = "IndexChangeService::handleHashtable: ";

		String function = (String) parms.get("function.name");

		// A missing function name is thrown rather than returned, because this check sits outside
		// the try.
		if (function == null) {
			throw new NullPointerException("serviceFunction");
		}

        System.out.println(prefix + ": function == " + function);
		//  Perform service

		try {
			if (function.equals(ICS_RESET)) {
				return handleResetIndex();
			}
			else if (function.equals(ICS_VERIFY)) {
				return handleVerifyIndex();
			}
			else if (function.equals(ICS_DUMPTABLE)) {
				return handleDumpTable();
			}
			else if (function.equals(ICS_DUMPINDEX)) {
				return handleDumpIndex();
			}
			else if (function.equals(ICS_STATS)) {
				return handleShowStats();
			}
			else if (function.equals(ICS_SEND)) {
				// The isdate entry may be absent; handleSendIndex then skips the date comparison.
				return handleSendIndex((Date)parms.get("isdate"));
			}
			else if (function.equals(ICS_SHOWIS)) {
				return handleShowIS();
			}
			else if (function.equals(ICS_RESETIS)) {
				return handleResetIS();		
			}
			else if (function.equals(ICS_QUERY)) {
				return query(parms);		
			}
			else if (function.equals(NS_ADDRULE)) {
				return handleAddRule((Rule)parms.get("rule"));		
			}
			else if (function.equals(NS_REMOVERULE)) {
				return handleRemoveRule((Rule)parms.get("rule"));		
			}
			else if (function.equals(NS_GETNOTIFICATIONS)) {
				return handleGetNotifications((UserInfo)parms.get("userinfo"));		
			}
			else if (function.equals(NS_SHOWRULES)) {
				return handleShowRules();		
			}
			else if (function.equals(NS_CLEARRULES)) {
				return handleClearRules();		
			}
		} 
		catch (Throwable e) {
			// The error becomes the reply value, so a remote caller receives it as an object.
			return e;
		}
		System.out.println("In IndexChangeService:: " + prefix + ": function '" + function +
				"' not recognized.");
		// For example, function "foo" gives ResioXcp(49, "IndexChangeService:foo").
		return new ResioXcp(49, getServiceName() + ":" + function);
	}

	/**
	 * Reads the query, accountlist and serverlist entries and returns a new empty Vector whatever
	 * they hold.
	 */
	private Vector query(Hashtable params) throws ResioXcp {
		String query = (String)params.get("query");
		Vector al = (Vector)params.get("accountlist");
		Vector sl = (Vector)params.get("serverlist");
		System.out.println("IndexServerService::Performing query ....");

		return new Vector();
	}

	private Boolean handleClearRules() {
		return new Boolean(true);
	}
	
	private Boolean handleShowRules() {
		return new Boolean(true);
	}
	

	/**
	 * Handles only IndexServiceReqEvt, comparing function names without regard to case.
	 * QueryLocalIndexServerReq answers with at most 200 hits from doQuery.
	 * QueryLocalIndexServerReq2 answers with at most 2000 XML hits in a bounded reply. Any other
	 * function yields a reply that carries a GenericXcp. Other event types get a reply carrying
	 * CMapServerXcp code 1, and a Throwable is returned rather than thrown.
	 */
	public Serializable handleServiceRequestEvt(ServiceRequestEvt evt, boolean local) {
		String prefix = "IndexChangeService::requestService: ";

		try {
			String serviceFunction = evt.getServiceFunction();
			//remote index query functions
			if(evt instanceof IndexServiceReqEvt) {
				IndexServiceReqEvt requestEvt = (IndexServiceReqEvt)evt;
				String function = requestEvt.getServiceFunction();
				IndexServiceReqRepEvt reply = new IndexServiceReqRepEvt(function);
				if(function.equalsIgnoreCase("QueryLocalIndexServerReq")) {			
					String query = requestEvt.getQueryStr();
					System.out.println("REQUEST SERVICE::QueryLocalIndexServerReq:: " + query);
					// doQuery returns null when the search fails, so _hits can be null in the
					// reply.
					Vector hits = doQuery(query, (Vector)requestEvt.get("accountlist"));
					reply._hits = hits;
					return reply;
				} else if(function.equalsIgnoreCase("QueryLocalIndexServerReq2")) {
					String query = requestEvt.getQueryStr();
					System.out.println("REQUEST SERVICE::QueryLocalIndexServerReq2:: " + query);
					// The reply is replaced by the bounded subtype for this function only.
					reply = new IndexServiceBoundedReqRepEvt(function);
					Vector hits = doQueryXML(query, (Vector)requestEvt.get("accountlist"));
					reply._hits = hits;
					return reply;
				} else {
					reply._exception = new GenericXcp("Function Not Found");
					return reply;
				}
			}

			System.out.println(prefix + ": function '" + serviceFunction +"' not recognized.");
			IndexServiceReqRepEvt reply = new IndexServiceReqRepEvt();
			reply._exception = new CMapServerXcp(1, getServiceName() + ":" + serviceFunction);
			return reply;
		} 
		catch (Throwable e) {
			return e;
		}
	}

	public RuleSet getRuleSet() {
		return _ruleSet;
	}
	
	/**
	 * Returns null when no rule set has been loaded.
	 */
	public Vector handleGetNotifications(UserInfo ui) {			
		if (_ruleSet != null)
			return _ruleSet.getNotifications(ui);
		return null;
	}
	
	/**
	 * Adds the rule only when its server id equals this server's id, and otherwise returns false
	 * without changing anything. It uses _privServer and _ruleSet, so initService must have run
	 * first.
	 */
	public Boolean handleAddRule(Rule rule) {
		ObjectId sid = _privServer.getServerId();		
		if (rule.getServerId().equals(sid)) {
			_ruleSet.addRule(rule);
			return new Boolean(true);
		}
		return new Boolean(false);
	}

	/**
	 * Removes the rule only under the same server id check as handleAddRule.
	 */
	public Boolean handleRemoveRule(Rule rule) {
		ObjectId sid = _privServer.getServerId();		
		if (rule.getServerId().equals(sid)) {
			_ruleSet.removeRule(rule);	
			return new Boolean(true);
		}
		return new Boolean(false);
	}

	public String handleShowIS() {

		if (_isf != null) {
			if (_isf.getISClient() != null)
				System.out.println("Index Server name is " 
						+ _isf.getISClient()._isHost);
			else
				System.out.println("Index Server Client is null");
		}
		else
			System.out.println("The ISF is null");

		return "handleShowIS:done";							
	}

	/**
	 * Asks CMIndex again for the index server for this host and gives the new client to the
	 * existing feed; without a feed it only returns the done string.
	 */
	public String handleResetIS() {
		if (_isf != null) {
			_isf.setISClient(CMIndex.getISForServer());

			System.out.println("New Index Server name is " 
					+ _isf.getISClient()._isHost);
		}
		return "handleResetIS:done";
	}

	/**
	 * Flags the feed so that it sends the index, and records the current time through
	 * CMIndex.writeTime even when no feed exists.
	 */
	public void setIndexChanged() {
		if (_isf != null) {
			_isf.setIndexChanged(true);
		}
		CMIndex.writeTime(new Date());
	}
	
	/**
	 * Resends only when the remote copy is older than the local index. For example, a remote date
	 * of 10:00 against a last update at 11:00 is "before", so setIndexChanged runs; a remote date
	 * of 12:00 leaves the feed alone.
	 */
	public String handleSendIndex(Date sentdate) {

		//only reset if the date on the server is before 
		//the date on the remote server

		//if _isf is null adn we have just changed the settings
		//for examp.e, so just return
		if (_isf == null)
			return "handleSendIndex:done";

		if (sentdate != null) {
			// A remote date equal to or later than CMIndex._lastUpdate takes the else branch,
			// which does nothing but log.
			if (sentdate.before(CMIndex._lastUpdate)) {
				System.out.println("The date on the server is before the last update of the index, so send it again");
				setIndexChanged();
			}
			else {
				System.out.println("The date on the server is after the last update of the index, so no problems");
			}
		}

		return "handleSendIndex:done";
	}

	/**
	 * The first call stops the feed and reinitializes the index. The guard flag stays set until
	 * indexerFinished clears it, so repeat calls in between only return. The result is 1 in every
	 * case.
	 */
	public Integer handleResetIndex() {

		if (!_resettingIndexInProgress) {
			_resettingIndexInProgress = true;
			if (_isf != null) _isf.stopISF();
			// Reinitializes with the argument true, unlike the init(false) calls made from the
			// listener.
			CMIndex.init(true);
		}

		return new Integer(1);
	}

	public String handleDumpIndex() {

		System.out.println(
		"IndexChangeService::handleDumpIndex: Current state of index is :");
		//Dump information about index table/index here
		CMIndex.dumpIndex();
		return "Done.";
	}

	public String handleDumpTable() {
		System.out.println(
		"IndexChangeService::handleDumpTable: Current state of index usage is :");
		//Dump information about index table/index here
		CMIndex._indexInfo.dump();
		return "Done";
	}

	/**
	 * Returns "Started" at once, while the scan for unindexed resources runs on its own thread;
	 * read the results through numNotInIndex and notInIndex. With zero local resources, no thread
	 * starts.
	 */
	public String handleVerifyIndex() {
		System.out.println(
		"IndexChangeService::handleVerifyIndex: Verifing Index :");
		
		//get a list of all resources
		final Vector localResources = CMIndex.getLocalResources(null);
		// Set from the list size before the scan thread starts, so the total is available straight
		// away.
		_totalResources = localResources.size();
		
		if (_totalResources > 0) {
			//collect the resources missing from the index in the background
			Thread t = new Thread("IndexChangeService-Progress") {
				public void run() {
					int count = 0;
					for (ResourceInfo resourceInfo: (Vector<ResourceInfo>) localResources) {
						// A resource counts as missing when the index table has no entry for its
						// resource id string.
						if (!CMIndex._indexInfo.alreadyIndexed(resourceInfo.getResourceId().toString())) {
							_notInIndex.add(resourceInfo);
						}
					}
				}
			};
			t.start();
		}

		return "Started";
	}
	
	/**
	 * Counts the missing resources found so far; the number can still grow while a scan runs.
	 */
	public int numNotInIndex() {
		return _notInIndex.size();
	}
	
	public Enumeration notInIndex() {
		return _notInIndex.elements();
	}
	
	/**
	 * Prints the feed settings and pool statistics, guarding each feed lookup against a null feed
	 * or client. It then reports on the index file, and a corrupt index produces an error string
	 * instead of an exception.
	 */
	public String handleShowStats() {

		System.out.println("IndexChangeService::ShowStats: ");
		System.out.println("Send to indexserver is " + _send);
		System.out.println("Timeout to send is " + _timeout + " Minutes");
		System.out.println("Indexserver is " + (_isf == null || _isf.getISClient() == null ? "none" : _isf.getISClient()._isHost));
		System.out.println("Last update was " + (_isf == null ? null : _isf.getLastUpdateTime()));

		//give the number of objects in the thread pool etc.
		_pool.getStats();

		//get information about the index

		String out = "";

		// Statistics are gathered from the index at CMIndex._indexFileName.
		IndexStatistics ind = new IndexStatistics(CMIndex._indexFileName);
		try {
			ind.gatherStatistics();
			out = ind.report();
		} catch (IndexCorruptEvt e) {
			
			
			e.printStackTrace();
			
			out = "Error:: The index at " + e.getIndexPath() + " is corrupted";
		
		}

		System.out.println(out);
		return out;
	}

	/**
	 * Sends the query to the remote index server and keeps only ResourceSearchResult entries. A
	 * missing client, a failed connection or an exception leaves queryResults as the initial empty
	 * Vector, so the result is empty. The filtering loop is outside the try, so an element that is
	 * not a SearchResult throws ClassCastException out of this method.
	 */
	public Vector queryIndexServer(String query) {

		ISRHClient isc = null;
		Vector hitsVec = new Vector();
		Vector queryResults = new Vector();
		System.out.println("***********Search Index Server********");
		try { 
			isc = CMIndex.getISClient();
			if (isc != null) {
				//initialize the connection 
				isc.init();	
				if (isc.connected()) {
					System.out.println("******** going to query ***********");                     
					queryResults = isc.query(query);                
					System.out.println("******** finish query, hits number is :" + queryResults.size() + "***********");
				} else {
					System.out.println("a connection error");
				}
			}
			else {
				System.out.println("a connection error -- isc is null");
			}
		}
		catch (Exception e) {
			System.out.println("An exception while creating the index server client " + e);
		}

		// Covers a client whose query returns null rather than a Vector.
		if (queryResults == null){
			System.out.println("******** queryResults is null, returning ***********");
			return new Vector();
		}

		//keep only the resource results
		for (int i=0; i<queryResults.size(); i++) {
			SearchResult r = (SearchResult) queryResults.get(i);
			if (r instanceof ResourceSearchResult) {
				hitsVec.add(r);
			}
		}

		System.out.println("************ IndexService::queryIndexServer finished ****************");
		return hitsVec;
	}

	public String getServiceName() {
		return SERVICE_NAME;
	}

	public void restartService() {
	}


	/**
	 * Opens the static CMQuery, runs a wildcard search on the local index, and converts at most
	 * 200 hits filtered by the account list. Any exception is logged and null is returned. close
	 * is always attempted, and a RuntimeException from it is swallowed so it cannot replace the
	 * result.
	 */
	private Vector doQuery(String queryStr, Vector accountList) {
		Vector hits = null;
		try {
			CMQuery.init();
			Hits searchHits = CMQuery.submitWildcardLocal(queryStr);
			hits = CMQuery.hitsToVector(searchHits, queryStr, 200, accountList);
		}
		catch (Exception e) {
			System.out.println("caught a " + e.getClass() + "\n with message: " + e.getMessage());
			e.printStackTrace();
		}
		finally {
			try {
				CMQuery.close();
			}
			catch (RuntimeException e) {
			}
		}
		return hits;
	}	
	
	/**
	 * Works like doQuery but converts hits to XML and caps them at 2000.
	 */
	private Vector doQueryXML(String queryStr, Vector accountList) {
		
		Vector hits = null;
		try {
			CMQuery.init();
			Hits searchHits = CMQuery.submitWildcardLocal(queryStr);
			hits = CMQuery.hitsToXMLVector(searchHits, queryStr, 2000, accountList);
		}
		catch (Exception e) {
			System.out.println("caught a " + e.getClass() + "\n with message: " + e.getMessage());
			e.printStackTrace();
		}
		finally {
			try {
				CMQuery.close();
			}
			catch (RuntimeException e) {
			}
		}
		return hits;
	}
		
	/** Set up the listeners, the rule set and the server list manager.
	 *
	 */
	public boolean initService() {
      _privServer = PrivServer.getPrivServer();
      IndexChangedListener listener = new IndexChangedListener();
	  _privServer.addListener(listener);
	  
      _isRemote=_privServer.isRemote();
      
      if(!_isRemote) {
		  IndexerMod.getIndexerMod().addListener(listener);    	  
      	  _rulefile = PrivServer.getWorkingDirectory() + File.separator + "rules.ser";
    	  _ruleSet = new RuleSet(_rulefile);  
      }
      else {
    	  _rulefile = PrivServer.getWorkingDirectory() + File.separator + PrivServer.getPrivServer().getServerIdStr() + "rules.ser";
    	  _ruleSet = new RuleSet(_rulefile);      
      }
            
		//set up the serverlistmanager
            try {

                    ServerListManager slm = ServerListManager.getInstance();
                    // The two periods passed here are 20*60*1000 = 1200000 ms and 10*60*1000 =
                    // 600000 ms.
                    slm.cacheList("indexer", 20*60*1000L, 10*60*1000L);
                    slm.addServerListener("indexer", FindIndexServers.getInstance(), SERVER_LOCATION_PERIOD, SERVER_STATUS_PERIOD);
                    
            } catch (Exception e) {
                    e.printStackTrace();
            }
            
      return true;
	}

	/**
	 * Returns false in every case.
	 */
	public boolean okToStopService() {
	  return false;
	}

	/**
	 * Each resource change event builds a job. Once reindexing has finished the job goes straight
	 * to the pool; before that it waits in _pendingJobs. Either way _changedOnDisk is set.
	 */
	private class IndexChangedListener implements CMapServerListener {
		public void handleCondition(ObjectId sid, String message, RuleJustification rj) {
			//accept notifications if enabled
			if (_notificationsEnabled) {
				if (_ruleSet.applyRules(sid, message, rj)) {
					_ruleSet.writeRules();
				}
			}
		}
		
		/**
		 * Acts only on a remote server, and reindexes a folder only when its public read access
		 * flips. For example, going from everyone-can-read true to false re-queues every resource
		 * in the folder; true to true or false to false returns without doing anything.
		 */
		public void projectAclModified(ObjectId projectId, ObjectId folderId) {
			//only for a remote server
			if(_privServer.isRemote()) {
				CMIndex.masterAcl.hasReadData(folderId);
				
				boolean oldEveryoneCanRead = CMIndex.masterAcl.everyoneCanRead(folderId);
				//first get the aclEntry from the server, update it, and then 
				CMIndex.masterAcl.update(folderId);
				boolean newEveryoneCanRead = CMIndex.masterAcl.everyoneCanRead(folderId);
			
				//if they were the same as before, everyone could read or not, nothing has changed:
				//so dont do anything.
				if(oldEveryoneCanRead && newEveryoneCanRead) {
					return;
				}
				if(!oldEveryoneCanRead && !newEveryoneCanRead) {
					return;
				}
				
				//public access changed, so reindex the folder contents
				try {
					Enumeration resources = _privServer.getFolderTOC(folderId).elements();
					while(resources.hasMoreElements()) {
						ResourceInfo resourceInfo = (ResourceInfo)resources.nextElement();
						ObjectId resourceId = resourceInfo.getResourceId();
						
						// Each resource's old entry is reset and deleted before it is recorded as
						// indexed and queued for a DocumentBuilder, so it is rebuilt after the
						// access update.
						CMIndex._indexInfo.resetIdInFolder(folderId.toString(), resourceId.toString());
						CMIndex.delete(projectId, folderId, resourceId, false);
						
						CMIndex._indexInfo.addIndexed(resourceId.toString(), resourceInfo.getResourceName());
						System.out.println("Adding job " + resourceInfo.getResourceName());
						_pool.addJob(new DocumentBuilder(resourceId.toString()));
					}
				}
				catch(ResioXcp e) {
					e.printStackTrace();
				}
				
			}		
			
			
		}

		public void resourceRead(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable attributes) {
		}

		public void resourceAdded(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable attributes) {
			System.out.println(
			"IndexChangeService::IndexChangedListener::resourceAdded *************** ");

			// An add goes through the delete-then-add job, with the same folder as old and new, so
			// any stale copy of the resource is removed first.
			ResDelAndAdd add = new ResDelAndAdd(serverId, folderId, folderId, resourceId, null);
			if (_reindexingFinished) 
				_pool.addJob(add);
			else 
				_pendingJobs.add(add);
			_changedOnDisk = true;
		}

		public void resourceMoved(ObjectId serverId, ObjectId oldFolderId, ObjectId newFolderId, ObjectId resourceId, Hashtable attributes) {
			System.out.println(
			"IndexChangeService::IndexChangedListener::resourceMoved");

			// The old folder is used for the delete and the new folder for looking up the resource
			// again.
			ResDelAndAdd add = new ResDelAndAdd(serverId, oldFolderId, newFolderId, resourceId, null);
			if (_reindexingFinished) 
				_pool.addJob(add);
			else 
				_pendingJobs.add(add);
			_changedOnDisk = true;
		}

	    
		public void resourceDeleted(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable attributes) {
		  resourceDeleted(serverId,folderId,resourceId,false, attributes);
		}
	    
	    /**
	     * Looks up the indexed document by a rid query, reading its title and parents before
	     * queueing the delete. An IOException while reading the hit is logged and the default
	     * values remain. The isFolder flag is passed on, so deleting a folder also removes its
	     * children.
	     */
	    public void resourceDeleted(ObjectId serverId, ObjectId folderId, ObjectId resourceId, boolean isFolder, Hashtable attributes) {
			System.out.println("IndexChangeService::IndexChangedListener::resourceDeleted:");
			String projectId = "<resource deleted>";
			String title = "";
			//get the title of the resource
			CMQuery.init();
			String query = "rid:" + resourceId.toString();
			Hits hits = CMQuery.getLocalHits(query);
	        if (hits != null && hits.length() > 0) { 
	        	try {
					Document doc = hits.doc(0);
					title = doc.get("title");
					projectId = doc.get("parents");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	        
	        CMQuery.close();
	        
			ResDel del = new ResDel(serverId, folderId, resourceId, isFolder, null);
			if (_reindexingFinished) 
				_pool.addJob(del);
			else 
				_pendingJobs.add(del);
			_changedOnDisk = true;
		}

		public void resourceModified(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable attributes) {
			System.out.println("IndexChangeService::IndexChangedListener::resourceInfoModified:");
			ResDelAndAdd add = new ResDelAndAdd(serverId, folderId, folderId, resourceId, null);
			if (_reindexingFinished) 
				_pool.addJob(add);
			else 
				_pendingJobs.add(add);
			_changedOnDisk = true;
		}

		public void resourceReplaced(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable attributes) {
			System.out.println("IndexChangeService::IndexChangedListener::resourceReplaced:");
			ResDelAndAdd add = new ResDelAndAdd(serverId, folderId, folderId, resourceId, null);
			if (_reindexingFinished) 
				_pool.addJob(add);
			else 
				_pendingJobs.add(add);
			_changedOnDisk = true;
		}

		
		public void resourceInfoChanged(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable attributes) {
			System.out.println("IndexChangeService::IndexChangedListener::resourceInfoChanged:");
			ResDelAndAdd add = new ResDelAndAdd(serverId, folderId, folderId, resourceId, null);
			if (_reindexingFinished) 
				_pool.addJob(add);
			else 
				_pendingJobs.add(add);
			_changedOnDisk = true;
		}

		/**
		 * Reinitializes the index with false. Pending jobs are replayed into the pool only when no
		 * reset is in effect and a change was queued; during a reset they are ignored.
		 */
		public void reindexingComplete(ResourceTable cache) {
			System.out.println("++++++++++++++++++++++++++++++++++++++++++++++Reindexing is now complete++++++++++++++++++++++++++++++++++++++");
			System.out.println("++++++++++++++++++++++++++++++++++++++++++++++" + new Date().toString() + " \n");
			CMIndex.init(false);

			//on a reset, ignore the filesystem changes that have occured during this reindexing
			if (!CMIndex.reset && _changedOnDisk) {
				System.out.println("Working on OS file changes");
				Enumeration pendingJobs = _pendingJobs.elements();
				while (pendingJobs.hasMoreElements()) {
					_pool.addJob((Runnable)pendingJobs.nextElement());
				}
			}
			else
				System.out.println("Resetting index, so ignoring file changes");
			
		}

		/**
		 * Clears queued CMIndex jobs before reinitializing, so no job runs against the old root.
		 * On a remote server the host name is the server id with ':' replaced by '_'; for example
		 * "host:1234" becomes "host_1234". If no feed exists and sending is enabled, a feed is
		 * created; otherwise the existing feed is pointed at the new name, directory and id.
		 */
		public void rootDirectoryChanged() {
			System.out.println("++++++++++++++++++++++++++++++++++++++++++++++Root Directory Changed ++++++++++++++++++++++++++++++++++++++");
			System.out.println("++++++++++++++++++++++++++++++++++++++++++++++" + new Date().toString() + " \n");
			
			//make certain that none are currently being indexed
			if (CMIndex._pool != null) 
				CMIndex._pool.clearJobs();
			
			CMIndex.init(false);
			
			//setting the indexserver:null values
			if (_isRemote) {
				
				ObjectId sid = _privServer.getServerId();
				String sts = sid.toString();
				String hostName = sts.replace(':', '_');
				System.out.println("Hostname is " + hostName);
				System.out.println("Index directory is " + CMIndex.getIndexFileName());
				System.out.println("Setting server id to " + _privServer.getServerId().toString());
				
				if (_isf == null) {
					String sendstr = _privServer.getSetting("sendtoindexserver");
					// An unset value or "true" in any letter case enables the feed; "yes" or
					// "false" disables it.
					if (sendstr == null || (sendstr != null && sendstr.toLowerCase().equals("true"))) {
						String timeoutstr = _privServer.getSetting("sendtoindexserver.timeout");
						// The default is 10, and a value such as "abc" also falls back to 10.
						int timeout = 10;    
						try {
							if (timeoutstr != null) {
								timeout = Integer.parseInt(timeoutstr);
							}
							else {
								timeout = 10;
							}
						}
						catch (NumberFormatException e) {
							timeout = 10;
						}	
												
						_isf = new IndexServerFeed(hostName, CMIndex.getIndexFileName(), _privServer.getServerId().toString(), CMIndex.getISForServer(), timeout);
						// The index is marked changed before the feed starts, so the flag is
						// already set when the feed begins running.
						setIndexChanged();
						_isf.start();
					}				
				}
				else {
					_isf.setISFName(hostName);   
					_isf.setDir(CMIndex.getIndexFileName());
					_isf.setISFId(_privServer.getServerId().toString());
					setIndexChanged();				
				}
			}			
		}
		public void clientCollaborationChanged(boolean started, ObjectId clientId, Hashtable attributes) {}
		
		public void clientCollaborationChatSent(ObjectId sender, Hashtable attributes) {}		
		
	}

	/**
	 * Routes admin requests, wrapped service requests and bare tables. A ServiceRequest is
	 * unwrapped to its parameter, which must be a ServiceRequestEvt or a Hashtable, otherwise null
	 * is returned. Other types get an InvalidParameterException naming their class. A null object
	 * fails at getClass, and that exception, like any other, is printed and answered with null.
	 */
	public Serializable requestToService(Serializable object, boolean local) {
		String prefix = "IndexChangeService::requestService: ";

		try {
			Serializable obj = object;


			if(obj instanceof AdminServiceRequest) {
				String function = ((AdminServiceRequest)obj).getServiceFunction();
				// endsWith means any function name ending in getVersion matches here, while getGui
				// must match exactly.
				if(function.endsWith("getVersion")) {
					return AdminUtil.getVersion(SERVICE_GUI_JAR_FILE);
				} else if(function.equals("getGui")) {
					return AdminUtil.getGui(SERVICE_GUI_JAR_FILE, "nlk.indexer.IndexChangeServiceGui");
				} else {
					System.out.println(prefix + " is an unknown adminservice function ");
					return new InvalidParameterException(prefix);
				}
			} else if(obj instanceof ServiceRequest) {
				obj = (Serializable) ((ServiceRequest)obj).getServiceParam();
				System.out.println(prefix + "calling handleServiceRequest");
				if (obj instanceof ServiceRequestEvt) {
					return (handleServiceRequestEvt((ServiceRequestEvt)obj, local));
				}
				else if (obj instanceof Hashtable) {
					return (handleHashtable((Hashtable)obj, local));
				} 
				else {
					return null;
				}
			} else if(obj instanceof Hashtable) {
				System.out.println(prefix + "calling handleHashtable");
				return (handleHashtable((Hashtable)obj, local));
			} else {
				System.out.println(prefix + "returning InvalidParameterException (" + obj.getClass().getName() + ")");
				return new InvalidParameterException(obj.getClass().getName());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * False until indexerFinished runs; handleCondition applies rules only when this is true.
	 */
	private boolean _notificationsEnabled;
	
	
	/**
	 * Pool job for one added resource. Events from other server ids are ignored. Otherwise the job
	 * looks up the resource, records it in the index table and queues a separate DocumentBuilder
	 * job on the same pool.
	 */
	public class ResAdd implements Runnable {
		ObjectId serverId;
		ObjectId folderId;
		ObjectId resourceId;
		boolean recurse;
		Runnable _notificationHandler = null;

		public ResAdd(ObjectId serverId, ObjectId parentId, ObjectId resourceId, boolean recurse, Runnable notificationHandler) {
			this.serverId = serverId;
			this.folderId = parentId;
			this.resourceId = resourceId;
			this.recurse = recurse;
			_notificationHandler = notificationHandler;
		}

		/** This object is a runnable and gets put into the thread pool.  Here in Run we
		 * build a document for the added resource and put it into the index.
		 *
		 */
		public void run() {

			ObjectId sid = _privServer.getServerId();            
			// Only this server's own resources are indexed.
			if (!serverId.equals(sid)) return;

			try {
				ResourceInfo resourceInfo = _privServer.getResourceInfo(folderId, resourceId);

				CMIndex._indexInfo.addIndexed(resourceInfo.getResourceId().toString(), resourceInfo.getResourceName());
				_pool.addJob(new DocumentBuilder(resourceInfo.getResourceId().toString(), _notificationHandler));
			} catch(ResioXcp e) {
				System.out.println("Error getting resource info " + e);
				// When the lookup fails, no change is counted and the feed is not flagged.
				return;
			}
			_numChanges++;
			if (_isf != null) {
				setIndexChanged();
			}
			return ;
		}
	}

	/**
	 * Pool job that deletes a resource's index entry and rebuilds it from its new folder. If the
	 * query "rid:<id> AND project:x" finds at least one local hit, the documents whose parents
	 * term equals the id are collected and deleted, then re-queued after the resource itself. A
	 * child whose rid equals the resource id is skipped.
	 */
	public class ResDelAndAdd implements Runnable {
		ObjectId serverId;
		ObjectId oldFolderId;
		ObjectId newFolderId;
		ObjectId resourceId;
		Runnable _notificationHandler = null;

		public ResDelAndAdd(ObjectId serverId, ObjectId oldFolderId, ObjectId newFolderId, ObjectId resourceId, Runnable notificationHandler) {
			this.serverId = serverId;
			this.oldFolderId = oldFolderId;
			this.newFolderId = newFolderId;
			this.resourceId = resourceId;
			_notificationHandler = notificationHandler;
		}

		/** Just a wrapper for calls to remapDoc, delete them, then add them back
		 *  in at the new positions.
		 *
		 */
		public void run() {

			ObjectId sid = _privServer.getServerId();     
			if (!serverId.equals(sid)) return;              

			//build a query here
			String query = "rid:" + resourceId + " AND project:x";
			//Find out if this resource is in the global project
			Vector hitsVector = null;
			// One or more local hits for the query sets addChildren to true.
			boolean addChildren = (CMQuery.submitLocal(query).size() >= 1 ? true : false);

			
			//find and remove the children
			if (addChildren) {
				// Children are collected before the delete, because the delete removes the same
				// documents and their ids are needed to rebuild them.
				hitsVector = CMQuery.findDocuments(new Term("parents", resourceId.toString()));
				CMIndex.delete(new Term("parents", resourceId.toString()));
			}
			CMIndex._indexInfo.resetIdInFolder(oldFolderId.toString(), resourceId.toString());
			CMIndex.delete(this.serverId, oldFolderId, resourceId, false);

			try {
				//add to index
				ResourceInfo r = _privServer.getResourceInfo(newFolderId, resourceId);
				CMIndex._indexInfo.addIndexed(r.getResourceId().toString(), r.getResourceName());

				_pool.addJob(new DocumentBuilder(r.getResourceId().toString(), _notificationHandler));

				//add children back 
				if (hitsVector != null) {
					Enumeration children = hitsVector.elements();
					while (children.hasMoreElements()) {
						ResourceSearchResult hit = (ResourceSearchResult) children.nextElement();
						if (!hit.getRid().equals(resourceId))
							_pool.addJob(new DocumentBuilder(hit.getRid(), _notificationHandler));
						else 
							System.out.println("RID = resourceId " + hit.getRid());
					}
				}

			} catch(ResioXcp e) {
				System.out.println("Error getting resource info " + e);
				return;
			}
			catch (Exception e) {
				System.out.println("Exception adding index job " + e);
				e.printStackTrace();
			}
			_numChanges++;
			if (_isf != null) {
				setIndexChanged();
			}
			return ;
		}
	}

	
	/**
	 * Pool job that deletes a resource, and for a folder also every document whose parents term
	 * equals its id. The notification handler runs first, even for events from other servers,
	 * which are then ignored.
	 */
	public class ResDel implements Runnable {
		ObjectId serverId;
		ObjectId folderId;
		ObjectId resourceId;
		boolean folder;
		Runnable _notificationHandler = null;

		public ResDel(ObjectId serverId, ObjectId parentId, ObjectId resourceId, 
				boolean isFolder, Runnable notificationHandler) {
			this.serverId = serverId;
			this.folderId = parentId;
			this.resourceId = resourceId;
			this.folder = isFolder;
			_notificationHandler = notificationHandler;
		}

		public void run() {
			if (_notificationHandler != null)
				_notificationHandler.run();
			ObjectId sid = _privServer.getServerId();
			if (!serverId.equals(sid)) return;
			//delete the document
			CMIndex.delete(this.serverId, folderId, resourceId);
			//find and and remove children if this is a folder
			if (folder)
				CMIndex.delete(new Term("parents", resourceId.toString()));
			_numChanges++;
			if (_isf != null) {
				setIndexChanged();
			}
			return;
		}
	}

	/**
	 * Static, so it is shared by all instances. Only indexerFinished sets it to true, and until
	 * then the listener queues its jobs in _pendingJobs.
	 */
	private static boolean _reindexingFinished = false;
	
	
	/**
	 * 5*60*1000 = 300000 ms and 4*60*1000 = 240000 ms, passed to addServerListener for the indexer
	 * servers.
	 */
	public static final int SERVER_LOCATION_PERIOD = 5*60*1000;
	public static final int SERVER_STATUS_PERIOD = 4*60*1000;
	/**
	 * Set by initService to the rules file path, which depends on whether the server is remote.
	 */
	private String _rulefile = "";
	
	public static boolean isIndexingFinished() {
		return _reindexingFinished;
	}
	
	/**
	 * Enables rule notifications. On a remote server it names the rule set and, when sending is
	 * enabled, builds and starts a feed and publishes it in CMIndex._isf. It then marks reindexing
	 * finished and clears the reset guard, so later events go straight to the pool and
	 * handleResetIndex is accepted again.
	 */
	public void indexerFinished() {
		_notificationsEnabled = true;
		
        if(_isRemote) {
			
			ObjectId sid = _privServer.getServerId();
			String sts = sid.toString();
			String hostName = sts.replace(':', '_');
			
			_ruleSet.setServerName(_privServer.getServerName());
			//Create Index Service Feed.

			System.out.println("Hostname is " + hostName);
			System.out.println("Index directory is " + CMIndex.getIndexFileName());
			System.out.println("Setting server id to " + _privServer.getServerId().toString());
			System.out.println("IndexChangeService::run: Starting IndexServerFeed");

			_send = _privServer.getSetting("sendtoindexserver");
			// Same rule as in rootDirectoryChanged: unset or "true" in any letter case enables
			// sending.
			if (_send == null || (_send != null && _send.toLowerCase().equals("true"))) {
				String timeoutstr = _privServer.getSetting("sendtoindexserver.timeout");
				_timeout = 10;    
				try {
					if (timeoutstr != null)
						_timeout = Integer.parseInt(timeoutstr);
					else
						_timeout = 10;
				}
				catch (NumberFormatException e) {
					_timeout = 10;
				}

				// Created whenever sending is enabled, replacing any feed _isf already holds; this
				// form also passes the service instance.
				_isf = new IndexServerFeed(hostName, CMIndex.getIndexFileName(), _privServer.getServerId().toString(), CMIndex.getISForServer(), _timeout, _instance);
				setIndexChanged();
				_isf.start();                
				CMIndex._isf = _isf;
			}
			else {
				CMIndex._isf = null;
				System.out.println("Send to indexserver set to false, so we're not starting the index server feed");  					
				System.out.println("The index will still be available as a private server");  
			}		 					
        }
      
      //changes should be enabled at this point
      	_reindexingFinished = true;
      	_resettingIndexInProgress = false;
	}

}
