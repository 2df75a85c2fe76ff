package nlk.indexer;

import EDU.oswego.cs.dl.util.concurrent.ReadWriteLock;
import EDU.oswego.cs.dl.util.concurrent.WriterPreferenceReadWriteLock;

import core.util.CoreProgressDialog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import nlk.IndexServer.ISRHClient;
import nlk.IndexServer.IndexServerFeed;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * This class is the main interface for the indexer as well as the glue between
 * resio and the indexer. It finds the information to put in the index, orders
 * the content for processing and adds the content to the index. It contains a
 * static function init which initializes the index. This function walks the
 * local resources and puts them on DocumentBuilder threads.
 */
public class CMIndex {
	public static Logger logger = Logger.getLogger(CMIndex.class);

	protected static String _indexFileDirName = "cmindex.luc";
	protected static String _indexFileName = _indexFileDirName;
	protected static String[] _stopWords = { "apofls", "fjjfsl", "9ewfls" };

	protected static PrivServer _server = null;

	protected static boolean _ready = false;

	public static IndexInfo _indexInfo = null;

	protected static int _numAdded = 0;

	protected static ObjectId _thisServerId = null;

	/** Current version of the code for indexing */
	private static String _version = "1.7";

	/** IndexServerClient information */
	protected static String _isName = "none";

	protected static String _isServerId = "";

	/** Flag for whether the index server hostname setting is present */
	protected static boolean _initializationPresent = false;

	/** ThreadPool to handle indexing of regular objectids */
	protected static ThreadPool _pool = null;

	/** ThreadPool to handle indexing of html objectids */
	protected static ThreadPool _htmlPool = null;

	/** Number of resources added to the index queues */
	protected static int numResAdded = 0;

	protected static int numHtmlAdded = 0;

	protected static int _totalResources = 0;

	protected static int _totalHTMLResources = 0;

	protected static CoreProgressDialog _progressReporter = null;

	protected static int _numCompleted = 0;

	/** Handle to the masterACL */
	public static MasterACL masterAcl;
	
    public static Vector _indexListeners = new Vector();

	public static IndexWriter _indexWriter = null;

	public static Object _lock = new Object();

	public static Date _lastUpdate = null;

	public static String _timeDir = "";

	public static Date _startTime = null;

	public static Date _endTime = null;

	public static boolean _isRemote = false;

	public static Directory _indexDirectory = null;

	public static IndexServerFeed _isf = null;

	public static boolean reset = false;

	public static String _isIPCache = "";

	public static int _isPortCache = 0;

	public static String _maxThreads = "4";

	public static IndexChangeTracker _ict = null;

	/**
	 * Writer preference means that a waiting close, optimize or delete blocks new readers. A
	 * steady stream of document adds therefore cannot hold off an exclusive operation
	 * indefinitely.
	 */
	private static final ReadWriteLock fReadWriteLock = new WriterPreferenceReadWriteLock();

	/**
	 * Set in a thread while it holds the read lock taken by startRead, so that finishRead releases
	 * only a lock that was acquired.
	 */
	private static final ThreadLocal fReadLocked = new ThreadLocal();

	
	
	private static IndexSearcher _indexSearcher;
	
	private static Object _sLock = new Object();
		
	public static boolean _indexProps = false;

	
	/**
	 * Initialize the index server client information, this comes from the
	 * server settings. It will also be set if we need to find the index
	 * server
	 */
	public static void initKeys() {
		try {
			_server = PrivServer.getPrivServer();
			String tmp = _server.getSetting("indexserver.index");

			String tml = _server.getSetting("indexserver.hostname");

			if (tml != null) {
				_initializationPresent = true;
				_isName = tml;
				_isServerId = _server.getSetting("server.id");

				tml = _server.getSetting("indexserver.tcpport");
			}

			tmp = _server.getSetting("index.propositions");

			// Only the presence of the setting matters. Any value, including "false", turns
			// propositions on.
			if (tmp != null) {
				_indexProps = true;
			}else{
				_indexProps = false;
			}

			tmp = _server.getSetting("index.maxthreads");

			if (tmp != null) {
				try {
					// The value is kept only if it parses as an integer. Otherwise _maxThreads
					// keeps its previous value.
					Integer.parseInt(tmp);
					_maxThreads = tmp;
				} catch (NumberFormatException nfe) {
					logger.info("Argument for maxThreads is not a number "
							+ tmp + " resetting to 2");
				}
			}

		} catch (Exception e) {
			System.out
					.println("Error reading initializations for indexserver, going with defaults "
							+ e);
			e.printStackTrace();
			// Fields set before the failure keep their values. Only the index server name goes
			// back to "none".
			_isName = "none";
		}

	}

	/**
	 * Get an index server client. Uses the configured index server if the
	 * hostname setting is present, otherwise looks one up.
	 * 
	 * @return an ISRHClient, or null if no index server was found
	 */
	public static ISRHClient getISClient() {		
		return getISClient(0);
	}

	public static ISRHClient getISClient(int whichServerToTry) {

		ISRHClient isc = null;
		// The server index is used only when no hostname is configured. With a configured hostname
		// it is ignored.
		if (!_initializationPresent) {
			ServerInfo si = getIndexServer(whichServerToTry);
			if (si != null) {
				_isName = si.getHostName();
				isc = new ISRHClient(si);
				isc.init();
			}
		} else {
			isc = new ISRHClient(_isName, new ObjectId(_isServerId));
			isc.init();
		}

		return isc;
	}

	/**
	 * Gets an IS if the indexserver.hostname setting is present, otherwise it
	 * looks for an IS configured for the machine. The configured case uses the
	 * settings indexserver.hostname and server.id.
	 * 
	 * @return the ISclient
	 */
	public static ISRHClient getISForServer() {

		ISRHClient isc = null;

		PrivServer ps = PrivServer.getPrivServer();
		String id = ps.getServerId().toString();
		String ipAdd = ps.getServerIPAddr();
		System.out.println("Trying to get IndexServer....");
		if (!_initializationPresent) {
			FindIndexServers fis = FindIndexServers.getInstance();
			// The cached address and port are passed to the lookup. After a successful lookup they
			// are refreshed and written to disk.
			ServerInfo info = fis.getISForServer(id, ipAdd, _isIPCache,
					_isPortCache);
			if (info != null) {
				_isName = info.getHostName();
				_isIPCache = info.getIPAddress();
				_isPortCache = info.getPortNumber();
				writeIS();
				logger.debug("Creating a new IndexServerClient to " + _isName);
				isc = new ISRHClient(info);
				isc.init();
			} else {
				System.out.println("Server info was null");
			}
		} else {
			isc = new ISRHClient(_isName, new ObjectId(_isServerId));
		}
		return isc;

	}

	/**
	 * Find an index for the current server. The path is built from the working
	 * directory, whether the server is remote or local, and the name of the
	 * root folder ("NONE" if it can't be found).
	 * 
	 * @return string path with the main root of the index
	 */
	public static String getIndexPrefix() {

		String fileSep = File.separator;

		String lwd = PrivServer.getWorkingDirectory();

		_server = PrivServer.getPrivServer();
		String rootType = "";
		String rootFile = "";

		try {
			Vector v = _server.getFolderPathToResource(_server.getRootFolderId(), _server.getRootFolderId());
			if (v != null) {
				// The last element of the path names the root folder. For example,
				// ".../maps/My:Root" gives "My_Root", and a local server then gets the prefix
				// "<working dir>/local/My_Root/".
				rootType = (String) v.get(v.size() - 1);
				rootFile = rootType.substring(rootType
						.lastIndexOf(File.separator) + 1);
				rootFile = rootFile.replace(':', '_');
			}

		} catch (ResioXcp e) {
			System.out.println("Exception getting path to root folder " + e);
			e.printStackTrace();
			rootFile = "NONE";
		}

		// This is the only place _isRemote is set, so init calls this method before anything that
		// tests it.
		_isRemote = _server.isRemote();
		if (_isRemote) {
			lwd += fileSep + "remote" + File.separator;
		} else {
			lwd += fileSep + "local" + File.separator;
		}

		lwd += rootFile + File.separator;

		return lwd;
	}

	/**
	 * Initialize the Index, this is the main point of control for building the
	 * index w/ documents. This either builds the index from scratch, if a
	 * previous index doesn't exist or if the index version is different from
	 * the code version. If none of these apply the existing index is opened.
	 * 
	 * @param forceReset
	 *            rebuild the index even if a valid version file is present
	 */
	public static void init(boolean forceReset) {

		try 	{
			//load custom log4j configuration if available
			if(new File("CMIndex.properties").exists())
				PropertyConfigurator.configure("CMIndex.properties");
		}catch (Exception e) 		{}
		
		logger.debug("\n\n++++++++++ Initializing the Index +++++++++\n\n");
		// initKeys must run first, because it sets _server, which is used on the next line.
		initKeys();

		// generate the masterACL DS
		_thisServerId = _server.getServerId();

		masterAcl = new MasterACL(_thisServerId);

		String lwd = getIndexPrefix();
		File f = new File(lwd);
		if (!f.exists()) {
			if (f.mkdirs() == false) {
				System.out.println("Could not make the directory: " + lwd);
			}
		}
		_indexFileName = lwd + _indexFileDirName;
		File versionFile = new File(lwd + "version");
		// _timeDir must be set before readTime, writeTime and readIS, since they build their file
		// paths from it.
		_timeDir = lwd;
		reset = false;

		try {
			// A rebuild is triggered if any of these holds: the index directory is missing, the
			// directory has no index, the on-disk version differs from _version, or the
			// notFinished marker shows that the last run was cut short. Changing _version
			// therefore forces a full rebuild on the next start.
			if (versionFile.exists() && !forceReset) 			{
				// Read the version string off disk to determine if we re-init
				{
					BufferedReader br = new BufferedReader(new FileReader(
							versionFile));
					String onDiskVersion = br.readLine();
					br.close();
					File indexDir = new File(_indexFileName);

					boolean ae = indexDir.exists();
					if (!ae) {
						System.out
								.println("Index directory is not present.  Creating it...");
						reset = true;
					} else if (!IndexReader.indexExists(_indexFileName)) {
						logger.debug("Directory present but no index.  Creating it.");
						reset = true;
					} else if (!onDiskVersion.equals(_version)) 					{
						logger.debug("Index versions are not equal.  Re-Creating it.");
						logger.debug("  On disk version is " + onDiskVersion
								+ " and code version is " + _version);
						writeVersionFile(versionFile);
						reset = true;
					} else if(CMIndex.markStartPresent() ){
						logger.debug("The markStart file is present.  The previous indexing run never finished, so we  should restart it.");
						reset = true;
					}
				}
			} else 		{
				// Write the version string onto the disk
				System.out
						.println("Version file is not present, so rebuild index or "
								+ forceReset);
				// The version file is written before the old index directory is removed. A crash
				// between the two steps is still caught on the next start by the missing index.
				writeVersionFile(versionFile);
				removeIndexDirs();
				reset = true;
			}

			// If the stored time cannot be read, the current time is used. The value is written
			// back either way, so the file exists after init.
			_lastUpdate = readTime();
			if(_lastUpdate == null)
				_lastUpdate = new Date();
			writeTime(_lastUpdate);

			// _isRemote was set by getIndexPrefix above. The cached index server address is only
			// kept for remote servers.
			if (_isRemote) 		{
				logger.debug("Reading cached IS values");
				readIS();
				logger.debug("Cached ip addres is " + _isIPCache + " port "
						+ _isPortCache);
			}

			//configure the document builder 
			DocumentBuilder._indexFileName = _indexFileName;
			// DocumentBuilder reads these statics, so they must be set before any builder job is
			// queued below.
			DocumentBuilder._stopWords = _stopWords;
				
			// A corrupt index found by gathering statistics is handled like a missing one: it
			// falls through to a rebuild.
			if (!reset) {
				IndexStatistics is = new IndexStatistics(_indexFileName);
				try {
					is.gatherStatistics();
					System.out.println(is.report());
				} catch (IndexCorruptEvt ice) {
					System.out
							.println("There was a problem opening the local index at "
									+ _indexFileName + " reseting it.");
					reset = true;
				}
			}
			if (!reset) {
				try {
					_indexDirectory = FSDirectory.getDirectory(_indexFileName, false);
					logger.debug("Set indexDirectory "
							+ (_indexDirectory == null));
					_indexInfo = new IndexInfo();
					// Stale Lucene lock files are removed before the first writer opens in
					// optimize(). Run later, this would delete the lock of a live writer.
					checkIndexLock();
					IndexReader.unlock(_indexDirectory);
					optimize();
					IndexChangeService.getIndexChangeService()
							.indexerFinished();
					setReady(true);
				} catch (Exception e) {
					// Any failure while opening the existing index falls through to the rebuild
					// branch below.
					reset = true;
				}

			}
			if (reset) 		{
				// The searcher and writer are closed and nulled so that reset() can recreate the
				// index files and getIndexWriter opens a fresh writer.
				closeIndex(false);
				try{
					if(_indexSearcher != null)
						_indexSearcher.close();
					if(_indexWriter != null)
						_indexWriter.close();
				}catch(Exception e){
					System.out.println("Exception closing index on reset");
				}finally{
					_indexWriter = null;
					_indexSearcher = null;
				}
				
				// The pools are created only once. On a later init, only their pending jobs are
				// dropped and the same threads are reused.
				if (_pool != null) {
					_pool.clearJobs();
					_htmlPool.clearJobs();
				} else {
					Properties p = new Properties();
					p.setProperty("maxThreads", _maxThreads);
					p.setProperty("minThreads", "1");
					p.setProperty("name", "BaseIndexing");

					_pool = new ThreadPoolImpl(p, _indexListeners);
					logger.debug("\n**********\n" + _pool.getStats()
							+ "**********\n\n");
					logger.debug("\n\n\nReset is " + reset);
					Properties p2 = new Properties();
					p2.setProperty("maxThreads", _maxThreads);
					p2.setProperty("minThreads", "1");
					p2.setProperty("name", "HTMLIndexing");
					p2.setProperty("start", "");
					_htmlPool = new ThreadPoolImpl(p2, _indexListeners);
					logger.debug("\n**********\n" + _htmlPool.getStats()
							+ "**********\n\n");
				}

				// reset() writes the notFinished marker before creating the empty index. A crash
				// from here on is detected as an unfinished run on the next start.
				reset();
				try {
					_indexDirectory = FSDirectory.getDirectory(
							_indexFileName, false);
					logger.debug("After reset Set indexDirectory "
							+ (_indexDirectory == null));
				} catch (IOException e) {
					logger
							.debug("IOException getting the index directory.  Bad error "
									+ e);
					e.printStackTrace();
				}

				_indexInfo = new IndexInfo(true);
				Vector v = CMIndex.getLocalResourcesAndHTMLJobs(null);
				Vector vr = (Vector) v.get(0);
				Vector vh = (Vector) v.get(1);

				// _totalResources counts only the non-HTML jobs, and updateProgress measures
				// completion against it. Both pools are given the combined total.
				_totalResources = vr.size();
				_totalHTMLResources = vh.size();

				logger.debug("\n\n\nThere are " + _totalResources
						+ " resources to index." + vr.size()
						+ " non-html and " + vh.size() + " html resources.");
				_pool.setTotalResources(_totalResources
						+ _totalHTMLResources);
				_htmlPool.setTotalResources(_totalResources
						+ _totalHTMLResources);
				_numCompleted = 0;
				if (_totalResources > 0) {
					_startTime = new Date();
					// MarkEndJob is appended after every resource job in the same queue, and it is
					// given both pools.
					vr.add(new MarkEndJob(_indexFileName, _pool, _htmlPool));
					_pool.addPendingJobs(vr);
				} else {
					// With no non-HTML resources, the run is marked finished and the index made
					// ready at once. This happens before any HTML jobs are queued, so readiness
					// here does not wait for them.
					markEnd();						
					optimize();
					IndexChangeService.getIndexChangeService().indexerFinished();
					setReady(true);
				}
				if (vh.size() > 0) {
					_htmlPool.addPendingJobs(vh);
				} else {
					System.out.println("There were no html resources to add");
				}

				logger.debug("Finished adding jobs to queues.");
			}

		} catch (Exception e) {
			System.out.println("Could not access index file " + _indexFileName
					+ " : " + e);
			e.printStackTrace();
			return;
		}
		logger.debug("Finished with init.");
		return;
	}

	public static boolean poolEmpty() {
		if (_pool == null) {
			return true;
		}
		return _pool.poolEmpty();
	}

	/**
	 * Update the progress dialog, if one is shown
	 * 
	 * @return count of finished items
	 */
	public synchronized static int updateProgress() {

		_numCompleted++;

		if (!_isRemote && _progressReporter != null) {
			_progressReporter.updateUnitsCompleted(_numCompleted,
					_totalResources);
			// The dialog is closed only when the count equals the non-HTML total exactly. Later
			// completions just keep counting.
			if (_numCompleted == _totalResources) {
				_progressReporter.setVisible(false);
				_progressReporter.dispose();
			}
		}

		return _numCompleted;
	}

	/**
	 * Construct a list of all the resources under a folder in a repository, use
	 * this to construct the progress list
	 * 
	 * @param resID
	 *            the folder to start searching underneath
	 * @return list of resources, folder and childs, some of these will be
	 *         folders passed to the indexer
	 */
	public static Vector getLocalResources(ObjectId resID) {
		Vector v = new Vector();

		Vector data = new Vector();
		try {

			if (resID == null) {
				data = PrivServer.getPrivServer().getRootFolderTOC();
			} else {
				data = PrivServer.getPrivServer().getFolderTOC(resID);
			}

			for (Iterator i = data.iterator(); i.hasNext();) {
				ResourceInfo ri = (ResourceInfo) i.next();
				v.add(ri);
				MIMEType mt = ri.getResourceMIMETypeRef();
				String majorType = mt.getMajorType();
				String minorType = mt.getMinorType();
				// Folders are listed before their contents, recursing depth first into project
				// folders.
				if (majorType.equals("x-nlk-project")) {
					v.addAll(getLocalResources(ri.getResourceId()));

				}
			}

		} catch (ResioXcp e) {
			System.out.println("Exception getting folder toc from privserver "
					+ e);
		}

		return v;
	}

	/**
	 * Construct a list of all the resources under a folder in a repository, use
	 * this to construct the progress list and the Jobs to be indexed
	 * 
	 * @param resID
	 *            the folder to start searching underneath
	 * @return Vector containing two elements Vr and Vh the resources and HTML
	 *         jobs respectively
	 */
	public static Vector getLocalResourcesAndHTMLJobs(ObjectId resID) {
		Vector vr = new Vector();
		Vector vh = new Vector();

		Vector data = new Vector();
		try {

			if (resID == null) {
				data = PrivServer.getPrivServer().getRootFolderTOC();
			} else {
				data = PrivServer.getPrivServer().getFolderTOC(resID);
			}

			for (Iterator i = data.iterator(); i.hasNext();) {
				ResourceInfo ri = (ResourceInfo) i.next();
				MIMEType mt = ri.getResourceMIMETypeRef();
				String majorType = mt.getMajorType();
				String minorType = mt.getMinorType();
				// A project folder is searched recursively, and it also falls through to the test
				// below, so the folder itself gets a job as well.
				if (majorType.equals("x-nlk-project")) {
					Vector nv = getLocalResourcesAndHTMLJobs(ri.getResourceId());
					vr.addAll((Vector) nv.get(0));
					vh.addAll((Vector) nv.get(1));
				}
				// Only text/html, text/x-html and text/x-url go to the HTML pool. Every other
				// type, folders included, goes to the regular pool.
				if (majorType.equals("text")
						&& (minorType.equals("html")
								|| minorType.equals("x-html") || minorType
								.equals("x-url"))) {
					vh.add(new DocumentBuilder(ri.getResourceId().toString(),
							true, true));
					// These counters add up across calls. Nothing here resets them.
					numHtmlAdded++;
				} else {
					vr.add(new DocumentBuilder(ri.getResourceId().toString(),
							true, true));
					numResAdded++;
				}

			}

		} catch (ResioXcp e) {
			System.out.println("Exception getting folder toc from privserver "
					+ e);
		}

		// The result always has two elements: index 0 holds the regular jobs and index 1 the HTML
		// jobs, each possibly empty.
		Vector vreturn = new Vector();
		vreturn.add(vr);
		vreturn.add(vh);

		return vreturn;
	}

	/**
	 * Write a version file to disk versions are used to determine when a
	 * complete rebuild of the index is necessary.
	 * 
	 * @param f
	 *            the file to write
	 */
	public static void writeVersionFile(File f) {
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(f));
			bw.write(_version);
			bw.close();
		} catch (IOException ioe) {
			System.out.println("Could not write version file");
		}

	}

	/**
	 * Write to disk the last time the index was updated
	 * 
	 * @param d
	 *            the time of the last update to the index
	 */
	public static void writeTime(Date d) {
		String toc = _timeDir;
		_lastUpdate = d;
		String s = new String(File.separator);
		if (!toc.endsWith("/")) {
			toc = toc.concat(s);
		}

		String fName = toc.concat("lastUpdate.txt");
		try {
			// The file holds a serialized Date rather than text. readTime must read it back with
			// ObjectInputStream.
			ObjectOutputStream oos = new ObjectOutputStream(
					new FileOutputStream(fName));
			oos.writeObject(d);
			oos.close();
		} catch (IOException ioe) {
			System.out.println("Could not write lastUpdate to " + fName);
			System.out.println(ioe);
		}
	}

	/**
	 * Read from disk the last time the index was updated
	 * 
	 * @return the last time the index was updated, or null if it can't be read
	 */
	public static Date readTime() {
		String toc = _timeDir;
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR, -2);
		Date d = null;

		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
					toc + "/lastUpdate.txt"));

			d = (Date) ois.readObject();
			ois.close();

		} catch (IOException ioe) {
			System.out.println("Could not read lastUpdate from " + toc
					+ "/lastUpdate.txt");
			System.out.println(ioe);
		} catch (ClassNotFoundException cnfe) {
			System.out.println("Could not read lastUpdate from " + toc
					+ "/lastUpdate.txt");
			System.out.println("Date class not found.");
			System.out.println(cnfe);
		}

		return d;
	}

	/**
	 * Write the cached index server ip address and port to the file
	 */
	public static void writeIS() {

		String toc = _timeDir;
		String s = File.separator;

		if (!toc.endsWith(s)) {
			toc = toc.concat(s);
		}

		String fName = toc.concat("iservercache");
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(fName));
			bw.write(_isIPCache + " " + _isPortCache);
			bw.close();
		} catch (IOException ioe) {
			System.out.println("Could not write version file");
		}

	}

	/**
	 * Read from disk the ip address and port of the machine's index server
	 */
	public static void readIS() {

		// If the file cannot be read, the cache stays empty with port -1.
		_isIPCache = "";
		_isPortCache = -1;

		String toc = _timeDir;
		String s = File.separator;

		if (!toc.endsWith(s)) {
			toc = toc.concat(s);
		}

		String fName = toc.concat("iservercache");

		try {
			BufferedReader br = new BufferedReader(new FileReader(fName));
			String in = br.readLine();

			br.close();

			logger.debug("Line is " + in);

			int isp = in.indexOf(' ');
			logger.debug("Sp is " + isp);

			_isIPCache = in.substring(0, isp);

			_isPortCache = Integer.parseInt(in.substring(isp + 1));

		} catch (IOException ioe) {
			logger.debug("Could not read version file");
		} catch (NumberFormatException nfe) {
			System.out.println("Error converting cached ip values");
		}

	}

	/**
	 * Get the index directory, note we could access the index file name
	 * directly
	 * 
	 * @return index directory
	 */
	public static String getIndexDir() {

		if (_indexFileName.lastIndexOf(File.separator) < 0) {

		}

		// Returns the parent path. For example, "/wd/local/Root/cmindex.luc" gives
		// "/wd/local/Root".
		return _indexFileName.substring(0, _indexFileName
				.lastIndexOf(File.separator));
	}

	/**
	 * Get the index file name, this is the same as _indexFileName
	 * 
	 * @return index file name
	 */
	public static String getIndexFileName() {
		return _indexFileName;
	}

	/**
	 * Remove a directory even if it is non-empty
	 */
	public static void removeIndexDirs() {
		File f = new File(_indexFileName);
		if (f.exists()) {
			try {
				// Only files directly inside the index directory are deleted. Failures are
				// ignored, and the directory itself is removed only if it ends up empty.
				File[] fList = f.listFiles();
				for (int i = 0; i < fList.length; i++) {
					fList[i].delete();
				}
				if (!f.delete()) {
					;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Write a marker file to the index directory when we start the index.
	 * It stays until the indexing run finishes.
	 */
	public static void markStart() {
		// The marker goes in the folder that contains the index directory, not inside it. For
		// example, "/wd/local/Root/cmindex.luc" gives "/wd/local/Root/notFinished".
		String indexDir = _indexFileName.substring(0, _indexFileName
				.lastIndexOf(File.separator) + 1);
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(indexDir
					+ "notFinished"));
			bw
					.write("This file is deleted when the indexer finishes.  if you're reading this, something bad has happened.");
			bw.close();
		} catch (IOException ioe) {
			System.out.println("Could not write markStart file");
		}
	}
	
	/**
	 * Check whether the markStart file is present
	 */
	public static boolean markStartPresent() {
		boolean b = false;
		String indexDir = _indexFileName.substring(0, _indexFileName
				.lastIndexOf(File.separator) + 1);
		try {
			File f = new File(indexDir+"notFinished");
			b=f.exists();
		} catch (Exception ioe) {
			System.out.println("Could not write markStart file");
		}
		return b;
	}

	/**
	 * Remove the markStart file when we've finished the index and store the
	 * index information.
	 */
	public static void markEnd() {

		String indexDir = _indexFileName.substring(0, _indexFileName
				.lastIndexOf(File.separator) + 1);
		try {
			File f = new File(indexDir + "notFinished");
			if (f.exists()) 			{
				f.delete();
				_indexInfo.store(); // this will only be executed once, because
									// we delete the file
			}
			return;
		} catch (Exception ioe) 		{
			System.out.println("Could not write markStart file");
		}

	}

	/**
	 * Reset the index: mark the start of an indexing run, create a new empty
	 * index and mark the index as not ready.
	 */
	public static void reset() {
		logger.debug("\n\n++++++++++ Resetting the Index +++++++++\n\n");
		markStart();

		IndexWriter iw = null;
		try 		{
			// create=true replaces any index already at this path with an empty one.
			iw = new IndexWriter(_indexFileName, new CMapAnalyzer(), true);
			iw.setSimilarity(new CMapSimilarity());
		} catch (IOException iwe) 		{
			System.out
					.println("Trying to reset the index and got an error: "
							+ iwe);
		} finally 		{
			if (iw != null) 			{
				try {
					iw.close();
				} catch (Exception e) {
					;
				}
			}
		}

		setReady(false);

	}

	/**
	 * Only logs the requested setting.
	 * 
	 * @param close
	 */
	public static void closeIndex(boolean close) {

		logger.debug("Setting closeIndex to " + close + " \n\n\n");
	}

	/**
	 * Close the index writer and reopen the index, need to do this after lots
	 * of deleting.
	 */
	public static void finalizeIndex() {
		try 		{
			startWrite();
			try 			{
				if (_indexWriter != null) {
					_indexWriter.close();
					_indexWriter = null;
				}
			} catch (NullPointerException npe) 			{
				System.out
						.println("NPE in CMIndex::FinalizeIndex::close, no worries");
			}
			IndexReader ir = null;
			// Opening and closing a reader here, then flagging CMQuery, makes the next query
			// reopen the index and see the changes.
			if (_indexDirectory != null) 			{
				ir = IndexReader.open(_indexDirectory);
			} else 			{
				ir = IndexReader.open(_indexFileName);
			}
			ir.close();
			closeSearcher(); // the next search must see the change
			logger.debug("Updated indexreader, shouldn't search before CMQuery.init()");
			CMQuery.needInit(true);
		} catch (IOException ioe) 		{
			System.out.println("CMIndex::finalizeIndex::IO exception : " + ioe);
			ioe.printStackTrace();
			return;
		} catch (DataAccessException e) 		{
			e.printStackTrace();
		} finally 		{
			finishWrite();
		}
	}

	/**
	 * Get an IndexSearcher for querying the index
	 * 
	 * @return IndexSearcher for querying the index
	 */
	public static IndexSearcher getIndexSearcher() 	{

		if (!isReady()) 		{
			return null;
		}

		try 		{
			// Lock the read-write lock to prevent reader from accessing the
			// index
			// in the middle of a cache update
			startWrite();
			// closeIndex is true whenever a writer was open, since documents may have been added
			// since the last searcher was built. The searcher is then rebuilt after the writer is
			// closed, so the new searcher sees those documents.
			boolean closeIndex = false;
			try {
				if (_indexWriter != null) {
					closeIndex = true;
					System.out.println("Closed the indexwriter");
					_indexWriter.close();
					_indexWriter = null;
				}
			} catch (NullPointerException npe) 			{
				System.out.println("NPE in CMIndex::Delete::close, no worries");
			} catch (IOException ioe) 			{
				System.out.println("IOException closing indexwriter");
				ioe.printStackTrace();
			}

			// create the searcher
			if(_indexSearcher == null || closeIndex){
				if (_indexSearcher != null) {
					_indexSearcher.close();
				}
				_indexSearcher = null;
				logger.debug("Indexsearcher is null, going to create it");
				synchronized (_sLock) {
					if (_indexSearcher == null) 					{
						try {
							_indexSearcher = new IndexSearcher(
									_indexFileName);
							_indexSearcher
									.setSimilarity(new CMapSimilarity());
						} catch (IOException ioe) {
							logger
									.debug("Could not open the indexsearcher");
							ioe.printStackTrace();
						}
					}
				} // unlock the object
			}

			// Returns null if the index is not ready, if the searcher could not be opened, or if
			// locking failed.
			return _indexSearcher;
		} catch (DataAccessException e) 		{
			e.printStackTrace();
		} catch (IOException e) 		{
			System.out.println("Error closing index searcher");
			e.printStackTrace();
		} finally 		{
			finishWrite();
		}
		return null;
	}

	/**
	 * Constructs the IndexWriter singleton if the writer is closed or it is
	 * uninitialized.
	 */
	public static void getIndexWriter() {
		if (_indexWriter == null) {
			logger.debug("IndexWriter is null, going to create it.");
			// Callers usually hold only the shared read lock, so several threads can get here
			// together. The second null test inside the monitor makes sure only one IndexWriter is
			// created.
			synchronized (_lock) {
				if (_indexWriter == null) // test again within the synchronized
				// objects
				{
					try {
						// Opened with create=false, so an index must already exist in
						// _indexDirectory. reset() creates it with create=true.
						_indexWriter = new IndexWriter(_indexDirectory,
								new CMapAnalyzer(), false);
						_indexWriter.setSimilarity(new CMapSimilarity());
						// Need to query again after opening the writer
						CMQuery.needInit(true);
						logger.debug("Created the IndexWriter.");
					} catch (IOException ioe) 					{
						logger
								.debug("CMIndex::getIndexWriter error opening index "
										+ ioe);

					}
				}
			} // unlock the object
		}
	}

	/**
	 * Method to write a single document to the index with proper synchronization
	 * 
	 * @param doc
	 *            Document to be written
	 */
	public static void writeIndex(Document doc) {
		try 		{
			// Adding takes only the shared side of the lock, so several builder threads can add
			// through the one IndexWriter at once. Closing the writer, optimizing, deleting and
			// rebuilding the searcher take the exclusive side, so they never run while an add is
			// in progress.
			startRead();
			if (doc != null) 			{
				getIndexWriter();
				_indexWriter.addDocument(doc);
				if (_isRemote) {
					addChange(new IndexChangeDocument("add", doc, new Date()));
				}
			} else {
				System.out.println("Document to be added was null. Nothing written.");
			}
		} catch (IOException ioe) 		{
			System.out.println("Error opening indexwriter file: " + ioe);
		} catch (DataAccessException e) 		{
			e.printStackTrace();
		} finally 		{
			try {
				finishRead();
			} catch (Exception e) 			{
				System.out.println("Exception trying to close index after addition"+ e);
				e.printStackTrace();
			}
		}
		return;
	}

	/**
	 * Method to write a collection of documents to the index with proper
	 * synchronization
	 * 
	 * @param v
	 *            A Vector of Document elements
	 */
	public static void writeIndex(Vector v) {
		logger.debug(" In writeIndex (Vector)");

		try 		{
			// Lock the read-write lock object for reader
			startRead();
			logger.debug("Adding " + v.size() + " documents ");
			int originalNumAdded = _numAdded;

			getIndexWriter();

			for (Enumeration e = v.elements(); e.hasMoreElements();) 			{
				Document d = (Document) e.nextElement();
				_indexWriter.addDocument(d);
				_numAdded++;
				if (_isRemote) {
					addChange(new IndexChangeDocument("add", d, new Date()));
				}
			}
			logger.debug("added " + (_numAdded - originalNumAdded) + " docs to the index");
		} catch (IOException ioe) 		{
			logger.debug("Error adding multiple documents: " + ioe);
		} catch (DataAccessException e) 		{
			e.printStackTrace();
		} finally 		{
			try {
				finishRead();
			} catch (Exception e) {				
				logger.debug("Exception trying to close indexwriter in writeIndex " + e);
			}
		}
	}

	/**
	 * This method will optimize the index merging the segments, speeding up
	 * processing on the index
	 */
	public static void optimize() 	{
		try 		{
			startWrite();
			logger.debug("Starting optimize of index.");
			try {

				getIndexWriter();
				// Runs under the exclusive lock and opens the writer if none is open yet.
				_indexWriter.optimize();
				logger.debug("Done optimizing index.");
			} catch (IOException ioe) {
				System.out.println("Error optimizing indexwriter file: " + ioe);
			}

		} catch (DataAccessException e) 		{			
			System.out.println("Couldn't access write lock, so skipping optimize" + e);
			e.printStackTrace();
		} finally 		{			
			finishWrite();
		}
	}

	/**
	 * This method is executed to remove stale lucene lock files from the
	 * index directory.
	 */
	public static void checkIndexLock() {
		if (_indexFileName == null) {
			return;
		}
		File f = new File(_indexFileName);
		File[] flist = f.listFiles();
		for (int i = 0; i < flist.length; i++) {

			// Only names starting with "luc" and ending with "lock" are removed.
			if (flist[i].getName().startsWith("luc")
					&& flist[i].getName().endsWith("lock")) {
				try {
					logger
							.debug("Deleting an extraneous lock file "
									+ flist[i].getName());

					flist[i].delete();
				} catch (SecurityException se) {
					System.out
							.println("Had a security exception removing lucene index lock "
									+ se);
				}
			}
		}

	}

	/**
	 * Remove documents from the index based on a term. This delete checks for
	 * the existence of the document before the index is opened for writing.
	 * 
	 * @param t
	 *            document term to be deleted
	 */
	public static void delete(Term t) {
		// Checking for matches before taking the write lock means a term with no documents never
		// closes the shared writer.
		if (CMQuery.findDocuments(t) == null) 		{
			return;
		}

		try 		{
			startWrite();
			try 			{
				// The writer is closed before the IndexReader deletes, because in Lucene a writer
				// and a deleting reader cannot both hold the index write lock.
				if (_indexWriter != null) {
					_indexWriter.close();
					_indexWriter = null;
				}
			} catch (NullPointerException npe) 			{
				System.out.println("NPE in CMIndex::Delete::close, no worries");
			}
			IndexReader ir = null;
			int deleted;
			if (_indexDirectory != null) 			{
				ir = IndexReader.open(_indexDirectory);
			} else 			{
				ir = IndexReader.open(_indexFileName);
			}
			deleted = ir.delete(t);
			logger.debug("CMIndex::delete term " + t.toString() + " deleted " + deleted + " elements.");
			// The deletion is passed on to the change tracker with its count, even when the count
			// is zero. addChange ignores it if no tracker is set.
			addChange(new IndexChangeDocument("del", t, new Date(), deleted));
			ir.close();
			closeSearcher(); // the next search must see the change
			logger.debug("Updated indexreader, shouldn't search before CMQuery.init()");
			CMQuery.needInit(true);
		} catch (IOException ioe) 		{
			System.out.println("CMIndex::delete::IO exception : " + ioe);
			ioe.printStackTrace();
			return;
		} catch (DataAccessException e) 		{
			e.printStackTrace();
		} finally 		{
			finishWrite();
		}

	}

	/**
	 * Delete a single resource from the index and remove it from the index
	 * information
	 * 
	 * @param personId
	 *            owner of the resource
	 * @param repoId
	 *            repository id
	 * @param resourceId
	 *            id of the resource to remove completely from the index
	 */
	public static void delete(ObjectId personId, ObjectId repoId,
			ObjectId resourceId) {
		delete(personId, repoId, resourceId, true);
	}

	public static void delete(ObjectId personId, ObjectId repoId,
			ObjectId resourceId, boolean clearIndexInfo) {
		delete(new Term("rid", resourceId.toString()));
		if (clearIndexInfo) {
			_indexInfo.clear(resourceId.toString());
		}
	}

	/**
	 * used to introspect into the index, for debugging purposes, this method
	 * catches all exceptions to test the index query and writing methods
	 */
	public static void dumpIndex() {

		IndexReader ir = null;

		try 		{
			ir = IndexReader.open(_indexDirectory);
			for (int i = 0; i < ir.maxDoc(); i++) 			{
				if (!ir.isDeleted(i)) 				{
					Document d = ir.document(i);
					System.out.println();

					String title = d.get("title");

					logger.debug("\n*********************************\nDocument " + i + " title " + title);

					String s = d.toString();
					StringBuffer sbuf = new StringBuffer(s);

					int index = s.indexOf("Text");
					int count = 0;

					// count moves each insertion point past the newlines already inserted. A match
					// at position 0 is skipped.
					while (index > 0) 					{
						sbuf.insert(index + count, "\n");
						count++;
						index = s.indexOf("Text", index + count + 1);
					}

					logger.debug(sbuf);

				}
			}
		} catch (Exception e) 		{
			System.out.println("Had an exception dumping index " + e);
		} finally 		{
			try 			{
				ir.close();
			} catch (Exception e) 			{
				System.out.println("Had an exception dumping index " + e);
			}
		}
		logger.debug("\n\nCycle Data:");
		_indexInfo.dump();
	}

	/**
	 * Lock the IO mutex to start reading the cache.
	 * 
	 * @throws DataAccessException
	 *             if error access read object
	 */
	public static void startRead() throws DataAccessException 	{
		// locking is only done once indexing has finished
		if (IndexChangeService.isIndexingFinished()) {
			// The read lock is taken only after IndexChangeService reports indexing finished.
			// While the first indexing run is going, adds from the pools do not block one another
			// or wait on a writer.
			try 			{
				fReadWriteLock.readLock().acquire();
				fReadLocked.set(Boolean.TRUE);
			} catch (InterruptedException e) 			{
				throw new DataAccessException("Custom cache cannot acquire read lock.", e);
			}
		}
		return;
	}

	/**
	 * Unlock the IO mutex to finish reading the cache.
	 */
	public static void finishRead() 	{
		// Call this exactly once for each startRead. It releases the read lock only if this
		// thread's startRead took it, even if indexing finished in between.
		if (fReadLocked.get() != null) {
			fReadLocked.set(null);
			fReadWriteLock.readLock().release();
		}
	}

	/**
	 * Lock the IO mutex to start writing the cache.
	 * 
	 * @throws DataAccessException
	 *             if error access write object
	 */
	public static void startWrite() throws DataAccessException {
		try 		{
			fReadWriteLock.writeLock().acquire();
		} catch (InterruptedException e) 		{
			throw new DataAccessException(
					"Custom cache cannot acquire write lock.", e);
		}
	}

	/**
	 * Unlock the IO mutex to finish writing the cache.
	 */
	public static void finishWrite() 	{
		fReadWriteLock.writeLock().release();
	}

	/**
	 * Write the index contents as framer expressions to the file framer.out.
	 */
	public static void dumpFramer() 	{
		IndexReader ir = null;
		BufferedWriter bw = null;
		try 		{
			bw = new BufferedWriter(new FileWriter("framer.out"));
			ir = IndexReader.open(_indexDirectory);
			for (int i = 0; i < ir.maxDoc(); i++) 			{
				if (!ir.isDeleted(i)) 				{
					Document d = ir.document(i);
					System.out.println();
					// Each live document becomes one frame-create expression, with its title,
					// concepts, phrases and in/out values.
					bw.write("( frame-create cmap-pool 'obj-name \"doc" + i
							+ "\"\n");

					String title = d.get("title");
					System.out.println("\n*********************************\nDocument "
							+ i + " title " + title);
					bw.write("  'title \"" + title + "\"\n");

					String in[] = d.getValues("in");
					String out[] = d.getValues("out");
					String concepts = d.get("idConcepts");
					String phrases = d.get("idPhrases");

					if (concepts != null) {
						bw.write("  'concepts (find-or-create \""
								+ concepts.replaceAll("\"", "\\\"") + "\")\n");
					}
					if (phrases != null) {
						bw.write("  'phrases (find-or-create \""
								+ phrases.replaceAll("\"", "\\\"") + "\")\n");
					}

					if (in != null) {
						for (int j = 0; j < in.length; j++) {
							bw.write("  'in  (make-prop \"in\" \""
									+ in[j].replaceAll("\"", "\\\"") + "\") \n");
						}
					}
					if (out != null) {
						for (int j = 0; j < out.length; j++) {
							bw.write("  'out (make-prop \"out\" \""
									+ out[j].replaceAll("\"", "\\\"") + "\") \n");
						}
					}
					bw.write(")\n");
				}
			}
			bw.close();
		} catch (IOException ioe) {
			System.out.println("Could not write framer file");
			ioe.printStackTrace();
		} catch (Exception e) 		{
			System.out.println("Had an exception dumping index " + e);
			e.printStackTrace();
		} finally 		{
			try 			{
				ir.close();
			} catch (Exception e) 			{
				System.out.println("Had an exception dumping index " + e);
			}
		}
	}

	/**
	 * Returns a boolean indicating if the Index is ready for queries and
	 * documents are indexed.
	 * 
	 * @return value concerning state of the index
	 */
	public static boolean isReady() {
		if (_ready) {
			logger.debug("Index is ready");
		} else {
			logger.debug("Index is not ready");
		}
		return _ready;
	}

	/**
	 * Sets the ready state of the index.
	 * 
	 * @param b
	 *            the state the index should be set to
	 */
	public static void setReady(boolean b) {
		logger.debug("Setting CMIndex ready = " + b);
		_ready = b;
	}

	/**
	 * Get the number of Indexing servers available
	 * 
	 * @return number of servers
	 * @see FindIndexServers
	 */
	public static int numIndexServers() {
		return FindIndexServers.getInstance().numIndexServers();
	}

	/**
	 * Get an IS server
	 * 
	 * @see FindIndexServers
	 * @param i
	 *            the number of the IsServer to get
	 * @return serverinfo for the server
	 */
	public static ServerInfo getIndexServer(int i) {
		return FindIndexServers.getInstance().getIndexServer(i);
	}

	/**
	 * add an IndexChangeDocument to the change tracker
	 * 
	 * @param d
	 *            which changed document to add
	 */
	public static void addChange(IndexChangeDocument d) 	{
		if (_ict != null) {
			_ict.add(d);
		}
	}

	public static void setICT(IndexChangeTracker ict) 	{
		_ict = ict;
	}

	public static IndexChangeTracker getICT() 	{
		return _ict;
	}
	
	/**
	 * Close the current indexsearcher
	 */
	public static void closeSearcher(){
		try{
			if(_indexSearcher != null)
				_indexSearcher.close();
			_indexSearcher = null;
		}catch(IOException ioe){
			logger.debug("Error closing indexsearcher "+ioe);
			ioe.printStackTrace();
		}
	}

	/**
	 * Add an IndexListener
	 * @param il IndexListener
	 */
	public static void addIndexListener(IndexListener il){
		_indexListeners.add(il);		
	}
}
