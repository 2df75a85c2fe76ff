package nlk.IndexServer.index;

import EDU.oswego.cs.dl.util.concurrent.ReentrantWriterPreferenceReadWriteLock;

import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.indexer.CMapAnalyzer;
import nlk.indexer.CMapSimilarity;
import nlk.indexer.EntryManager;
import nlk.indexer.IndexChangeDocument;
import nlk.indexer.IndexCorruptEvt;
import nlk.indexer.IndexStatistics;
import nlk.indexer.MasterACL;
import nlk.indexer.cbr.MapEntries;
import nlk.serverManager.ServerListManager;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.store.FSDirectory;

/**
 * This class manages the Master Index of indexes.  It maintains IndexSearchers
 * on the individual index files, and can merge them together into one large lucene
 * index.  The constructor calls an init() method,
 * which ensures all the directories are set up properly.
 */
public class ISIndex {

	/* This is the directory where all of the different indices are to be stored.
	 * you can pass in a different directory for this as a commandline argument
	 */ 
	String _indexDirectory = "./ISIndicies/";

	/* This is a temporary directory, where indices are first stored and decoded before
	 * being moved into place in the actual index directory 
	 */

	String _tmpDir = "./tmp/";
	/** _maxDaysIdle
	 * This defines the maximum number of days that an index is
	 * considered valid without being updated.  If it is older
	 * than this, it is deleted
	 */
    int _maxDaysIdle = 3;

    /* A hashmap of indices on disk, maps the index directory name to the
     * directory pathname of its lucene index
    */
    Map _servers = Collections.synchronizedMap(new HashMap());
    
    /* A hashmap that maps the index directory name to the index statistics,
     * such as number of documents in the index.
     */
	 public Map _serverDocCount = Collections.synchronizedMap(new HashMap());
	 // A hashmap that maps the index directory name to the last Date on which 
	 // it was updated
	 public Map _serverTime     = Collections.synchronizedMap(new HashMap());
	 // A hashmap that maps a server id to
	 // the directory of its lucene index
	 public Map _serverIds      = Collections.synchronizedMap(new HashMap());
	 // This is our database of concepts and linking phrases
	 public Map _entryManagers  = Collections.synchronizedMap(new HashMap());
	 // This is our database of the MasterACLs
	 public Map _aclManagers    = Collections.synchronizedMap(new HashMap());

	 Vector _serverInfos;
	 Hashtable _serverInfoTable = new Hashtable(); 
	 MasterIndex _masterIndex;
	 
	 // The MultiSearcher that seaches all of the up to date indices
	 MultiSearcher _ms = null;
	 // The array of individual searchers that must be
	 // joined together to form a MultiSearcher
	 IndexSearcher [] _searchers = null;
	 
	 /* These variables are used for Locking
	  * It is safe for us to have multiple query threads running at the same time.
	  * It is not safe to update as multiple people file decoded indices into the 
	  * index directory, and it is not safe to generate new indices or delete old
	  * ones while queries are running since the MultiSearcher has an invalidated
	  * list of files.
	  * _msLock is a reader/writer lock from util.concurrent.
	  * You get a read lock for query processing, and a writeLock for a person who
	  * is updating the actual index directory and acquiring a new MultiSearcher.
	  * So, query processors can all get readlocks at the same time, and only when
	  * all of the query processors are done issuing queries, and you are confident
	  * that none more can occur can you get a write lock, update the index directory
	  * then generate a fresh MultiSearcher.
	  */
	 
	 ReentrantWriterPreferenceReadWriteLock _msLock= new ReentrantWriterPreferenceReadWriteLock();

	 /* A vector to keep track of the paths of indices that are corrupt.  For now
	  * it is just a statistics recording type of thing.
	  */
	 Vector _corruptIndexPaths = new Vector();

	 // the classes of a place's access-control file and of the index changes it sends
	 static final ObjectInputFilter MACL_CLASSES = ObjectInputFilter.Config.createFilter(
		 "nlk.indexer.MasterACL;java.util.Hashtable;java.util.Map$Entry;java.lang.Boolean;java.lang.String;!*");
	 static final ObjectInputFilter CHANGE_CLASSES = ObjectInputFilter.Config.createFilter(
		 "nlk.indexer.IndexChangeDocument;org.apache.lucene.document.Document;org.apache.lucene.document.Field;"
		 + "org.apache.lucene.index.Term;java.util.Date;java.util.Vector;java.lang.Object;java.lang.String;!*");
	 
	 /**
	  * This Constructor currently calls the 'init' method, which performs all
	  * of the necessary index stuff, and sets up objects for later use.
	  */
	 public ISIndex(String directory){
		 System.out.println("ISIndex::Constructor " + directory);
		 _indexDirectory = directory;
		 _tmpDir = directory + "tmp";
		 _serverInfos = new Vector();
		 try{
				 ServerListManager slm = ServerListManager.getInstance();
				 String key = "cmapV3";
				 Date d = new GregorianCalendar(100,1,1).getTime ();
         Enumeration serverEnum = slm.getCachedListOfServers(key);               
				 while(serverEnum.hasMoreElements()){
					 ServerInfo si = (ServerInfo) serverEnum.nextElement();
					 _serverInfos.add(si);
					 _serverInfoTable.put(si.getServerId(), si);
				 }
		 }catch(Exception e){
				 System.out.println("Exception getting list of servers " + e);
				 e.printStackTrace();
		 }
		 init(directory);
		 getStats();
		 updateMultiSearcher();
	 }

	 public void getQueryLock(){
		 try{
			 _msLock.readLock().acquire();
		 } catch (InterruptedException ex){
			 ex.printStackTrace();
		 }
	 }

	 public void releaseQueryLock(){
		 _msLock.readLock().release();
	 }

	 public void getUpdateLock(){
		 try{
			 _msLock.writeLock().acquire();
			 System.out.println("Got update lock");
		 } catch (InterruptedException ex){
			 ex.printStackTrace();
		 }
	 }
	 
	 public void releaseUpdateLock(){
		 _msLock.writeLock().release();
		 System.out.println("Released update lock");
	 }
	 
	 public synchronized MultiSearcher getMS() {
		 if(_ms == null){
			 System.out.println("Updating MS");
			 updateMultiSearcher(false); // the caller holds the query lock, which keeps updates out
			 System.out.println("Done.");
		 }
		 return _ms;
	 }

	 /**
	  * This method sets up the multisearcher by closing the old one and
	  * combining searchers on all of the up to date indices into a new one.
	  */
	 
	 public void updateMultiSearcher() {
		 updateMultiSearcher(true);
	 }
	 
	 
	 public void updateMultiSearcher(boolean doLocking) {
		  System.out.println("Updating MultiSearcher");
		  
		  if(doLocking){
			  getUpdateLock();
		  }
		  try {
			  if(_ms != null){
				  try{
					  _ms.close();
				  }catch(IOException e){
					  System.out.println("error closing multiseacher, continuing");
					  e.printStackTrace();
				  }
				  _ms = null; // closed: made again below, or by the next getMS()
			  }
				// Get all the files from the local vector.  i is to count
				// the number of 'current' servers

				Date current = new Date();
				int numServers = numUpToDateServers(current);
				Vector up2dateServers = upToDateServerNames(current);
				System.out.println("There are " + numServers + " that are up to date.");
				System.out.println("There are " + up2dateServers.size() + " names.");
				
				if(numServers > 0){
						_searchers = new IndexSearcher [numServers];								
						int i = 0;
						Enumeration nameEnum = up2dateServers.elements();
						while(nameEnum.hasMoreElements()) {
								String name = (String) nameEnum.nextElement();
								String dir = getDir(name);
								if(dir != null) {
										System.out.println("ResourceQuery::Run Adding searcher for " + serverName(name) + " at dir " + dir);
										_searchers[i] = new IndexSearcher(dir);
										_searchers[i].setSimilarity(new CMapSimilarity());
										i++;
								}
						}
						
						System.out.println("Added " + i + " of  " + numServers + " to the multiserver.");
						_ms = new MultiSearcher(_searchers);
						if(_ms == null){
							 System.out.println("\n\nFor some reason, the new multiseacher is null!\n\n");
						 }
				}
		  }
		  catch (IOException ioe){
			System.out.println("Error generating multisearcher " + ioe);
			ioe.printStackTrace();
		  }finally{
			  if(doLocking){
					  releaseUpdateLock();
			  }
		  }
	}


	public String serverName(String sid){

		ServerInfo info = (ServerInfo) _serverInfoTable.get(sid);
		if(info != null){
			System.out.println("Server Name is " + info.getServerName());
			return info.getServerName();
		}
		return sid;
	}
	/**
	 * Returns the number of indices that are mapped to a directory.
	 */
	public int numServers(){
		return _servers.size();
	}

	
	/**
	 *This method tells a particular crawler to send our index immediately.
	 */
	 public void notifyServer(String key, Date condition){
		Hashtable hash = new Hashtable(2);
		hash.put("function.name", "sendIndex");
		hash.put("isdate",condition);
		boolean found = false;

		if(_serverInfos != null){
			Enumeration infoEnum = _serverInfos.elements();
			while(infoEnum.hasMoreElements()){
				ServerInfo info = (ServerInfo)infoEnum.nextElement();
				String sid = info.getServerId().replace(':','_');
				if(info != null && sid.equals(key)){
					 found = true;
					 try{
					 System.out.println("Sending notification to server " + serverName(key) + " : " +  key);
					 String in = (String) RequestSender.sendServiceRequest(
								new HostConnectionInfo(info.getIPAddress(), info.getPortNumber(), info.getWebserverPortNumber()), "IndexChangeService", hash);
					  }catch(Throwable e){System.out.println("Some problem with notifying the server " + e);}
				}
			}
			if(found == false){
				 System.out.println("Could not find the server info record for " + key );
			}
		}else{
			System.out.println("Server info vector is null");
		}
	}

	 /**
	  * This method returns a vector of all the server ids for which contains() is true.
	  */
	 public synchronized Vector containsList(){
		Vector vec = new Vector();
		Vector keys = new Vector(_serverIds.keySet());
		for(int i=0; i < keys.size(); i++){
			String key = (String) keys.elementAt(i);
			if(contains(key)){
				vec.add(key); 
			}
		}
		return vec;
	 }
	 /**
	  * A repository is up to date if we have any version of it
	  * and it has been updated less than 15 * 100000 milliseconds
	  * (25 minutes) ago and has a directory.
	  */
	 public synchronized boolean contains(String key){

		boolean up = false;
		if(_serverIds.get(key) != null){
			up = true;
		}else{
			up = false;
		}

		if(up){
			 String serverid = key.replace(':','_'); // times and dirs are kept under the index name
			 Date now        = new Date();
			 Date then       = getLastUpdate(serverid);
			 if(then != null){
				long timediff   = (now.getTime() - then.getTime()) / (100000);
				if((timediff < 15) && getDir(serverid) != null){
					up = true;
				}else{
					up = false;
				}
			 }else{  
				up =  false;	
		  	}
		}
		return up;
	}

	/**
	 * @param key The key is the serverid of the server we are analyzing
	 */
	public boolean hasMACL(String key){
				
		boolean up = false;
		if(_aclManagers.get(key) != null){
			up = true;
		}else{
			up = false;
		}
		return up;
	}

	public void dumpMACL(){
		System.out.println("Dumping list of macls");
		Iterator iter = _aclManagers.keySet().iterator();
		while(iter.hasNext()){
			String key = (String) iter.next();
			if(_aclManagers.get(key) != null){
				System.out.println("Key: " + key + " has macl");
			}else{
				System.out.println("Key: " + key + " has NO macl");
			}
		}
	}
	/**
	 * @param key The server we are getting the access control for
	 */
	public MasterACL getMACL(String key){

		MasterACL macl = null;
		String aclPath = (String) _aclManagers.get(key);
		try{
			if(aclPath != null){
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(aclPath));
				ois.setObjectInputFilter(MACL_CLASSES);
				macl = (MasterACL) ois.readObject();
				ois.close();
			}else{
				System.out.println("The aclPath was null for " + key);
				System.out.println("Just checking: " + _aclManagers.get(key));
			} 	
		}catch(IOException e){
			System.out.println("Problem with files reading in macl for " + key + " " + e);
			e.printStackTrace();
		}catch(ClassNotFoundException e){
			System.out.println("Could not find the MasterACL class " + e);
			e.printStackTrace();
		}
		return macl;
	}
	
	/**
	 * This method goes through the list of servers up to now and returns the number
	 * that are not fully out of date (i.e. still available for searching.
	 * @param now Date that represent the time we pretend it is right now
	 * */
	public int numUpToDateServers(Date now){
		int i = 0;
		Iterator iter = _serverTime.keySet().iterator();
		while(iter.hasNext()) {
		    String name = (String) iter.next();
		    Date check     = getLastUpdate(name);
		    long timediff   = (now.getTime() - check.getTime()) / (1000 * 60);
		    if((timediff < 120) && getDir(name) != null){
		    	i++;
		    }
		}
		return i;
	}
		
	public Vector upToDateServerNames(Date now){
		Vector vec = new Vector();
		Iterator iter = _serverTime.keySet().iterator();
		while(iter.hasNext()) {
		    String name = (String) iter.next();
		    Date check     = getLastUpdate(name);
		    long timediff   = (now.getTime() - check.getTime()) / (1000 * 60);
		    if((timediff < 120) && getDir(name) != null){
		    	System.out.println("           " + name + " is current");
			vec.add(name);
		    }
		}
		return vec;
	}
			
	public void getStats(){
		Vector keylist = new Vector(_serverTime.keySet());
		int size = keylist.size();
		int i = 0;
		IndexStatistics [] gstats = new IndexStatistics[size];
		Enumeration keyEnum = keylist.elements();
		while(keyEnum.hasMoreElements()) {
		    String name = (String) keyEnum.nextElement();
		    String dir = (String) _servers.get(name);
		    if(dir != null){
			    System.out.println("Getting statistics for index "+i+" at "+dir);
			    gstats[i] = new IndexStatistics(dir);
			    try{
				    gstats[i].gatherStatistics();
				    System.out.println(gstats[i].report());
			    }catch(IndexCorruptEvt e){
				    _corruptIndexPaths.add(e.getIndexPath());
			    }
			    i++;
		    }
		}
		int noCompletion = 0;
		IndexStatistics global = new IndexStatistics("aggregate");
		for(int j = 0; j < i; j++){
			if(gstats[j] != null && gstats[j].hasCompleted()){
		    		global.add(gstats[j]);
			}else{
				noCompletion++;
			}
		}
		System.out.println("Global stats are, with " + noCompletion + " of " + i + " not completed\n");
		System.out.println(global.report());
	}

	public void mergeIndices(){
		Vector keylist = new Vector(_serverTime.keySet());
		FSDirectory [] dirs = new FSDirectory[keylist.size()];
		int i = 0;
		Enumeration keyEnum = keylist.elements();
		while(keyEnum.hasMoreElements()) {
		    String name = (String) keyEnum.nextElement();
		    String dir = (String) _servers.get(name);
		    if(dir != null){
			try{
	    			dirs[i] = FSDirectory.getDirectory(dir,false);
	    			i++;
			}catch(IOException e){
	    			e.printStackTrace();
			}
		    }
		}
		FSDirectory [] opened = new FSDirectory[i]; // only the directories that opened
		System.arraycopy(dirs, 0, opened, 0, i);
		dirs = opened;
		String mergeDirName = _indexDirectory + "../merge";
		IndexWriter writer ;
		try {
			System.out.println("Opening Writer");
			writer = 
				new IndexWriter(mergeDirName,new CMapAnalyzer(),true);
 			System.out.println("adding readers");
			writer.addIndexes(dirs);
			System.out.println("optimizing");
			writer.optimize();
			System.out.println("closing");
			writer.close();
			System.out.println("Done.");
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	public void dumpConceptsAndLinkingPhrases(){
		BufferedWriter cout;
		BufferedWriter lout   ;
		BufferedWriter props  ;

		try{
		cout = new BufferedWriter(new FileWriter(_indexDirectory+"/concepts.out"));
		lout = new BufferedWriter(new FileWriter(_indexDirectory+"/links.out"));
		props =new BufferedWriter(new FileWriter(_indexDirectory+"/props.out"));

		Iterator iter = _entryManagers.keySet().iterator();
		while(iter.hasNext()){
			EntryManager mgr = (EntryManager)_entryManagers.get(iter.next());
			//each manager has its own directory, so the same entry may be dumped more than once
			mgr.dump(cout,lout,props);
		}

		props.close();
		cout.close();
		lout.close();
		}catch(IOException e){
			System.out.println("Exception dumping concepts and linking phrases " + e);
			e.printStackTrace();
		}	
	}

	public MapEntries getMapEntries(String sid, String folderId, String fname){
		System.out.println("Get map entry for " + sid + ", " + folderId + ", " + fname);
		EntryManager entry = (EntryManager) _entryManagers.get(sid);
		MapEntries retval = null;
		if(entry != null){
			retval = entry.get(fname + ".dat");
		}
		return retval;
	}
	
	/** 
	 * This function returns all of the concepts for a particular map
	 */
	public HashSet getConceptsEntriesForCMap(String sid, String folderId, String fname){
		HashSet concepts = new HashSet();
		MapEntries entries = getMapEntries(sid, folderId, fname);
		if(entries == null){
			return concepts;
		}
		Iterator iter = entries.getEntryIterator();

		while(iter.hasNext()){
			Vector vec = (Vector)iter.next();
			for(int i=0; i<vec.size(); i++){
				concepts.add(vec.elementAt(i));	
			}	
		}
		return concepts;
	}

	/**
	 * This is just a convenience call for when we want to return a searcher for an
	 * index name or a serverid
	 */
	
	public IndexSearcher getSearcher(String name){
		
		String dir = (String) _servers.get(name);
		//not found as an index name, so try it as a server id
		if(dir == null){
			dir = (String)_serverIds.get(name);
		}
		IndexSearcher ret = null;
		if(dir != null){
			System.out.println("Found dir for " + name + " at " + dir);
			try{
				ret = new IndexSearcher(dir);
				ret.setSimilarity(new CMapSimilarity());
			}catch(IOException e){
				System.out.println("IO Exception getting searcher ");
				e.printStackTrace();
			} 

		}else{
			System.out.println("Returning none for searcher name ");
		}
		return ret;
	}

	/**
	 * This method verifies that the directories in which we store
	 * our index data exist, and performs the repairs necessary when
	 * they do not, or when there is an error in the system. 
	 */

	public void init(String directory) {
		
    	File dir;
    	
    	System.out.println ("ISIndex::init "+directory);
    	dir = new File(directory);
    	
    	if (!dir.exists()) {
    		if (dir.mkdir()) {
    			System.out.println ("ISIndex::init "+directory+" directory was created");
    			File temp = new File (_tmpDir);
	    		if (temp.mkdir()) {
	    			System.out.println ("ISIndex::init "+_tmpDir+" directory was created");
	    		} else {
	    			System.out.println ("Directory "+_tmpDir+" could not be created");
	    		}	    		
    		} else {
    			System.out.println ("Directory "+directory+" could not be created");
    		}
    	} else {
    		
    		System.out.println("Checking for tmp directory " + _tmpDir);
    		File temp = new File(_tmpDir);
    		if (!temp.exists()){
    			if(temp.mkdir()) {
    				System.out.println ("ISIndex::init "+_tmpDir+" directory was created");
    			}
    		}else{
    			System.out.println("Tmp dir already exists!");
    		}

			// Hashmap of servers - Servers File
			File [] files = dir.listFiles();
		    System.out.println ("There are "+files.length+" indices that have been stored.");
	    	for (int i=0; i<files.length; i++) {
	    		System.out.println("\n\n\n*****************************");
	    		String dn = files[i].getName();
	    		//a segment will only be found if there is something 
	    		//more than just an empty index.
	    		File segFile = findSegmentDir(files[i]);
	    		if(segFile != null){
			    	Date d = readTime(files[i].getPath());
	    			Date now = new Date();
	    			long diff = -1;
	    			if(d != null){
	    				diff = now.getTime() - d.getTime();
	    			}
		    		if(d != null && ((diff / (1000 * 60 * 60 * 24)) <= _maxDaysIdle)) {
    					System.out.println ("Time difference is " + diff + " equivalent to " + (diff / (1000 * 60 * 60 * 24)) + " days.");
		    			System.out.println ("Server Time  ("+files[i].getName()+", "+d+")");
		    			_serverTime.put(files[i].getName(), d);
				    	String tmp = segFile.getParent();
				    	System.out.println ("Server Name  ("+files[i].getName()+", "+tmp+")");
		    			_servers.put(files[i].getName(), tmp);
		    			String id = readId(files[i].getPath());
		    			System.out.println ("Server ID ("+id+", "+files[i].getPath()+")");
		    			_serverIds.put(id, tmp);
		    			String aclPath = findMacl(files[i].getPath());
		    			_aclManagers.put(id, aclPath); 
					System.out.println("Putting acl path for " + id + " as " + aclPath);	
		    			File cbrDir = findCBRDir(files[i]);
		    			if(cbrDir != null){
		    				System.out.println("Initializing with " + id + " " + cbrDir.getParent());
		    				_entryManagers.put(id, new EntryManager(cbrDir.getParent()));
		    			}else{
		    				System.out.println("Could not find the CBR directory");
		    			}
		    			String fname = files[i].getName();

					try{
						if(!finalizeIndex(fname, tmp)){
				    			System.out.println("\n\n\nCould not finalize index for "+fname);
	    						//finalization failed.  delete the thing
	    						deleteAll(files[i]);
	    						_serverTime.remove(dn);
	    						_serverDocCount.remove(dn);
	    						_servers.remove(dn);
	    						_serverIds.remove(id);
	    						_entryManagers.remove(id); 
	    						_aclManagers.remove(id); 
						}	
					}catch(Exception e){
						System.out.println("error initializing index " + fname);
						e.printStackTrace();
						_serverTime.remove(dn);
						_serverDocCount.remove(dn);
						_servers.remove(dn);
						_serverIds.remove(id);
						_entryManagers.remove(id);
						_aclManagers.remove(id);
					}

				}else{
					System.out.println(files[i].getName() + " is too old, so we're deleting it");
					deleteAll(files[i]);
				}
			}else{
				System.out.println("Could not find segment dir for " + files[i].getName());
				if(!files[i].getName().equals("tmp")){
					deleteAll(files[i]);
				}
			}
	    	}
		}	
	}
	
	/** deleteAll
	 * When an index is no longer being used, or when the Finalization process failed
	 * this helper function deletes all of the files on the directory
	 */
	private void deleteAll(File f){
		if(f.isDirectory()) {
			File[] fs = f.listFiles();
			for(int i=0; i<fs.length; i++){
				deleteAll(fs[i]);
			}
		}
		f.delete();
	}
	
	
	 public String getTmpDir(){
	 	return _tmpDir + File.separator;
	 }

 	 public String getIndexDir() {
 		return _indexDirectory;
 	 }

	public static void main(String [] args){
		ISIndex idx = new ISIndex(args[0]);
	}
	
	/**
	 * This method keeps track of a the names of the indicies 
	 * for the different servers we are looping over. Necessary
	 * since an index name and a servername won't always appear 
	 * on the same line if there are multiple servers with the
	 * same name 
	 */
	
	public void addToIndex(String servername, EncodedIndex index ){

		String dest = index.getJarName();
		DecodedIndex decode = new DecodedIndex(dest);
		String wd = _indexDirectory;
		System.out.println("indexdir is " + _indexDirectory);
		String fs = new String(File.separator);
		if(!wd.endsWith("/")){
			wd = wd.concat(fs);
		}
		String servDir = wd + "tmp/" + servername + fs;
		decode.setDirName(servDir);
		boolean success = false;
		if(decode.decode()){
			String indexDir = servDir + fs + "cmindex.luc" + fs;
			System.out.println("\nGoing to finalize index...");
			success = finalizeIndex(servername, indexDir);
		  	if(!success){
    			System.out.println("\n\n\nCould not finalize index for "+servername);
			System.out.println("Deleting temporary file...");
			//finalization failed.  delete 
			deleteAll(new File(servDir));
			}
		}
		System.out.println("Finalization Complete...Going to delete jar file at " + dest);
		
		new File(dest).delete();
		if(success){
			getUpdateLock();
			try{
				deleteAll(new File(_indexDirectory + servername + fs));
				File fromDir = new File(servDir);
				File toDir = new File(_indexDirectory);
				success = fromDir.renameTo(new File(toDir, fromDir.getName()));
				System.out.println("Successful transition = " + success);
				if(success){
			        	String indexDir = _indexDirectory + servername + fs;
			    		File segFile = findSegmentDir(new File(indexDir));
				    	_servers.put(servername, segFile.getParent());
					_serverIds.put(index.getSid(), segFile.getParent());
					//here we find CBR data
					File cbrDir = findCBRDir(new File(indexDir));
					//here we find macl data
					String macl = findMacl(indexDir);
					File file = (macl != null) ? new File(macl) : null;
					if(file != null && file.exists()){
		    				_aclManagers.put(index.getSid(), file.getPath());
						System.out.println("Putting macl diretory at " + file.getPath());
					}	
					if(cbrDir != null){
						_entryManagers.put(index.getSid(), new EntryManager(cbrDir.getParent()));
					}else{
						System.out.println("Could not find the CBR directory while adding new index. ACLManager is null");
					}
					Date time = new Date();
					writeId(indexDir, index.getSid());
					writeTime(indexDir, time);
					_serverTime.put(servername, time);
					updateMultiSearcher(false);//don't do the locking again
				}
			}finally{
				releaseUpdateLock();
			}
		}
	}
	
	/**
	 * This method verifies that all the values in an indexDir are correct
	 * It also calculates and saves the statistics for a particular index 
	 * at this point	 
	 */

	private boolean finalizeIndex(String name, String indexDir) {
		boolean retval = true;
		FSDirectory dir = null;
		String dname = indexDir;
		System.out.println("Directory is " + dname);
		if(dname != null){
        		File d = new File(dname);
        		File [] fs = d.listFiles();
        		for(int j=0; j<fs.length; j++){
        			if(fs[j].getName().endsWith("lock")){
        				try{
        					System.out.println("Deleting an extraneous lock file " + fs[j].getName());
        					fs[j].delete();
        				}catch(SecurityException e){
        					System.out.println("Had a security exception removing lucene index lock " + e);
        				}
        			}
			}
 
        		try{
				dir = FSDirectory.getDirectory(dname, false);
				if(IndexReader.isLocked(dir)){
                              		System.out.println("Index directory " + indexDir + " was locked, so removing it.");
                                	IndexReader.unlock(dir);
                        	}else{
					System.out.println("Index directory " + indexDir + " is not locked.");
				}
				IndexStatistics stats = new IndexStatistics(dname);
				stats.gatherStatistics();
    				_serverDocCount.put(name, stats);
				System.out.println("Statistics report is " + stats.report());
			}catch(IndexCorruptEvt e){
				e.printStackTrace();
				retval = false;
			}catch(IOException e){
				System.out.println("Error accessing " + indexDir + " " + e);
				e.printStackTrace();
				retval = false;
			}catch(Exception e){
				e.printStackTrace();
				retval = false;
			}
       		}
		System.out.println("Finalization complete!");
		return retval;
	}
	
	/**
	 * We write the current time so that we know when this index was created
	 * and so that we know if it is still valid.
	 */
	
	public void writeTime(String indexDir, Date time) {
		ObjectOutputStream out = null;
		String fileName = indexDir;
        	String fs = new String(File.separator);
        	if(!fileName.endsWith("/")){
                	fileName = fileName.concat(fs);
        	}
		fileName = fileName + "lastUpdate.txt";
		try{
   		out = new ObjectOutputStream(new FileOutputStream(fileName));
		out.writeObject(time);
		out.close();
		}catch(IOException e){
			System.out.println("Could not write lastUpdate to " + fileName);
			System.out.println(e);
		}
	}
	/**
	 * This method reads in the timestamp at which a particular index was created.
	 * @return the stored timestamp, or null if it could not be read
	 */
	public java.util.Date readTime(String indexDir) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR, -2);
		Date ret = null;
		try{
			ObjectInputStream stream = new ObjectInputStream(new FileInputStream(indexDir + "/lastUpdate.txt"));
			ret = (Date) stream.readObject();
			stream.close();
		}catch(IOException e){
			System.out.println("Could not read lastUpdate from " + indexDir + "/lastUpdate.txt");
			System.out.println(e);
		}catch(ClassNotFoundException e){
			System.out.println("Could not read lastUpdate from " + indexDir + "/lastUpdate.txt");
			System.out.println("Date class not found.");
			System.out.println(e);
		}
		return ret;
	}
	
	/**
	 * This method writes the id to the text file
	 */
	
	public void writeId(String indexDir, String id){
		String fs = new String(File.separator);
		String idFileName = indexDir;
		BufferedWriter idout = null;
		if(!idFileName.endsWith("/")){
			idFileName = idFileName.concat(fs);
		}
		idFileName = idFileName + "id.txt";
		try{
			idout = new BufferedWriter(new FileWriter(idFileName));
			idout.write(id); 
			idout.close();
		}catch(IOException e){
			System.out.println("Could not write serverid to " + idFileName);
			System.out.println(e);
		}
	}

	public String readId(String indexDir){
		String ret = "none"; 
		try{
			FileReader f = new FileReader(indexDir + "/id.txt");
			if(f != null){
    				BufferedReader idin = new BufferedReader(f);
				if(idin != null){
    					ret = idin.readLine();
					 idin.close();
				}
			}
		}catch(IOException e){
			System.out.println("Could not read id from " + indexDir + "/id.txt");
			System.out.println(e);
		}
		return ret;
	}

	public Iterator getServers(){
		return _servers.keySet().iterator();
	}
	
	public String getDir(String name) {
		return (String) _servers.get(name);
	}
	
	public Date getLastUpdate(String name) {
		return (Date) _serverTime.get(name);
	}
	
	/**
	 * This method traverses a lucene index to find the segments file so that we can 
	 * verify that this index is ok to be put into the masterIndex
	 * 
	 * Inputs:  An open File pointing at the directory to start with
	 * Outputs: A File that points at the segments file of the particular lucene index
	 */

	public File findSegmentDir(File f){
		File s = null;
		if(f.isFile()){
			if(f.getName().equals("segments")){
				s = f;
			}
		}else{
			File [] files = f.listFiles();
			for(int j=0;j<files.length; j++){
				s = findSegmentDir(files[j]);
				if(s != null){
					break;
				}
			}
		}
		return s;
	}

	/**
	 * This method finds the first macl within a directory
	 * @param directory The directory to start finding the macl.
	 * @return The path to the macl.
	 */
	public String findMacl(String directory){
		System.out.println("Starting at " + directory);
		String ret = null;
		File ddir = new File(directory);
		File [] files = ddir.listFiles();
		for(int j = 0; j<files.length; j++){
			if(files[j].getName().equals("macl.obj")){
				System.out.println("\n\nFound macl at " +  files[j].getName());
				ret = files[j].getPath();
				break;
			}else if(files[j].isDirectory()){
				ret = findMacl(files[j].getPath());
			}
			if(ret != null) break;
		}
		return ret; 
	}	
	
	
	public File findCBRDir(File f) {
		
		File retval = null;
		
		if (f.isDirectory()) {
			if (f.getName().equals("cbr")) {
				retval = f;
			} else {
				File [] files = f.listFiles();
				for (int i=0; i<files.length; i++) {
					retval = findCBRDir(files[i]);
					if (retval != null) return retval;
				}
			}
		}
		
		return retval;
	}
	
	public boolean updateIndex(String serverid, String mode, String addFileLocation){

		String masterIndexLocation = (String)_servers.get(serverid);

		ChangeIndex cIndex;
		
		cIndex = new ChangeIndex(masterIndexLocation, new CMapAnalyzer(), new CMapSimilarity());
		
		try{
			FileInputStream fis = new FileInputStream(addFileLocation);	
			ObjectInputStream ois = new ObjectInputStream(fis);
			ois.setObjectInputFilter(CHANGE_CLASSES);
			int i = 0;
			int j = 0;		
			while(fis.available() > 0){
				Object o = ois.readObject(); //this acutally reads the object, so just increments the file stream
				IndexChangeDocument icd = (IndexChangeDocument) o;
				System.out.println("Index Change: " + icd);
				cIndex.handleIndexChangeDocument(icd);
			}		
			ois.close();
			// the place is up to date again: its time and statistics as after a whole index
			Date time = new Date();
			writeTime(new File(masterIndexLocation).getParent(), time);
			_serverTime.put(serverid, time);
			finalizeIndex(serverid, masterIndexLocation);
		}catch(FileNotFoundException fnfe){
			System.out.println("couldn't open add file for reading " + fnfe);
			return false;
		}catch(IOException ioe){
			System.out.println("io error reading add file " + ioe);
			return false;
		}catch(ClassNotFoundException cnfe){
			System.out.println("could not find the document class stored on disk " + cnfe);
			return false;
		}

		updateMultiSearcher();
		return true;
	}
}
