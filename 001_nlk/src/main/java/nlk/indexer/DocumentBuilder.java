/*
 * Turns one repository resource, or one discussion-thread message event, into Lucene documents and
 * passes them to CMIndex to be written. For a resource, run() fetches its ResourceInfo and
 * findOrCreateDoc builds a base document of identity, visibility and descriptive fields. A
 * type-specific add method, chosen by MIME major and minor type, then appends marker and text
 * fields and usually calls CMIndex.writeIndex itself. Projects, templates and concept maps go
 * through processResourceInfo instead, where indexConceptMap turns each concept's two-step links
 * through linking phrases into "in"/"out" fields and optional per-path property documents. Text
 * from PDF, Word, XML and plain-text resources is read from the local copy exposed by a
 * ResourceReader. Fields such as _allWords, _extraWords and _attempts persist across calls on one
 * instance, so state carries over between calls on the same builder.
 */
package nlk.indexer;

import edu.cyverix.net.proxy.URLProxyConn;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import nlk.acl.CmapACLManager;
import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.ExtDate;
import nlk.base.LinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.dtservice.DiscussionThread;
import nlk.dtservice.client.LocalDTProxy;
import nlk.dtservice.data.message.MessageHeader;
import nlk.event.dt.NewMsgAddedToDTEvt;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;

import org.apache.log4j.Logger;
import org.apache.lucene.document.DateField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.search.Hits;
import org.apache.poi.hdf.extractor.WordDocument;
import org.pdfbox.exceptions.CryptographyException;
import org.pdfbox.exceptions.InvalidPasswordException;
import org.pdfbox.pdfparser.PDFParser;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDDocumentInformation;
import org.pdfbox.util.PDFTextStripper;
import org.xml.sax.SAXException;

/**
 * Implements Runnable so a whole indexing job is one run() call; the per-instance fields below are
 * read and changed during that call.
 */
public class DocumentBuilder implements Runnable, Serializable {
	
	/**
	 * Unique string id of the resource
	 */
	private String _rid = "" ;

	
	public static String _indexFileName ;	// the name of the index file
	public static String [] _stopWords ;
	
	/**
	 * Shared static log4j logger; run() and the add methods report progress at debug level through
	 * it.
	 */
	public static Logger logger = Logger.getLogger(DocumentBuilder.class);


	private boolean _im = false ;
	/**
	 * Passed by run() as the indexChildren argument of processResourceInfo.
	 */
	private boolean _rec = true ;
	private NewMsgAddedToDTEvt _evt = null ; // nonnull if this builder was created for a dt message event
	/**
	 * Counts calls to attemptAgain on this instance; it is never reset, so MAX_ATTEMPTS applies
	 * over the builder's whole lifetime.
	 */
	private int _attempts = 0 ;
	private int MAX_ATTEMPTS = 3 ;
	/**
	 * Invoked at the end of run() on both the resource path and the message path, but not when
	 * run() returns early because findOrCreateDoc gave null.
	 */
	private Runnable _runOnExit = null ;
	
	/**
	 * Creates a builder for the resource with the given id
	 * @param rid
	 */	
	public DocumentBuilder(String rid) {
		this(rid, true, true, null);
	}
	
	public DocumentBuilder(String rid, Runnable onExit) {
		this(rid, true, true, onExit);
	}
	
	public DocumentBuilder(String rid, boolean im, boolean rec) {
		this(rid, im, rec, null);
	}
	
	/**
	 * Every resource-id constructor ends here; _evt stays null, which makes run() take the
	 * resource path rather than the message path.
	 */
	public DocumentBuilder(String rid, boolean im, boolean rec, Runnable onExit) {
		_rid = rid ;
		_im = im ;
		_rec = rec ;
		
		_evt = null ;
		_runOnExit = onExit ;
	}
	
	/**
	 * With _evt set, run() skips the resource lookup entirely and indexes only the event's message
	 * through addMessage(); no exit callback is ever run for such a builder.
	 */
	public DocumentBuilder(NewMsgAddedToDTEvt evt) {
		_rid = null ;
		_im = false ;
		_rec = false ;
		
		_evt = evt ;
		_runOnExit = null ;
	}
	
	/**
	 * Returns the resource id, which is null for builders created from a message event.
	 */
	public String getName() {
		return _rid ;
	}
	/**
	 * Starts out non-null, so the first processResourceInfo call adds a concepts field from it and
	 * then sets it to null; later calls on the same instance add nothing from it.
	 */
	private String _extraWords = "" ;
	/**
	 * Accumulates description, name, creator, owner and keyword text across every findOrCreateDoc
	 * call on this instance; it is never cleared, so a second call's words field also holds the
	 * first resource's text.
	 */
	private String _allWords = "" ;
	
	/**
	 * Creates text Field that is tokenized, indexed and stored in the index.
	 * Converts string value to lower case.
	 */
	public Field CMLCField(String name, String s) {
		// Null is treated as an empty value instead of failing. Angle brackets are replaced before
		// lowercasing, e.g. "A<B" becomes "A*lt*B" and then "a*lt*b".
		if (s == null) {
			s = "" ;
		}
		s = s.replaceAll(">", "*gt*") ;
		s = s.replaceAll("<", "*lt*") ;
		return Field.Text(name, s.toLowerCase()) ;
	}
	
	/**
	 * Creates text Field that is tokenized, indexed and stored in the index.
	 * Preserves the case of the text.
	 */
	public Field CMField(String name, String s) {
		if (s == null) {
			s = "" ;
		}
		
		// Same bracket replacement as CMLCField but the case is kept, so "A<B" is stored as
		// "A*lt*B".
		s = s.replaceAll(">", "*gt*") ;
		s = s.replaceAll("<", "*lt*") ;
		return Field.Text(name, s) ;
	}	

	/**
	 * Creates a Lucene document for a resource, given its unique string id.
	 * 
	 * It looks up the resource id and the mime type of the document so that we know
	 * which low-level indexing function to call
	 */
	public void run() {
		logger.debug("Starting document build for rid " + _rid) ;
		ResourceInfo ri = null ;
		// A null event means this builder was created from a resource id; event builders go to the
		// message branch at the end.
		if (_evt == null) {
			try {
				// A ResioXcp from this lookup skips all indexing for this id, but control still
				// reaches the exit callback.
				ri = PrivServer.getPrivServer().getResourceInfo(new ObjectId(_rid));
				// Map, template and project types go to processResourceInfo; every major type
				// listed in delayableResource is dispatched below by MIME type instead.
				if (!delayableResource(ri)) {
					processResourceInfo(ri, false, _rec) ;
				} else {
					Document doc = findOrCreateDoc(ri, false) ;
					// Returning here skips the progress update, the index-changed flag, the
					// end-of-build log and the exit callback.
					if (doc == null) {
						return ;
					}
					MIMEType mt = ri.getResourceMIMETypeRef() ;
					String majorType = mt.getMajorType() ;
					String minorType = mt.getMinorType() ;
		
					// The combined type is stored lowercased, e.g. major "text" and minor "plain"
					// give "text/plain"; each add method then appends its own marker fields and
					// writes the document.
					doc.add(CMLCField("mimeType", new String(majorType + "/" + minorType))) ;
		
					// Text subtypes are matched exactly, and both the plain and x- spellings are
					// accepted for url and html; any other text subtype is written with metadata
					// only, marked unknown.
					if (majorType.equals("text")) {
						if (minorType.equals("url") || minorType.equals("x-url")) {
							addURL(ri, doc) ;
						}
						else if (minorType.equals("html") || minorType.equals("x-html")) {
							addHTML(ri, doc) ;
						}
						else if (minorType.equals("xml")) {
							addXML(ri, doc) ;
						}
						else if (minorType.equals("plain")) {
						    addText(ri, doc) ;
						}
						else {
							System.out.println(" ***** Indexer did not recognize the text minor type") ;
							addUnknown(doc) ;
						}
					}
					else if (majorType.equals("application")) {
						if (minorType.equals("msword")) {
							addMSWord(ri, doc) ;
						}
						else if (minorType.equals("pdf")) {
							addPDF(ri, doc) ;
						}
						else {
							addUnknown(doc) ;
						}
					}
					else if (majorType.equals("image")) {
					    addImage(doc);
					}
					else if (majorType.equals("video")) {
					    addMovie(doc) ;
					}
					else if (majorType.equals("audio")) {
					    addAudio(doc) ;
					}
					else if (majorType.equals("x-cmapstylesheet")) {
					    addStyleSheet(doc) ;
					}
					else if (majorType.equals("x-cmapstylesheetgroup")) {
					    addStyleSheetGroup(doc);
					}
					else if (majorType.equals("x-cdt")) {
					    addDiscussionThread(ri, doc) ;
					}
					else if (majorType.equals("x-soup")) {
					    addSoup(ri, doc) ; 
					}
					else if (majorType.equals("x-nlk-alias")) {
					    addAlias(doc) ;
					}
					else if (majorType.equals("x-unknown")) {
					    addUnknown(doc) ;
					}
					else {
						addUnknown(doc) ;
					}
				}
				// Reached after either branch above when no exception escaped; progress is counted
				// once per resource, and the index is flagged as changed when CMIndex._isf is
				// present.
				CMIndex.updateProgress() ;
				if (CMIndex._isf != null) {
					CMIndex._isf.setIndexChanged(true) ;
				}
			} catch  (ResioXcp e) {
				System.out.println("Error getting resource info " + e) ;
				e.printStackTrace() ;
			} catch (Throwable t) {
				System.out.println("Caught a Throwable while indexing " + t) ;
				System.out.println("Resource info is " + ri) ;
				t.printStackTrace();
			}
			if (ri != null) {
				logger.debug("Ending document build for rid " + _rid + " = " + ri.getResourceName()) ;
			} else {
				logger.debug("Ending document build for rid " + _rid) ;				
			}
		} else {
			// Event builders index the message only; no resource info is fetched, and neither
			// progress nor the change flag is touched.
			addMessage() ;
		}
		// Runs once per run() call after logging, whether indexing succeeded or an exception was
		// caught above.
		if (_runOnExit != null) {
			_runOnExit.run() ;
		}
	}
	
	/**
	 * If the resource represents a project, knowledge model, concept map, or template, then the resource
	 * is indexed.
	 */
	void processResourceInfo(ResourceInfo ri, boolean resourceUsed, boolean indexChildren) {
		// Only resources reached through another resource are checked for cycles, so a top-level
		// request is never skipped here.
		if (resourceUsed) {
			if (CMIndex._indexInfo.cycleExists(ri.getResourceId().toString())) {
				return ;
			}
		}
		MIMEType mt = ri.getResourceMIMETypeRef() ;
		String majorType = mt.getMajorType() ;
		String minorType = mt.getMinorType() ;
		
		// A null document ends processing silently; findOrCreateDoc returns null when, for
		// example, a cached server or project id is missing and building the document throws.
		Document doc = findOrCreateDoc(ri, resourceUsed) ;
		if (doc == null) {
			return ;
		}
		try {
			// Consumed once per builder: the field is added and then nulled, so only the first
			// document processed here receives it.
			if (_extraWords != null) {
				doc.add(CMLCField("concepts", _extraWords)) ;
				_extraWords = null ;
			}
			
			if (resourceUsed) {
				doc.add(CMField("resourceUsed", "x")) ;
			} 
			else {
				doc.add(CMField("resourceNotUsed", "x")) ;
			}
			
			
			doc.add(CMLCField("mimeType", new String(majorType + "/" + minorType))) ;
			// Projects first register a folder node with no child, then handle the subtype, then
			// register the project's cached id with masterAcl through a ProjectACLLink under the
			// resource name. A project whose minor type is neither x-binary nor
			// x-nlk-knowledgemodel gets its fields but no writeIndex call in this branch.
			if (majorType.equals("x-nlk-project")) {
				// Add a child link info object
				CMIndex._indexInfo.addFolderNode(ri, null);
				if (minorType.equals("x-binary")) {
					addProject(doc) ;
				}
				else if (minorType.equals("x-nlk-knowledgemodel")) {
					addKnowledgeModel(doc) ;
				}
				ObjectId projId = ri.getCachedProjectId();
				CMIndex.masterAcl.addACL(projId, new ProjectACLLink(projId), ri.getResourceName());
				boolean isC4x = false ;
				if (isC4x) {
					Vector knowledgeModelContents = null ;
					try {
						knowledgeModelContents = PrivServer.getPrivServer().getFolderTOC(ri.getResourceId());
					} catch (ResioXcp e) {
						System.out.println("Got a resio exception reading the table of contents" + e);
					}
					if (knowledgeModelContents != null) {			
						for (int j = 0 ; j < knowledgeModelContents.size() ; j++) {
							ResourceInfo ri2 = (ResourceInfo)knowledgeModelContents.get(j) ;
							ObjectId projectId = ri2.getCachedProjectId() ;
							if (projectId == null) {
								ri2.cacheProjectId(ri.getResourceId());
							}
							ri2.cacheServerId(ri.getCachedServerId());
							CMIndex._indexInfo.addFolderNode(ri, ri2);
							if (!CMIndex._indexInfo.cycleExists(ri2.getResourceId().toString()) && !CMIndex._indexInfo.alreadyIndexed(ri2.getResourceId().toString())) {
								CMIndex._indexInfo.addIndexed(ri2.getResourceId().toString(), ri2.getResourceName()) ;
							}
						}
					}
				}
			}
			else if (majorType.equals("x-tpl")) {
				// Templates are indexed like concept maps but carry the template marker instead of
				// cmap.
				logger.debug("Adding a template");
				addConceptMap(ri, doc, true, false);
			}
			else if (majorType.equals("x-cmap")) {
				// addConceptMap marks the document as a map of maps and writes it once.
				if (ri.get("momFolderRef") != null) {
					addConceptMap(ri, doc, false, true);
				} else {
					logger.debug("Got a cmap");
					// Maps without the momFolderRef property are indexed as plain maps and marked
					// cmap.
					addConceptMap(ri, doc);
				}
			}
			else {
				System.out.println("We should have never - EVER - reached this statement!");
				System.out.println("Got something:" + majorType + " " + minorType);
				// Any other major type that reaches this point is written with metadata only,
				// marked unknown.
				addUnknown(doc);
			}
		}
		catch (Throwable t) {
			// Failures after the document was built are printed and swallowed; whether the
			// document was written depends on how far the type-specific method got.
			System.out.println("Caught a throwable in ProcessResourceInfo " + t) ;
			t.printStackTrace();
		}
	}
	
	
	/**
	 * Adds a Portable Document Format (PDF) document to the index. The document
	 * is parsed and its words are added to the index in addition to the standard fields
	 * shared by all types of documents
	 */
	private void addPDF(ResourceInfo ri, Document doc) {
		logger.debug("Adding a PDF document " + ri.getResourceName());
		if (doc != null) {
			String encrPw = "" ;
			URL indexThisUrl = null ;
			// The pdf marker is added before any parsing, so a PDF that fails to parse can still
			// be found as a pdf.
			doc.add(CMField("pdf", "x")) ;
			PDDocument pdfDocument = null ;
			try {
				// The reader is requested with unzip set to true, and the parser then opens the
				// file at the path part of the reader's URL.
				ResourceReader rd = getResourceReader(ri, true) ;
				if (rd != null) {					
					// Files over the size limit are not parsed; the document is still written
					// below with only its metadata and the pdf marker.
					if (!resourceTooBig(rd)) {
						indexThisUrl = rd.getURLToResource() ;
						
						FileInputStream fis = new FileInputStream(indexThisUrl.getFile());
						
						String words = null ;	
						String parseException = null ;
	
						// Errors thrown by parse() are outside the inner try, so they reach the
						// outer handlers and no hidComments field is added, but the document is
						// still written at the end.
						PDFParser parser = new PDFParser(fis);
						parser.parse();
						pdfDocument = parser.getPDDocument();
						try {
							if (pdfDocument != null) {
								// Encrypted files are decrypted with encrPw; a rejected password
								// or a decryption error is recorded as a hidden comment instead of
								// words.
								if (pdfDocument.isEncrypted()) {
									pdfDocument.decrypt(encrPw);
								}
						
								PDFTextStripper stripper = new PDFTextStripper();
								words = stripper.getText(pdfDocument) ;
								words.toLowerCase() ;
								// Author, title and keywords from the PDF metadata are added
								// lowercased; missing values become empty fields through
								// CMLCField's null handling.
								PDDocumentInformation info = pdfDocument.getDocumentInformation() ;
								if (info != null) {
									doc.add(CMLCField("author", info.getAuthor())) ;
									doc.add(CMLCField("title", info.getTitle())) ;
									doc.add(CMLCField("keywords", info.getKeywords())) ;		
								}
							}
						}
						catch (InvalidPasswordException e) {
							System.out.println("PDF document is encrypted");
							parseException = "pdf document is encrypted" ;
						}
						catch (CryptographyException e) {
							System.out.println("Error decrypting PDF document");
							parseException ="error decrypting pdf documenyt" ;
						}
						catch (IOException e) {
							System.out.println("Error opening PDF document");
							parseException = "error opening pdf document" ;
						}
						
						// put the parse results into the doc: either the text
						// or a hidden comment why the pdf doc couldn't be indexed by the parser
						if (words != null) {
							doc.add(CMLCField("words", words)) ;	 		
						} 
						else if (parseException != null) {
							doc.add(CMLCField("hidComments", parseException)) ;
						}
					}
					rd.closeResource();
				}
			}
			catch (Exception e) {
				System.out.println("Exception getting or parsing word file " + indexThisUrl) ;
				e.printStackTrace();
			}
			catch (Throwable t) {
				System.out.println("Throwable caught while parsing a PDF doc " + t) ;
				t.printStackTrace();
			}
			finally {
				// The parsed PDDocument is closed even when text extraction fails.
				try {
					if (pdfDocument != null) {
						pdfDocument.close() ;
					}
				} catch (IOException e) {
					System.out.println("Error closing pdf doc " + e) ;
					e.printStackTrace();
				}
			}
			// finally, write this document. If the parser could parse the doc succesfully,
			// the doc will have fields for all of its words in the repository. If not, it will
			// have a comment about the exception we caught
			CMIndex.writeIndex(doc) ;
		}
	}
	
	/**
	 * Returns true if we shouldn't try to parse the resource because it's too big
	 */
	private boolean resourceTooBig(ResourceReader rd) {
		// len stays -1 when the length lookup throws, so a resource of unknown size counts as
		// small and parsing goes ahead.
		double len = -1 ;
		final double MB = 1024.0 * 1024.0 ;
		double ln = - 1.0 ;
		
		try {
			double rlen = (double) rd.getResourceLength() ;
			// Size in MiB: 6,291,456 bytes / 1,048,576 = 6.0, which is over the limit of 5 below;
			// exactly 5.0 is not.
			len = rlen / MB ;
			logger.debug("Resource " + rd.getResourceInfo().getResourceName() + " has size " + len + " / " + rlen) ;
		} catch (ResioXcp x) {
			x.printStackTrace();
		}
		if (len > 5) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Adds a microsoft word document to the index. The word doc is parsed and its words
	 * are added to the index in addition to the standard fields shared by all types
	 * of documents.
	 */
	private void addMSWord(ResourceInfo ri, Document doc) {
		if (doc != null) {
			
			String fileName = "" ;
			
			// As in addPDF, the msword marker is set before parsing, so documents whose parse
			// fails still carry it.
			doc.add(CMField("msword", "x")) ;
			FileInputStream fis = null ;	
			try {
				ResourceReader rd = getResourceReader(ri, true) ;
				if (rd != null) {
					if (!resourceTooBig(rd)) {
						URL url = rd.getURLToResource();
						fis = new FileInputStream(url.getFile());
						// The POI HDF extractor reads the stream and writes the plain text of the
						// whole document into the StringWriter.
						WordDocument wordDocument = new WordDocument(fis);
						StringWriter writer = new StringWriter();
						wordDocument.writeAllText(new PrintWriter(writer));
						String s = writer.toString() ;
						if (s != null) {
							// The extracted text is added as a lowercased words field beside the
							// one findOrCreateDoc already added.
							doc.add(CMLCField("words", s)) ;	
						}
					}
					rd.closeResource();
				}
			}
			catch (Exception e) {
				System.out.println("Exception getting or parsing word file " + fileName) ;
				e.printStackTrace();
			}
			catch (Throwable t) {
				System.out.println("Throwable caught while parsing a word doc " + t) ;
				t.printStackTrace();
			}
			finally {
				// The input stream is closed even on parse failure; the document is then written
				// whenever doc is non-null.
				try {
					if (fis != null) {
						fis.close() ;
					}
				} catch (IOException e) {
					System.out.println("Error closing pdf doc " + e) ;
					e.printStackTrace();
				}
			}
			CMIndex.writeIndex(doc) ;
		}
	}
	

	/**
	 * Removes the carriage returns from an input string to facilitate indexing
	 */
	public String stripChars(String docText) {
		// docText must be non-null. Each CR and LF becomes one space, so "a\r\nb" turns into "a
		// b" with two spaces, which keeps a label on one line inside the tokens idxLabel builds.
		String s = docText ;
		s = s.replace('\r', ' ') ;
		s = s.replace('\n', ' ') ;
		
		return new String(s) ;
	}
	
	/**
	 * Returns true if the resource is indexed according to its MIME type instead of
	 * through processResourceInfo
	 */
	public boolean delayableResource(ResourceInfo ri) {
		// The eleven major types in this list are dispatched by MIME type in run(); everything
		// else, such as x-cmap, x-tpl and x-nlk-project, goes to processResourceInfo.
		MIMEType mt = ri.getResourceMIMETypeRef() ;
		String majorType = mt.getMajorType() ;
		
		boolean retval = false ;
		
		if (majorType.equals("text") || majorType.equals("image") || majorType.equals("video") || 
				majorType.equals("application") || majorType.equals("audio") || majorType.equals("x-unknown") ||
				majorType.equals("x-cmapstylesheet") || majorType.equals("x-cmapstylesheetgroup") ||
				majorType.equals("x-cdt") || majorType.equals("x-soup") || majorType.equals("x-nlk-alias")) {
			retval = true ;
		}
		return retval ;
	}

	/**
	 * Surrounds a concept or link label with the delimiters '|'.
	 */
	private String delimitText(String linkField) {
		// E.g. "notes" becomes "|notes|"; conceptResource uses this for the resource names.
		linkField = "|" + linkField + "|" ;
		return linkField ;
	}
	
	/**
	 * Returns the label of a node between the delimiters '|', followed by the node's id.
	 */
	public String idxLabel(Node n) {
		// With the label "Water\ncycle" and id X1 this yields "|Water cycle|X1"; the pipes keep
		// multi-word labels apart from the id within one token string.
		String ans = "|" + stripChars(n.getLabel()) + "|" + n.getId() ;
		return ans ;
	}
	
	/**
	 * Returns true if we have not attempted this indexing operating more than MAX_ATTEMPTS
	 */
	public boolean attemptAgain() {
		// The counter rises before the test, so with MAX_ATTEMPTS at 3 the first three calls
		// return true and the fourth and later calls return false.
		_attempts++ ;
		if (_attempts > MAX_ATTEMPTS) {
			return false ;
		}
		return true ;
	}
	
	/**
	 * Builds a Pair per concept keyed by idxLabel, plus two adjacency tables: a concept's incoming
	 * list holds the concepts two steps back through a linking phrase, and its outgoing list holds
	 * those two steps forward. Concepts with no incoming list become roots, and numberNodes fills
	 * in depth, height and descendant counts from them. Returns the table of Pairs.
	 */
	public Hashtable numberConceptMap(ConceptMap cmap) {
		Hashtable numberingTable = new Hashtable() ;
		Hashtable incomingByLabel = new Hashtable() ;
		Hashtable outgoingByLabel = new Hashtable() ;
		
		Enumeration conceptRefs = cmap.getConceptRefs() ;
		while (conceptRefs.hasMoreElements()) {
			Concept concept = (Concept)conceptRefs.nextElement() ;
			Node iCon ;
			Node iCon2 ;
			
			numberingTable.put(idxLabel(concept), new Pair()) ;
			if (concept.hasIncomingConnections()) {
				Enumeration incomingConnections = concept.getIncomingConnectionRefs() ;
				while (incomingConnections.hasMoreElements()) {
					Connection connection = (Connection)(incomingConnections.nextElement());
					Node n1 = connection.getFirstNodeRef() ;
					Node n2 = connection.getSecondNodeRef() ;
					
					// Each connection joins a concept and a linking phrase; whichever end is a
					// LinkingPhrase becomes the middle of the hop, and if n1 is not one, n2 is
					// taken.
					if (n1 instanceof LinkingPhrase) {
						iCon = n1 ;
						iCon2 = n2 ;
					}
					else {
						iCon = n2 ;
						iCon2 = n1 ;
					}
					// Walks the phrase's own incoming connections to reach the concept before it;
					// for A -> p -> C, |A|id is added to C's incoming list.
					Enumeration incomingConnections2 = iCon.getIncomingConnectionRefs() ;
					while (incomingConnections2.hasMoreElements()) {
						Connection connection2 = (Connection)incomingConnections2.nextElement() ;
						Node n3 = connection2.getFirstNodeRef() ;
						Node n4 = connection2.getSecondNodeRef() ;
						Node ln ;
						Node fn ;
						if (n3 instanceof LinkingPhrase) {
							ln = n3 ;
							fn = n4 ;
						}
						else {
							ln = n4 ;
							fn = n3 ;
						}
						
						// Lists are created on first use and put back under the same key;
						// duplicates are kept, so two separate phrases from A to C add A twice.
						Vector vec = (Vector)(incomingByLabel.get(idxLabel(concept))) ;
						if (vec == null) {
							vec = new Vector() ;	
						}
						vec.add(idxLabel(fn)) ;
						incomingByLabel.put(idxLabel(concept), vec) ;				
					}
				}
			}
			if (concept.hasOutgoingConnections()) {
				Enumeration outgoingConnections = concept.getOutgoingConnectionRefs() ;
				while (outgoingConnections.hasMoreElements()) {
					Connection connection = (Connection)(outgoingConnections.nextElement());
					Node n1 = connection.getFirstNodeRef() ;
					Node n2 = connection.getSecondNodeRef() ;
					
					if (n1 instanceof LinkingPhrase) {
						iCon = n1 ;
						iCon2 = n2 ;
					}
					else {
						iCon = n2 ;
						iCon2 = n1 ;
					}
					
					// Mirror of the incoming walk: C -> p -> B adds |B|id to C's outgoing list,
					// which numberNodes follows downward.
					Enumeration outgoingConnections2 = iCon.getOutgoingConnectionRefs() ;
					while (outgoingConnections2.hasMoreElements()) {
						Connection connection2 = (Connection)outgoingConnections2.nextElement() ;
						Node n3 = connection2.getFirstNodeRef() ;
						Node n4 = connection2.getSecondNodeRef() ;
						Node fn ;
						Node ln ;
						if (n3 instanceof LinkingPhrase) {
							ln = n3 ;
							fn = n4 ;
						}
						else {
							ln = n4 ;
							fn = n3 ;
						}
						
						Vector vec = (Vector)(outgoingByLabel.get(idxLabel(concept))) ;
						if (vec == null) {
							vec = new Vector() ;	
						}
						vec.add(idxLabel(fn)) ;
						outgoingByLabel.put(idxLabel(concept), vec) ;
					}
				}	
			}
		}
		
		// A root is any concept with no incoming two-step path; a map in which every concept has
		// one, such as a pure cycle, gets no roots, and its Pairs keep their initial values.
		Vector roots = new Vector() ;
		Enumeration iEnum = numberingTable.keys() ;
		while (iEnum.hasMoreElements()) {
			String conceptLabel = (String)(iEnum.nextElement()) ;
			if (incomingByLabel.get(conceptLabel) == null) {
				roots.add(conceptLabel) ;			
			}
		}
		
		for (int j = 0 ; j < roots.size() ; j++) {
		}
		numberNodes(roots, numberingTable, incomingByLabel, outgoingByLabel) ;
		Enumeration ienum = numberingTable.keys() ;
		while (ienum.hasMoreElements()) {
			String key = (String)(ienum.nextElement()) ;
			Pair p = (Pair)numberingTable.get(key) ;
		}
		return numberingTable ;
	}
	
	/**
	 * Runs the recursive numbering from each root at depth 0; visited flags are shared across
	 * roots, so a concept reachable from two roots is walked only along the first root's path.
	 */
	public void numberNodes(Vector roots, Hashtable lookupTable, Hashtable incomingEdges, Hashtable outgoingEdges) {
		Enumeration iEnum = roots.elements() ;
		while (iEnum.hasMoreElements()) {
			String root = (String)(iEnum.nextElement()) ;
			numberNodes(root, lookupTable, incomingEdges, outgoingEdges, 0) ;
		}
	}

	/**
	 * Computes the distance from the top, the distance from the leaves and the number
	 * of descendants of the nodes reachable from root
	 */
	public int numberNodes(String root, Hashtable lookupTable, Hashtable incomingEdges, Hashtable outgoingEdges, int distFromTop) {
		int distFromLeaves = 0 ;
		int maxDistFromLeaves = 0 ;
		int kc = 0 ;
		Vector outgoing = (Vector)outgoingEdges.get(root) ;
		
		if (outgoing != null) {
			for (Enumeration ienum = outgoing.elements() ; ienum.hasMoreElements() ;) {
				String ie = (String)ienum.nextElement() ;
				Pair p0 = (Pair)lookupTable.get(ie) ;
				// A child is recursed into only the first time it is met; an already visited child
				// contributes height 0, but its current numKids still counts toward kc.
				if (p0 != null && p0.visited == false) {
					p0.visited = true;
					lookupTable.put(ie, p0) ;
					distFromLeaves = numberNodes(ie, lookupTable, incomingEdges, outgoingEdges, distFromTop + 1) ;
				}
				else {
					distFromLeaves = 0 ;
				}
				if (distFromLeaves >= maxDistFromLeaves) {
					maxDistFromLeaves = distFromLeaves ;
				}
				// kc adds each child plus its descendants: for A -> B -> C, C gets 0, B gets 0 + 1
				// = 1 and A gets 1 + 1 = 2.
				kc += (p0.numKids + 1) ;
			}
		}
		Pair p = (Pair)lookupTable.get(root) ;
		// Min and max against the Pair's initial MAX_VALUE and MIN_VALUE make the first visit set
		// both values. For A -> B -> C from root A, C ends with top 2 and leaves 0 and returns 1,
		// B with top 1 and leaves 1 and returns 2, and A with top 0 and leaves 2 and returns 3.
		p.distFromTop = Math.min(p.distFromTop, distFromTop) ;
		p.distFromLeaves = Math.max(p.distFromLeaves, maxDistFromLeaves) ;
		p.numKids = kc ;
		
		lookupTable.put(root, p) ;
		return (maxDistFromLeaves + 1) ;
	}
	
	
	
	/**
	 * Per-concept numbering record; the extreme initial values mark a value as not yet set for the
	 * min/max updates in numberNodes, and visited stops a concept from being walked twice.
	 */
	public class Pair {
		public int distFromTop = Integer.MAX_VALUE ;
		public int distFromLeaves = Integer.MIN_VALUE ;
		public int numKids = 0 ;
		public boolean visited = false ;

		public Pair() { }
		public Pair(int distFromTop, int distFromLeaves, int numKids) {
			this.distFromTop = distFromTop ;
			this.distFromLeaves = distFromLeaves ;
			this.numKids = numKids ;
		}
	}
	
	/**
	 * Indexes a concept map.
	 * 
	 * The following document fields are added for the cmap:
	 * Name: concepts	Explain: Contains the title and the full text of each concept in the cmap
	 * Name: idConcepts	Explain: Contains a concept label with its guid
	 * Name: links Explain: Contains the linking phrases within the cmap
	 * Name: idPhrases	Explain: Contains the phrase + guid of the phrases
	 * Name: in		Explain: Examples of all well formed sequences of connections which end on the
	 * 					indicated concept
	 * Name: inLinks Explain: The count of the in field for a concept
	 * Name: out	Explain: Examples of all well formed sequences of connections in which 
	 * 					the head of the connection is the indicated concept
	 * Name: outLinks Explain: The count of the out field for a concept
	 * Name: resource Explain: Contains the resources which the cmap uses
	 * Name: usesResource Explain: A stub which tells that this resource actually uses a resource (as opposed to having one)
	 * Name: conceptResource Explain: The concepts which use a resource
	 * Name: dispComment, hidComment Explain: The displayed and hidden comments
	 * Name: words	Explain: Concepts, linking phrases and comments
	 * 
	 * When properties are indexed, a separate document with the fields cmProp, field1,
	 * field2 and field3 is written for each sequence of connections.
	 */
	public void indexConceptMap(Document doc, ConceptMap cmap, String title, ResourceInfo ri) {
		if (cmap != null) {
			Vector v0 = new Vector() ;	// documents which have been added to the index
			// Fields left out of each property document: copyFields copies every other field the
			// main document holds at that moment, that is, the identity and metadata fields,
			// without the map's own path, resource and word fields.
			String [] propertyDocFields = {"cmap", "c0", "c1", "c2", "c3", "co", "in", 
					"inLinks",
					"out", 
					"outLinks",
					"resource",
					"usesResource", "conceptResource", "words"} ;
			
			StringBuffer conceptField = new StringBuffer() ;
			StringBuffer idConceptField = new StringBuffer() ;
			StringBuffer linkField = new StringBuffer() ;
			StringBuffer idLinkField = new StringBuffer() ;
			StringBuffer displayComments = new StringBuffer() ;
			StringBuffer notDisplayComments = new StringBuffer() ;
			
			boolean linkingPhraseFound = false ;
			boolean displayCommentsFound = false ;
			boolean notDisplayCommentsFound = false ;
			
			// The map title leads the concepts text, so a search on the map name also matches the
			// concepts field.
			conceptField.append(title) ;
			conceptField.append(" ") ;
			Vector resourceInfos = new Vector() ;
		
			Enumeration ienum = cmap.getConceptRefs() ;
			
			while (ienum.hasMoreElements()) {
				Concept con = (Concept)ienum.nextElement() ;
				conceptField.append(stripChars(con.getLabel())) ;
				conceptField.append(" ") ;
				
				// Each concept adds "{ |label|id } " to idConcepts, e.g. "{ |Water|X1 } ".
				idConceptField.append("{ ") ;
				idConceptField.append(idxLabel(con)) ;
				idConceptField.append(" }") ;
				idConceptField.append(" ") ;
				
				int inCount = 0 ;
				int outCount = 0 ;
				Node iCon, iCon2 ;
				
				if (con.hasIncomingConnections()) {
					Enumeration incomingConnections = con.getIncomingConnectionRefs() ;
					while (incomingConnections.hasMoreElements()) {
						Connection connection = (Connection)(incomingConnections.nextElement());
						Node n1 = connection.getFirstNodeRef() ;
						Node n2 = connection.getSecondNodeRef() ;
						
						if (n1 instanceof LinkingPhrase) {
							iCon = n1 ;
							iCon2 = n2 ;
						}
						else {
							iCon = n2 ;
							iCon2 = n1 ;
						}
						// Same two-hop walk as numberConceptMap: for A -> p -> C, C's document
						// gets the in value "{ |C|idC } { |p|idp } { |A|idA }", with the target
						// concept first.
						Enumeration e2 = iCon.getIncomingConnectionRefs() ;
						while (e2.hasMoreElements()) {
							Connection c2 = (Connection)e2.nextElement() ;
							Node n3 = c2.getFirstNodeRef() ;
							Node n4 = c2.getSecondNodeRef() ;
							
							Node ln ;
							Node fn ;
							if (n3 instanceof LinkingPhrase) {
								ln = n3 ;
								fn = n4 ;
							}
							else {
								ln = n4 ;
								fn = n3 ;
							}
							doc.add(CMField("in", "{ " +  idxLabel(con) + " } { " + idxLabel(iCon) + " } { " + idxLabel(fn) + " }")) ;
							
							// With property indexing on, each path also becomes its own document
							// marked cmProp, with field1 to field3 holding the source, phrase and
							// target labels in reading order; these documents are collected in v0
							// and written after the main fields.
							if (CMIndex._indexProps) {
								Document d2 = copyFields(doc, propertyDocFields) ;
								d2.add(CMField("cmProp", "x")) ;
								d2.add(CMField("field1", stripChars(fn.getLabel()))) ;
								d2.add(CMField("field2", stripChars(iCon.getLabel()))) ;
								d2.add(CMField("field3", stripChars(con.getLabel()))) ;
								v0.add(d2) ;	
							}	
							
							// inCount counts two-hop paths, not connections: one phrase fed by two
							// concepts gives 2.
							inCount++ ;
						}
					}		
					// Written as "|label|id n", and only for concepts that have incoming
					// connections.
					doc.add(CMField("inLinks", idxLabel(con) + " " + String.valueOf(inCount))) ;
				}
				
				if (con.hasOutgoingConnections()) {
					Enumeration outgoingConnections = con.getOutgoingConnectionRefs() ;
					while (outgoingConnections.hasMoreElements()) {
						Connection connection = (Connection)(outgoingConnections.nextElement());
						Node n1 = connection.getFirstNodeRef() ;
						Node n2 = connection.getSecondNodeRef() ;
						if (n1 instanceof LinkingPhrase) {
							iCon = n1 ;
							iCon2 = n2 ;
						}
						else {
							iCon = n2 ;
							iCon2 = n1 ;
						}
						
						Enumeration e2 = iCon.getOutgoingConnectionRefs() ;
						while (e2.hasMoreElements()) {
							Connection c2 = (Connection)e2.nextElement() ;
							Node n3 = c2.getFirstNodeRef() ;
							Node n4 = c2.getSecondNodeRef() ;
							
							Node ln ;
							Node fn ;
							if (n3 instanceof LinkingPhrase) {
								ln = n3 ;
								fn = n4 ;
							}
							else {
								ln = n4 ;
								fn = n3 ;
							}
							
							// Same format as in, with the path running forward from this concept,
							// which is still the first token.
							doc.add(CMField("out", "{ " +  idxLabel(con) + " } { " + idxLabel(iCon) + " } { " + idxLabel(fn) + " }")) ;
							if (CMIndex._indexProps) {
								Document d2 = copyFields(doc, propertyDocFields) ;						
								d2.add(CMField("cmProp", "x")) ;
								// For outgoing paths field1 is this concept and field3 the far
								// concept, so property documents for both directions read source,
								// phrase, target.
								d2.add(CMField("field1", stripChars(con.getLabel()))) ;
								d2.add(CMField("field2", stripChars(iCon.getLabel()))) ;
								d2.add(CMField("field3", stripChars(fn.getLabel()))) ;
								v0.add(d2) ;	
				
							}
							outCount++ ;
						}
					}
					doc.add(CMField("outLinks", idxLabel(con) + " " + String.valueOf(outCount))) ;
				}
			
				// Add the resource (if any) this concept uses to the document			
				if (con.hasResourceGroups()) {
					Enumeration resourceGroupRefs = con.getResourceGroupRefs() ;
					while (resourceGroupRefs.hasMoreElements()) {
						ResourceGroup resourceGroup = (ResourceGroup)resourceGroupRefs.nextElement() ;
						Enumeration resourceLinkRefs = resourceGroup.getResourceLinkRefs() ;
						while (resourceLinkRefs.hasMoreElements()) {
							ResourceLink resourceLink = (ResourceLink)resourceLinkRefs.nextElement() ;
							String name = resourceLink.getResourceName() ;
							String desc = resourceLink.getResourceDescription() ;
							String cachedName = resourceLink.getCachedResourceName() ;
							MIMEType mt = resourceLink.getCachedResourceMIMEType() ;
							ResourceReference resourceReference = resourceLink.getResourceReferenceRef() ;
							ObjectId sid = resourceReference.getServerId() ;
							ObjectId pid = resourceReference.getProjectId() ;
							ObjectId rid = resourceReference.getResourceId() ;
							
							// Resources are keyed by server, project and resource ids joined with
							// '*'; the trailing " x" is part of the stored resource value.
							String key = sid.toString() + "*" + pid.toString() + "*" + rid.toString() ;
							doc.add(CMField("resource", key + " x")) ;
							doc.add(CMField("usesResource", "x")) ;
							// The ResourceLink objects are collected and passed to addChildren
							// once all concepts have been read.
							resourceInfos.add(resourceLink) ;
							
							// conceptResource is an index of the concepts which use a resource
							// we order the fields separated by commas
							doc.add(CMField("conceptResource", idxLabel(con) + "," + key + "," + delimitText(name) + ","	+ delimitText(cachedName) + "," + mt)) ;
						}
					}
				}
				
				// Display comments

				if (con.get("COMMENT_DISPLAY") != null) {
					// Comments from concepts and then from linking phrases are appended in
					// enumeration order, each with a leading space.
					displayComments.append(" ") ;
					displayComments.append((String)con.get("COMMENT_DISPLAY")) ;
					displayCommentsFound = true ;		
				}
				if (con.get("COMMENT_NOT_DISPLAY") != null) {
					notDisplayComments.append(" ") ;
					notDisplayComments.append((String)con.get("COMMENT_NOT_DISPLAY")) ;
					notDisplayCommentsFound = true ;
				}
			}
			
			CMIndex._indexInfo.addChildren(ri, resourceInfos) ;
			
			// Linking phrases feed links and idPhrases but never the concepts field.
			ienum = cmap.getLinkingPhraseRefs() ;
			while (ienum.hasMoreElements()) {	
				LinkingPhrase lp = (LinkingPhrase)ienum.nextElement() ;
				linkField.append(stripChars(lp.getLabel())) ;
				linkField.append(" ") ;
				idLinkField.append("{ ") ;
				idLinkField.append(idxLabel(lp)) ;
				idLinkField.append(" }") ;
				
				idLinkField.append(" ") ;
				linkingPhraseFound = true ;
				
				// Display comments
				if (lp.get("COMMENT_DISPLAY") != null) {
					displayComments.append(" ") ;
					displayComments.append((String)lp.get("COMMENT_DISPLAY")) ;
					displayCommentsFound = true ;		
				}
				if (lp.get("COMMENT_NOT_DISPLAY") != null) {
					notDisplayComments.append(" ") ;
					notDisplayComments.append((String)lp.get("COMMENT_NOT_DISPLAY")) ;
					notDisplayCommentsFound = true ;
				}
			}
			
			// concepts is lowercased but idConcepts keeps case, so label case survives only in the
			// id fields.
			doc.add(CMLCField("concepts", conceptField.toString())) ;
			doc.add(CMField("idConcepts", idConceptField.toString()));
			
			// links, idPhrases and the two comment fields are added only when something was found,
			// while concepts and words are always added.
			if (linkingPhraseFound) {
				doc.add(CMLCField("links", linkField.toString())) ;
				doc.add(CMField("idPhrases", idLinkField.toString())) ;
			}
			if (displayCommentsFound) {
				doc.add(CMLCField("dispComment", displayComments.toString())) ;
			} 
			if (notDisplayCommentsFound) {
				doc.add(CMLCField("hidComment", notDisplayComments.toString())) ;
			}
			// words joins all four texts with single spaces, so empty parts leave extra spaces but
			// no lost tokens.
			doc.add(CMLCField("words", conceptField.toString() + " " + linkField.toString() 
					+ " " + displayComments.toString() + " " + notDisplayComments.toString())) ;
			
			// Write the property documents into the index
			if (v0.size() > 0) {
				CMIndex.writeIndex(v0) ;
			}
		}
	}
	
	
	/**
	 * Builds the same kind of base document as findOrCreateDoc, but stores the raw date objects'
	 * toString text, a millisecond iAddTime and no readStatus, and returns null when the cached
	 * server id is missing.
	 */
	public synchronized Document findOrCreateDocOld(ResourceInfo ri, boolean resourceUsed) {
		Document doc = null ;
		try {
			ObjectId serverId = ri.getCachedServerId() ;
			if (serverId == null) {
				return null ;
			}
			// Colons in the server id are replaced by 'a', the same form findOrCreateDoc stores in
			// sid.
			String sid = ri.getCachedServerId().toString().replace(':', 'a') ;
			Hits hits = null ;
			if (hits != null && hits.length() != 0) {
				if (hits.length() == 1) {
					doc = new Document() ;
					CMIndex.delete(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(), false) ;
					CMIndex.optimize() ;
				}
				else if (hits.length() > 1) {
					System.out.println("There are more than one documents that match sid,fid,rid 3-tuple. Big trouble.") ;
					return null ;
				}
			} else {
				doc = new Document() ;
			}

			doc.add(CMField("sid", sid)) ;
			doc.add(CMField("pid", ri.getCachedProjectId().toString())) ;
			doc.add(CMField("rid", ri.getResourceId().toString())) ;
			
			// Appends to the same per-instance _allWords accumulator used by findOrCreateDoc.
			_allWords = _allWords + " " + ri.getResourceDescription() ;
			doc.add(CMLCField("desc", ri.getResourceDescription())) ;
									
			_allWords = _allWords + " " + ri.getResourceName() ;
			doc.add(CMField("title", ri.getResourceName()));
			
			_allWords = _allWords + " " + ri.getResourceName() ;
			doc.add(CMLCField("title", ri.getResourceName()));
			
			_allWords = _allWords + " " + ri.getResourceCreator() ;
			doc.add(CMLCField("creator", ri.getResourceCreator())) ;
			
			_allWords = _allWords + " " + ri.getResourceOwner() ;
			doc.add(CMLCField("owner", ri.getResourceOwner())) ;
			
			if (ri.getTimeResourceAddedRef() != null) {
				doc.add(CMField("created", ri.getTimeResourceAddedRef().toString())) ;
			}
			if (ri.getTimeResourceModifiedRef() != null) {
				doc.add(CMField("modified", ri.getTimeResourceModifiedRef().toString())) ;
			}
			// iAddTime is the current time in milliseconds since the epoch, written as decimal
			// text.
			doc.add(CMField("iAddTime", Long.toString(new Date().getTime()))) ;
			
			ObjectId projectId = ri.getCachedProjectId() ;
			ObjectId resourceId = ri.getResourceId() ;
			
			doc.add(CMField("parents", getParentIds(projectId, resourceId))) ;
			doc.add(CMField("knowledgeModelPath", getKMP(projectId, resourceId))) ;
			doc.add(CMField("folderPath", getFP(projectId, resourceId))) ;
			if (PrivServer.getPrivServer().isRemote()) {
			    doc.add(CMField("server", PrivServer.getPrivServer().getOrganization()));
			} else {
			    doc.add(CMField("server", "My Cmaps"));
			}
			if (resourceUsed) {
				doc.add(CMField("resourceUsed", "x")) ;
			} 
			else {
				doc.add(CMField("resourceNotUsed", "x")) ;
			}
			
			String kwords = "" ;
			
			Enumeration ienum = ri.getKeywords().elements() ;
		
			while (ienum.hasMoreElements()) {
				String elem = (String)ienum.nextElement() ;
				kwords = kwords + " " + elem ;
			}
			_allWords = _allWords + " " + kwords ;
			doc.add(CMLCField("words", _allWords ));
			
			doc.add(CMLCField("keywords", kwords)) ;
		} catch (Throwable t) {
			System.out.println("DocumentBuilder::findOrCreateDoc::Error parsing query: " + t) ;
			t.printStackTrace();
			return null;
		}
		return doc ;
	}

	/**
	 * Yields eight digits as year, month, day with no separators, so string order matches date
	 * order for the created and modified fields.
	 */
	public String dateString(ExtDate date) {
		SimpleDateFormat formatter = (SimpleDateFormat)(SimpleDateFormat.getDateInstance()) ;
		formatter.applyPattern("yyyyMMdd") ;
		
		return formatter.format(date);
	}

	/**
	 * Builds a fresh base document on every call; nothing is looked up in the index. Any failure,
	 * such as a missing cached server or project id, is printed and becomes a null result, which
	 * callers treat as a reason to skip the resource. Being synchronized, concurrent calls on one
	 * builder take turns, which also serialises updates to _allWords.
	 */
	public synchronized Document findOrCreateDoc(ResourceInfo ri, boolean resourceUsed) {
		Document doc = null ;
		try {
			doc = new Document() ;

			// Colons in the server id are stored as 'a'; pid and rid keep their plain string form.
			doc.add(CMField("sid", ri.getCachedServerId().toString().replace(':', 'a'))) ;
			doc.add(CMField("pid", ri.getCachedProjectId().toString())) ;
			doc.add(CMField("rid", ri.getResourceId().toString())) ;
			
			boolean everybodyCanRead = false ;
			// Visibility comes from masterAcl's cached project data when it has any; otherwise
			// checkPermission is asked about a one-entry list holding the two-string pair built
			// below, and any non-null answer means visible.
			if (CMIndex.masterAcl.hasReadData(ri.getCachedProjectId())) {
				everybodyCanRead = CMIndex.masterAcl.everyoneCanRead(ri.getCachedProjectId());
			} else {
				Vector test = new Vector() ;
				test.addElement("guest") ;
				test.addElement("guest") ;
				Vector check = new Vector();
				check.addElement(test);
				everybodyCanRead = (CmapACLManager.checkPermission(check, "read", ri.getCachedProjectId()) != null) ;
			}
			if (everybodyCanRead) {
				doc.add(CMLCField("readStatus", "visible")) ;
			} else {
				doc.add(CMLCField("readStatus", "hidden")) ;
			}
			_allWords = _allWords + " " + ri.getResourceDescription() ;
			doc.add(CMLCField("desc", ri.getResourceDescription())) ;
									
			// title is added twice, once with case kept and once lowercased, and the name is
			// appended to _allWords twice as well.
			_allWords = _allWords + " " + ri.getResourceName() ;
			doc.add(CMField("title", ri.getResourceName()));
			
			
			_allWords = _allWords + " " + ri.getResourceName() ;
			doc.add(CMLCField("title", ri.getResourceName()));
			
			_allWords = _allWords + " " + ri.getResourceCreator() ;
			doc.add(CMLCField("creator", ri.getResourceCreator())) ;
			
			_allWords = _allWords + " " + ri.getResourceOwner() ;
			doc.add(CMLCField("owner", ri.getResourceOwner())) ;
			
			if (ri.getTimeResourceAddedRef() != null) {
				// Creation and modification dates use dateString's yyyyMMdd form and are added
				// only when the resource has them.
				doc.add(CMField("created", dateString(ri.getTimeResourceAddedRef()))) ;
			}
			if (ri.getTimeResourceModifiedRef() != null) {
				doc.add(CMField("modified", dateString(ri.getTimeResourceModifiedRef()))) ;
			}
			// Lucene's DateField encoding yields a string whose lexical order follows time order.
			String addTime = DateField.dateToString(new Date()) ;
			logger.debug("Setting time to " + addTime) ;
			doc.add(CMField("addtime", addTime));
			
			ObjectId projectId = ri.getCachedProjectId() ;
			ObjectId resourceId = ri.getResourceId() ;
			
			// The folder ids, knowledge-model path and folder path each need a further server
			// lookup; a ResioXcp in any of them gives an empty value instead of failing the
			// document.
			doc.add(CMField("parents", getParentIds(projectId, resourceId))) ;
			doc.add(CMField("knowledgeModelPath", getKMP(projectId, resourceId))) ;
			doc.add(CMField("folderPath", getFP(projectId, resourceId))) ;
			// Remote servers are labelled with their organization, and a local server gets the
			// fixed label shown.
			if (PrivServer.getPrivServer().isRemote()) {
			    doc.add(CMField("server", PrivServer.getPrivServer().getOrganization()));
			} else {
			    doc.add(CMField("server", "My Cmaps"));
			}
			if (resourceUsed) {
				doc.add(CMField("resourceUsed", "x")) ;
			} 
			else {
				doc.add(CMField("resourceNotUsed", "x")) ;
			}
		
			
			String kwords = "" ;
			
			// Keywords are joined with a leading space each, e.g. [a, b] gives " a b", and go both
			// into keywords and into the accumulated words text.
			Enumeration ienum = ri.getKeywords().elements() ;
		
			while (ienum.hasMoreElements()) {
				String elem = (String)ienum.nextElement() ;
				kwords = kwords + " " + elem ;
			}
			_allWords = _allWords + " " + kwords ;
			doc.add(CMLCField("words", _allWords ));
			
			doc.add(CMLCField("keywords", kwords)) ;
		} catch (Throwable t) {
			System.out.println("DocumentBuilder::findOrCreateDoc::Error parsing query: " + t) ;
			t.printStackTrace();
			return null;
		}
		return doc ;
	}

	/**
	 * Get a resource reader for (sid, pid, rid)
	 */
	public synchronized ResourceReader getResourceReader(ObjectId sid, ObjectId pid, ObjectId rid) {
		try {
			ResourceReader rd = PrivServer.getPrivServer().getResourceReader(pid, rid) ;
			if (rd == null) {
				System.out.println("Could not get resource reader for " + pid + ", " + rid) ;
			}
			return rd ;
		} catch (ResioXcp x) {
			System.out.println("Error getting resource on builtin server " + x) ;
			System.out.println("Could not get resource reader for " + sid + ", " + pid + ", " + rid) ;
			x.printStackTrace();
		} 
		catch (Throwable t) {
			System.out.println("Caught a throwable in getResourceReader " + t) ;
			System.out.println("Could not get resource reader for " + sid + ", " + pid + ", " + rid) ;
			t.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Get a resource reader for the resource described by ri
	 */
	public synchronized ResourceReader getResourceReader(ResourceInfo ri) {
		return getResourceReader(ri, false);
	}
	
	/**
	 * Returns null when the server has no reader or the call fails; a ResioXcp is printed without
	 * a stack trace. Every caller in this class checks for null before using the reader.
	 */
	public synchronized ResourceReader getResourceReader(ResourceInfo ri, boolean unzip) {
		try {
				ResourceReader rd = PrivServer.getPrivServer().getResourceReader(ri.getCachedProjectId(), ri.getResourceId(), "", unzip) ;
				if (rd == null) {
					System.out.println("Could not get resource reader for " + ri.getCachedProjectId() + ", " + ri.getResourceId()) ;
				} 
				return rd ;
				
		} catch (ResioXcp x) {
			System.out.println("CMIndex.getResourceReader throwing error " + x) ;
			
		} 
		catch (Throwable t) {
			System.out.println("Caught a throwable in getResourceReader " + t) ;
			System.out.println("Could not get resource reader for " + ri.getCachedProjectId() + ", " + ri.getResourceId()) ;
			t.printStackTrace();
		}
		return null;
	}
	
	
	
	/**
	 * Adds the concept map described by ri to the index
	 */
	public void addConceptMap(ResourceInfo ri, Document doc) {
		addConceptMap(ri, doc, false, false);
	}
	/**
	 * Reads the concept map through a ResourceReader, marks the document as template, map of maps
	 * or plain map (template wins if both flags are set), indexes its content, records it in
	 * CMIndex._indexInfo and writes it. Any read failure leaves the document unwritten.
	 */
	public void addConceptMap(ResourceInfo ri, Document doc, boolean isTemplate, boolean isMOM) {
		if (doc != null) {
			logger.debug("Building document for " + ri.getResourceName()) ;
			
			ConceptMap cmap = null ;
			
			ResourceReader rd = getResourceReader(ri) ;
			if (rd != null) {
				
				try {
					// A result that is not a ConceptMap raises a ClassCastException, which is
					// caught below and leaves cmap null.
					cmap = (ConceptMap)rd.readResource() ;
				} catch (Exception e) {
					System.out.println("CMIndex.addConceptMap: Caught an exception reading resource from " + rd + " : " + e) ;
				} catch (Throwable t) {
					System.out.println("Ran out of memory reading concept map resource " + t) ;
					t.printStackTrace();
				}
				if (cmap != null) {
					String sid = doc.get("sid") ;
					// pid and rid are read back from the document's stored fields, so they are the
					// plain string forms findOrCreateDoc wrote.
					String pid = doc.get("pid") ;
					String rid = doc.get("rid") ;
					
					ObjectId cmapServerId = ri.getCachedServerId() ;
					ObjectId cmapProjectId = ri.getCachedProjectId() ;
					ObjectId cmapId = ri.getResourceId() ;
					
					if (isTemplate) {
						doc.add(CMField("template",  "x"));
					}  else if (isMOM) {
						doc.add(CMField("mom", "x"));
					} else {
                        doc.add(CMField("cmap", "x"));
					}

					indexConceptMap(doc, cmap, ri.getResourceName(), ri) ;
					ObjectId localId = null ;
					
					try {
						localId = PrivServer.getPrivServer().getRootFolderId();
					} catch (ResioXcp e) {
						System.out.println("Error getting priv server " + e) ;
						localId = new ObjectId() ;
					}
					CMIndex._indexInfo.addIndexed(rid, ri.getResourceName()) ;
					// Maps whose project differs from the root folder id have their folder
					// membership reset and then re-added under pid.
					if (!localId.equals(cmapProjectId)) {
						CMIndex._indexInfo.resetIdInFolders(rid);
						CMIndex._indexInfo.addFolderNode(pid, rid);
					}
					CMIndex.writeIndex(doc) ;
				}
				else {
					System.out.println("Concept map was null, so we can't add it to the index") ;
				}
			}
			else {
				System.out.println("Resource reader was null, so we can't add cmap to index") ;
			}
		}
		else {
			System.out.println("Document was null so we can't add it to the index") ;
		}
	}
	
	/**
	 * Reads a URL-type resource's content through URLProxyConn and returns only its first line; if
	 * nothing could be read it returns the initial value of htmlText.
	 */
	public String getURLString(ResourceInfo ri) {
		BufferedInputStream fis = null;
		String htmlText = "" ;
		try {
			ResourceReader rd = getResourceReader(ri, true) ;
			if (rd != null) {
				
				URLConnection uconn = URLProxyConn.openConnection(rd.getURLToResource()) ;
				
				int ctr = 0 ;
				if (uconn != null) {
					
					fis = new BufferedInputStream(uconn.getInputStream()) ;
					
					// Waits at most 10 × 10 ms for the first bytes to become available.
					while (fis.available() <= 0 && ctr < 10) {
						try {
							Thread.sleep(10) ;
							ctr++ ;
						} catch (Exception e) {
	
						}
					}
					int nBytes = fis.available();
					
					// Reads whatever is buffered, pausing 10 ms between chunks, and stops the
					// first time available() reports 0. Bytes are decoded with the platform
					// default charset.
					while (nBytes != 0) {
						byte [] data = new byte[nBytes];
	
						int nRead = fis.read(data, 0, nBytes);
							htmlText = htmlText + new String(data);
						
						try {
							Thread.sleep(10);
						} catch (Exception e) {
						}
	
						nBytes = fis.available();
					}
					
					// keep only the first line
					int indx = htmlText.indexOf('\n') ;
					if (indx != -1) {
						htmlText = htmlText.substring(0, indx) ;
					}
					// Cutting at '\n' first and then at '\r' handles both line endings:
					// "abc\r\ndef" becomes "abc\r" and then "abc".
					indx = htmlText.indexOf('\r') ;
					if (indx != -1) {
						htmlText = htmlText.substring(0, indx) ;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
		try {
			fis.close();	
		} catch (Exception e) {
			System.out.println("Exception trying to addURL " + e) ;
		}
		}
		return htmlText ;
	}
	
	/**
	 * Indexes a URL resource: the first line of its content is parsed as a URL, and text from
	 * getPageText is added as words. A line that does not parse as a URL throws
	 * MalformedURLException before the markers are added, so nothing is written for that resource.
	 */
	public synchronized void addURL(ResourceInfo ri, Document doc) {
		// Read a URL
		if (doc != null) {
			
			try {
				String urlString = getURLString(ri) ;
				
				
				URL url = new URL(urlString) ;
				if (url != null) {
					String extraText = getPageText(url, ri) ;
					
					if (extraText == null) {
						extraText = "" ;
					}
					
					
					doc.add(CMLCField("words", extraText));
				}

				doc.add(CMField("text", "x"));
				doc.add(CMField("url", "x"));
				CMIndex.writeIndex(doc) ;
			 }
			 catch (MalformedURLException e) {
					System.out.println("Malformed url exception: " + e) ;
			 }
			 catch (IOException e) {
					System.out.println("IO Exception: " + e) ;
			 }
		}
	}
	
	
	/**
	 * Ignores both arguments and returns a constant empty result, so the html and url paths add no
	 * page text.
	 */
	public String getPageText(URL url, ResourceInfo info) {
		
		return "" ; 
	}
	
	/**
	 * Adds an html document to the index, with the text returned by getPageText
	 */
	public void addHTML(ResourceInfo ri, Document doc) {
		if (doc != null) {
			try {
				ResourceReader rd = getResourceReader(ri, true) ;
				if (rd != null) {
					
					URL url = rd.getURLToResource();
					
					if (url != null) {
						
						String extraText = getPageText(url, ri) ;
						
						if (extraText == null) {
							extraText = "" ;
						}
						
						doc.add(CMLCField("words", extraText));
					}
	
					// The markers and the write happen even when the reader's URL is null; only a
					// null reader skips the document.
					doc.add(CMField("text", "x"));
					doc.add(CMField("html", "x"));
					CMIndex.writeIndex(doc) ;
					rd.closeResource();
				}
			}
			catch (MalformedURLException e) {
				System.out.println("Malformed url exception: " + e) ;
			}
			catch  (IOException e) {
				System.out.println("IO Exception: " + e) ;
			}
				
		}		
	}
	
	/**
	 * Passes the local file and the document to XMLDocumentHandlerSAX, takes back the document it
	 * returns, and adds the text and xml markers to that returned object before writing it.
	 */
	public void addXML(ResourceInfo ri, Document doc) {
		if (doc != null) {
			
			try {

				ResourceReader rd = getResourceReader(ri, true) ;
				if (rd != null) {
				
					URL url = rd.getURLToResource();
					
					if (url != null) {
						doc = (new XMLDocumentHandlerSAX(new File(url.getFile()), doc)).getDocument() ;
					}
					
					doc.add(CMField("text", "x"));
					doc.add(CMField("xml", "x"));
					CMIndex.writeIndex(doc) ;
					rd.closeResource();
				}
			}
			catch (MalformedURLException e) {
				System.out.println("Malformed url exception: " + e) ;
			}
			catch  (IOException e) {
				System.out.println("IO Exception: " + e) ;
			} 
			catch (ParserConfigurationException e) {
				e.printStackTrace();
			} 
			catch (SAXException e) {
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * Adds a text document to the index. Its words are indexed and added as fields.
	 */
	public void addText(ResourceInfo ri, Document doc) {
		if (doc != null) {		
			Reader r = null ;
			try {

				ResourceReader rd = getResourceReader(ri, true) ;
				if (rd != null) {
					URL url = rd.getURLToResource();
					if (url != null) {
						// The local copy is opened through URLProxyConn like a remote URL and
						// decoded with the platform default charset.
						r = new BufferedReader(new InputStreamReader(URLProxyConn.openConnection(url).getInputStream())) ;
						if (r != null) {
							// Field.UnStored indexes the text without storing it, as a Reader field
							// would, but keeps it as the field's value, so the change sent to the
							// index server carries it too.
							StringBuffer text = new StringBuffer() ;
							char[] buf = new char[4096] ;
							// Reads the whole file in 4096-char chunks; a 10,000-char file takes
							// three reads (4096, 4096, 1808) before read returns -1.
							for (int n = r.read(buf) ; n > 0 ; n = r.read(buf)) {
								text.append(buf, 0, n) ;
							}
							doc.add(Field.UnStored("words", text.toString())) ;
						}
	
						// Unlike the other add methods these markers go through CMLCField; the
						// stored value x is the same either way.
						doc.add(CMLCField("text", "x"));
						doc.add(CMLCField("plain", "x"));
						// Written only when the URL is non-null; a null URL leaves the document
						// unwritten.
						CMIndex.writeIndex(doc) ;
					}
					rd.closeResource();
				}
			}
			catch (MalformedURLException e) {
				System.out.println("Malformed url exception: " + e) ;
			}
			catch  (IOException e) {
				System.out.println("IO Exception: " + e) ;
			} finally {
				try {
					r.close();
				} catch (Exception e) {
					System.out.println("Exception adding text " + e);
				}
			}
		}
	}
	
	
	
	/**
	 * Marks the document as a project and writes it to the index.
	 */
	public void addProject(Document doc) {
		if (doc != null) {
			doc.add(CMField("project", "x")) ;
			CMIndex.writeIndex(doc) ;
		}
	}
	
	/**
	 * Marks the document as a knowledge model and writes it to the index.
	 */	
	public void addKnowledgeModel(Document doc) {
		if (doc != null) {
			doc.add(CMField("knowledgeModel", "x")) ;
			CMIndex.writeIndex(doc) ;
		}
	}

	/**
	 * Returns a new Document holding every field of fromDoc whose name is not in badFields, in the
	 * original order. The Field objects themselves are added, so both documents refer to the same
	 * instances. Names are compared exactly, case included.
	 */
	public Document copyFields(Document fromDoc, String [] badFields) {
		boolean include = false ;
		
		Document toDoc = new Document() ;
		
		Enumeration e = fromDoc.fields() ;
		while (e.hasMoreElements()) {
			Field f = (Field)e.nextElement() ;
			
			include = true ;
			
			for (int j = 0 ; j < badFields.length ; j++) {
				if (f.name().equals(badFields[j])) { 
					include = false ;
					break ;
				}
			}
			if (!include) {
				continue ;
			}
			toDoc.add(f) ;
		}
		return toDoc ;
	}
	
	/**
	 * Writes through the Vector overload of CMIndex.writeIndex with a one-element list, unlike the
	 * single-document call used by the other marker methods.
	 */
	public void addSoup(ResourceInfo ri, Document doc) {
		if (doc != null) {
		    Vector writeVec = new Vector() ;
		    doc.add(CMField("soup", "x")) ;
		    writeVec.add(doc) ;
		    CMIndex.writeIndex(writeVec) ;
		}
	}
	
	public void addAlias(Document doc) {
		if (doc != null) {
		    doc.add(CMField("alias", "x")) ;
		    CMIndex.writeIndex(doc) ;
		}
	}
	
	/**
	 * Marks a document as a map of maps and writes it; addConceptMap sets the same mom marker
	 * itself when called with isMOM.
	 */
	public void addMOM(Document doc) {
		if (doc != null) {
			doc.add(CMField("mom", "x"));
			CMIndex.writeIndex(doc);
		}
	}
	
	private void addMessage() {
		// Takes the message fields straight from the event; _evt is non-null here because run()
		// calls this only when it is set.
		addMessage(_evt._msgId, _evt._userName, _evt._subject, _evt._messageText, _evt._dtResourceInfo) ;
	}
	
	/**
	 * Builds a standalone message document rather than one from findOrCreateDoc, so it has no
	 * readStatus, dates or paths. The subject appears three times: lowercased as subject and
	 * title, and with case kept as name. sid is the raw server id string, without the ':' to 'a'
	 * change made in findOrCreateDoc.
	 */
	private void addMessage(String msgId, String creator, String subject, String messageText, ResourceInfo ri) {
	    Document doc = new Document() ;
	    doc.add(CMField("msgid", msgId)) ;
	    doc.add(CMField("creator", creator)) ;
	    doc.add(CMLCField("subject", subject)) ;
	    doc.add(CMField("name", subject)) ;
	    doc.add(CMLCField("title", subject)) ;
	    doc.add(CMLCField("desc", "A discussion thread message from " + creator)) ;
	    doc.add(CMLCField("mimeType", "x-cdt/x-mbx")) ;
	    // words holds the creator, subject and full message text separated by single spaces.
	    doc.add(CMLCField("words", creator + " " + subject + " " + messageText)) ;
	    doc.add(CMField("sid", ri.getCachedServerId().toString())) ;
	    doc.add(CMField("pid", ri.getCachedProjectId().toString())) ;
	    doc.add(CMField("rid", ri.getResourceId().toString())) ;
	    doc.add(CMField("dtmsg", "x")) ;
		CMIndex.writeIndex(doc) ;
	}
	
	/**
	 * The thread's own document is written first; its messages are indexed only on a remote
	 * server, each as its own document through addMessage. A failure while reading messages is
	 * printed and stops the remaining ones, but the thread document stays written.
	 */
	public void addDiscussionThread(ResourceInfo ri, Document doc) {
		if (doc != null) {
		    doc.add(CMField("discussionThread", "x")) ;
		    CMIndex.writeIndex(doc) ;
		    if (PrivServer.getPrivServer().isRemote()) {
				LocalDTProxy localDTProxy = new LocalDTProxy() ;
				try {
					DiscussionThread dt = localDTProxy.getDiscussionThread(ri.getCachedProjectId(), ri.getResourceId(), "guest", "guest") ;
					MessageHeader [] headers = dt.getHeaders(null) ;
					if (headers != null) {
						for (int j = 0 ; j < headers.length ; j++) {
							String messageId = headers[j].getMsgId() ;
							// Each message body is fetched by id with a false Boolean flag, one
							// server call per header.
							addMessage(messageId, headers[j].getSender().getFullName(), headers[j].getSubject(), dt.getMessage(messageId, new Boolean(false)).getMessage(), ri) ;
						}
					}	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}		
	}
	
	public void addStyleSheet(Document doc) {
		if (doc != null) {
			doc.add(CMField("styleSheet", "x")) ;
			CMIndex.writeIndex(doc) ;
		}
	}
	
	public void addStyleSheetGroup(Document doc) {
		if (doc != null) {
			doc.add(CMField("styleSheetGroup",  "x")) ;
			CMIndex.writeIndex(doc) ;
		}
	}
	
	/*
	 * Images are only marked by type; their content is not indexed.
	 */
	public void addImage(Document doc) {
		if (doc != null) {
			doc.add(CMField("image", "x")) ;
			CMIndex.writeIndex(doc) ;
		}
	}
	
	/**
	 * Movies and sounds are only marked by type; no data is extracted from them
	 */
	public void addMovie(Document doc) {
		if (doc != null) {
			doc.add(CMField("movie", "x")) ;
			CMIndex.writeIndex(doc) ;
		}
	}
	
	public void addAudio(Document doc) {
		if (doc != null) {
			doc.add(CMField("audio", "x")) ;
			CMIndex.writeIndex(doc) ;
		}
	}
	
	/**
	 * Marks a document of an unrecognized type; its content is not parsed
	 */
	public void addUnknown(Document doc) {
		if (doc != null) {
			doc.add(CMField("unknown", "x")) ;
			CMIndex.writeIndex(doc) ;
		}
	}
	
	/**
	 * Joins the folder ids on the path to the resource, each preceded by a space, e.g. ids F1 and
	 * F2 give " F1 F2"; if the lookup throws ResioXcp the initial value is returned.
	 */
	public static String getParentIds(ObjectId projectId, ObjectId resourceId) {
		String parents = "" ;
		try {
			
			Vector parentIds = PrivServer.getPrivServer().getFolderIdPathToResource(projectId, resourceId) ;
			Enumeration iEnum = parentIds.elements() ;
			while (iEnum.hasMoreElements()) {
				ObjectId parentId = (ObjectId)iEnum.nextElement() ;
				parents = parents + " " + parentId.toString() ;
			}
		} catch (ResioXcp e) {
			System.out.println("Caught an exception getting parent ids " + e) ;
		}
		return parents ;
	}
	
	public String getKMP(ObjectId projectId, ObjectId resourceId) {
		String ans = "" ;
		try {
			Vector knowledgeModelPath = PrivServer.getPrivServer().getKnowledgeModelPathToResource(projectId, resourceId) ;
			// Walks the knowledge-model names from last to first, each followed by File.separator:
			// a vector [B, A] gives "A/B/" where '/' is the separator.
			for (int j = knowledgeModelPath.size() - 1 ; j >= 0 ; j--) {
			    String next = (String)knowledgeModelPath.get(j) ;
			    ans = ans + next + File.separator ;
			}
		} catch (ResioXcp e) {
			System.out.println("Caught an exception getting kmp " + e) ;
		}
		return ans ;
	}
	
	public String getFP(ObjectId projectId, ObjectId resourceId) {
		String ans = "" ;
		try {
			Vector path = PrivServer.getPrivServer().getResourceInfoPathToResource(projectId, resourceId) ;
			int sz = path.size() ;
			// Walks the ResourceInfos from last to first, each name preceded by File.separator:
			// elements named x then y give "/y/x".
			for (int j = sz - 1 ; j >= 0 ; j--) {
				ResourceInfo ri = (ResourceInfo)path.elementAt(j) ;
				ans = ans + File.separator + ri.getResourceName() ;
			}
		} catch (ResioXcp e) {
			System.out.println("Caught an exception getting kmp " + e) ;
		}
		return ans ;
	}
}
