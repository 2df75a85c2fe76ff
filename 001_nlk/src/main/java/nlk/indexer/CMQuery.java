/*
 * Runs searches over a local Lucene index and gathers search results from remote index servers and
 * private servers for the indexer. Local searches share one static searcher, which init takes from
 * CMIndex once CMIndex reports ready and the index file exists. getLocalHits and findDocuments
 * call init again when the searcher is missing or the _needInit flag is set; the
 * submitWildcardLocal methods call it only when the flag is set. Lucene hits are turned into
 * result objects or XML strings by hitsToVector and hitsToXMLVector, which can drop hits the
 * master ACL denies to a list of principals. getWildcardWordQuery rewrites a parsed query into a
 * BooleanQuery whose longer unquoted terms match as substrings, and the remaining methods send a
 * query to index servers or private servers, append what comes back to a caller's Vector and
 * return hit counts.
 */
package nlk.indexer;

import core.util.I18N;

import edu.cyverix.exception.GenericXcp;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.IndexServer.ISRHClient;
import nlk.acl.xml.XmlProfileHelper;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.exception.InvalidParameterXcp;
import nlk.indexer.search.GenericSearchWorker;
import nlk.indexer.search.PrivateServerSearchWorker;
import nlk.resio.PrivServer;
import nlk.resio.RequestHandler;
import nlk.util.FolderFetcher;
import nlk.util.IconMapper;
import nlk.util.ServerList;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DateFilter;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * All members are static, so every caller shares one searcher and one set of init flags. Of the
 * methods, only getWildcardWordQuery is synchronized, and init, close and needInit change that
 * shared state without locking.
 */
public class CMQuery {


    public static Logger logger = Logger.getLogger(CMQuery.class);
    /**
     * Index file path checked by init. The first call that gets past init's readiness test
     * replaces this default, and later calls keep that first name.
     */
    protected static String _indexFileName = "cmindex.luc";
    /**
     * Searcher shared by all local searches; init sets it from CMIndex and close clears it. While
     * it is null, submitWildcardLocal returns null, and getLocalHits and findDocuments first try
     * init with force.
     */
    private static Searcher _searcher;
    /**
     * Becomes true on the first init call that passes the readiness test and never goes back,
     * which freezes _indexFileName.
     */
    private static boolean _initialized = false;
    /**
     * When true, the next local search runs init first, and a successful init clears it. It starts
     * false, so an initial null searcher is handled by the null checks instead.
     */
    private static boolean _needInit;
    public static Date _lastDate = null;

    /**
     * Uses CMIndex's index file name without forcing, so it does nothing until CMIndex.isReady()
     * returns true.
     */
    public static void init() {
        init(CMIndex.getIndexFileName(), false);
    }

    /**
     * With force false, nothing happens until CMIndex is ready. If the file is missing or checking
     * it throws, the method returns early and leaves both _searcher and _needInit as they were, so
     * a pending re-init stays pending.
     */
    public static void init(final String indexFileName, final boolean force) {
        if (force || CMIndex.isReady()) {
            // Only the first passing call records a name; a later call, even a forced one with a
            // different name, still checks the first file.
            if (!CMQuery._initialized) {
                CMQuery._initialized = true;
                CMQuery._indexFileName = indexFileName;
            }
            System.out.println("Index file name is " + CMQuery._indexFileName);
            final File file = new File(CMQuery._indexFileName);
            try {
                if (!file.exists()) {
                    System.out.println("index file " + CMQuery._indexFileName + " does not exist");
                    return;
                }
            }
            catch (Exception ex) {
                System.out.println("Could not access index file " + CMQuery._indexFileName + " : " + ex);
                return;
            }
            // The searcher comes from CMIndex, not from the file path; the file check only decides
            // whether to take it.
            CMQuery._searcher = CMIndex.getIndexSearcher();
            CMQuery._needInit = false;
        }
    }

    /**
     * Passes no hit limit (-1) and null principals, so every hit is converted without a permission
     * check.
     */
    public static Vector hitsToVector(final Hits hits, final String query) {
        return hitsToVector(hits, query, -1, null);
    }

    /**
     * Passes null principals, so the first maxHits hits are converted without a permission check.
     */
    public static Vector hitsToVector(final Hits hits, final String query, final int maxHits) {
        return hitsToVector(hits, query, maxHits, null);
    }

    /**
     * Examines the first maxHits hits, or all of them when maxHits is zero or negative, and keeps
     * those that pass the permission test. Denied hits are not replaced: with maxHits 10 over 25
     * hits and 3 denied among the first ten, 7 results come back. Any exception stops the walk,
     * and the results gathered so far are returned; null hits give an empty Vector.
     */
    public static Vector hitsToVector(final Hits hits, final String query, final int maxHits, final Vector principals) {
        final Vector results = new Vector();
        try {
            if (hits != null) {
                int min;
                if (maxHits > 0) {
                    min = Math.min(maxHits, hits.length());
                }
                else {
                    min = hits.length();
                }
                for (int i = 0; i < min; ++i) {
                    final Document doc = hits.doc(i);
                    if (doc != null) {
                        final String sid = doc.get("sid");
                        final String pid = doc.get("pid");
                        final String rid = doc.get("rid");
                        final MasterACL masterAcl = CMIndex.masterAcl;
                        // With principals given, a hit survives only if CMIndex.masterAcl exists
                        // and grants access to the document's pid, so while masterAcl is null
                        // every hit is dropped.
                        if (principals == null || (masterAcl != null && masterAcl.checkPermission(principals, pid))) {
                            final String desc = doc.get("desc");
                            final String title = doc.get("title");
                            final String mimeType = doc.get("mimeType");
                            final Float score = new Float(hits.score(i));
                            // No icon is passed, and the document's full string form goes in the
                            // last argument.
                            results.add(new ResourceSearchResult(title, desc, new MIMEType(mimeType), sid, pid, rid, score, null, doc.toString()));
                        }
                        else {
                            continue;
                        }
                    }
                    else {
                        // A null document is logged and skipped, but it still uses one of the min
                        // slots.
                        System.out.println("Document " + i + " in the results list " + hits.length() + "  was null ");
                    }
                }
            }
        }
        catch (Exception ex) {
            System.out.println("Exception getting local results " + ex);
            ex.printStackTrace();
        }
        return results;
    }

    /**
     * Uses the same walk and permission test as hitsToVector, but each kept hit becomes an XML
     * string from XMLResult.toXML. That string also carries the hit's location, its position i in
     * the hit list, the total hit count and the number of denied hits seen so far. Example: if
     * hits 0 and 2 are denied, hit 1 is written with noPermCount 1 and hit 3 with 2.
     */
    public static Vector hitsToXMLVector(final Hits hits, final String query, final int maxHits, final Vector principals) {
        final Vector results = new Vector();
        int noPermCount = 0;
        try {
            if (hits != null) {
                int min;
                if (maxHits > 0) {
                    min = Math.min(maxHits, hits.length());
                }
                else {
                    min = hits.length();
                }
                for (int i = 0; i < min; ++i) {
                    final Document doc = hits.doc(i);
                    if (doc != null) {
                        final String sid = doc.get("sid");
                        final String pid = doc.get("pid");
                        final String rid = doc.get("rid");
                        final MasterACL masterAcl = CMIndex.masterAcl;
                        if (principals == null || (masterAcl != null && masterAcl.checkPermission(principals, pid))) {
                            final String desc = doc.get("desc");
                            final String title = doc.get("title");
                            final String mimeType = doc.get("mimeType");
                            final Float score = new Float(hits.score(i));
                            // Plain string concatenation, so a document missing either field shows
                            // the text "null" in that part of the location.
                            final String location = doc.get("server") + doc.get("folderPath");
                            results.add(XMLResult.toXML(title, desc, mimeType, sid, pid, rid, score, location, i, hits.length(), noPermCount));
                        }
                        else {
                            ++noPermCount;
                        }
                    }
                    else {
                        System.out.println("Document " + i + " in the results list " + hits.length() + "  was null ");
                    }
                }
            }
        }
        catch (Exception ex) {
            System.out.println("Exception getting local results " + ex);
            ex.printStackTrace();
        }
        return results;
    }

    /**
     * Plain local search with no limit and no permission check. When getLocalHits returns null,
     * hitsToVector gives an empty Vector, so callers get a Vector here rather than null.
     */
    public static Vector submitLocal(final String query) {
        Vector results = new Vector();
        try {
            results = hitsToVector(getLocalHits(query), query);
        }
        catch (Exception ex) {
            System.out.println("Exception getting local results " + ex);
            ex.printStackTrace();
        }
        return results;
    }

    /**
     * Returns null when CMIndex is not ready, no searcher can be had, the query is empty, parsing
     * gives nothing, or anything throws, including a null query. Unlike submitWildcardLocal, it
     * forces init whenever the searcher is missing, not just when _needInit is set.
     */
    public static Hits getLocalHits(final String query) {
        if (!CMIndex.isReady()) {
            return null;
        }
        try {
            if (CMQuery._searcher == null || CMQuery._needInit) {
                init(CMIndex._indexFileName, true);
            }
            if (CMQuery._searcher != null) {
                if (query.equals("")) {
                    return null;
                }
                // Unprefixed words in the query search the "words" field and are analyzed by
                // CMapAnalyzer; the parsed query is searched as is, with no wildcard rewriting.
                final Query parsed = QueryParser.parse(query, "words", new CMapAnalyzer());
                if (parsed == null) {
                    return null;
                }
                return CMQuery._searcher.search(parsed);
            }
            else {
                System.out.println("CMQuery::SubmitLocal Search is null, so returning");
                return null;
            }
        }
        catch (Exception ex) {
            System.out.println("CMQuery::getLocalHits errored: " + ex);
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Tells whether the first occurrence of word in text is directly enclosed in double quotes.
     */
    private static boolean quotedString(final String text, final String word) {
        // Only the first occurrence is tested. For text tree "tree" and word tree, the match at 0
        // has no character before it, so the result is false; for a "tree" b, the quotes at 2 and
        // 7 surround the match and the result is true.
        final int index = text.indexOf(word);
        if (index < 0) {
            return false;
        }
        final int before = index - 1;
        final int after = index + word.length();
        return before >= 0 && after < text.length() && text.charAt(before) == '\"' && text.charAt(after) == '\"';
    }

    /**
     * Parses the string, prints the parsed query back to text and rebuilds a BooleanQuery from
     * those tokens. In the rebuilt query, unquoted terms of five or more characters become *term*
     * wildcard queries and quoted text becomes exact term or phrase queries. A query of the form
     * +("...") with no space skips the rewrite and the parsed query is returned. Any exception,
     * including one from a malformed token stream, yields null.
     */
    public static synchronized Query getWildcardWordQuery(final String queryString) {
        try {
            System.out.println("\n\nSearching with string " + queryString);
            boolean singleQuotedTerm = false;
            // Example: +("tree") takes this shortcut, while +("big tree") contains a space and
            // goes through the rewrite.
            if (queryString.startsWith("+(\"") && queryString.endsWith("\")") && queryString.indexOf(" ") < 0) {
                singleQuotedTerm = true;
            }
            final Query parsed = QueryParser.parse(queryString, "words", new CMapAnalyzer());
            // Printing with "concepts" as the default field makes that field's terms appear
            // without a prefix, while terms in "words" and "cmProp" appear as words:... and
            // cmProp:...; the check below relies on this.
            StringBuffer sb = new StringBuffer(parsed.toString("concepts"));
            // When no term is in the words or cmProp field, a prohibited cmProp:x clause is
            // appended to the text that gets rebuilt.
            if (sb.indexOf("words:") < 0 && sb.indexOf("cmProp:") < 0) {
                sb = sb.append(" -cmProp:x");
            }
            // Deletes backslashes one at a time, stopping when none remain or when the first
            // remaining one is at position 0.
            for (int index = sb.indexOf("\\"); index > 0; index = sb.indexOf("\\")) {
                sb.deleteCharAt(index);
            }
            final String rewritten = sb.toString();
            // For each open parenthesis, groupStack holds one BooleanQuery and permissionStack
            // holds, at the same depth, the +/- flags that came before it; the two stacks are
            // pushed and popped together.
            final Stack groupStack = new Stack();
            final Stack permissionStack = new Stack();
            boolean inGroup = false;
            boolean inQuote = false;
            boolean groupRequired = false;
            boolean groupProhibited = false;
            boolean termReady;
            final Query query;
            if (!singleQuotedTerm) {
                // Rebuild the parsed query, turning longer unquoted terms into *term* wildcard queries
                query = new BooleanQuery();
                // The delimiters come back as tokens, but + and - are not delimiters. A sign in
                // front of a parenthesis therefore arrives as its own token, while a sign in front
                // of a field or word stays inside that token, as in +words:tree.
                final StringTokenizer stringTokenizer = new StringTokenizer(rewritten, "() \"", true);
                String term = "";
                String field = "";
                boolean required = false;
                boolean prohibited = false;
                termReady = false;
                while (stringTokenizer.hasMoreTokens()) {
                    final String token = stringTokenizer.nextToken();
                    // The flags set by a + or - just before this parenthesis are saved with the
                    // new group and applied when it closes. They are then reset, so a nested group
                    // starts unsigned.
                    if (token.equals("(")) {
                        inGroup = true;
                        groupStack.push(new BooleanQuery());
                        permissionStack.push(new PermissionPair(groupRequired, groupProhibited));
                        groupRequired = false;
                        groupProhibited = false;
                        termReady = false;
                    }
                    else if (token.equals(")")) {
                        // The closed group goes into the enclosing open group, or into the
                        // top-level query when none is open; the terms that follow go where the
                        // group went. A ")" with no matching "(" empties the stack, throws, and
                        // makes the method return null.
                        final BooleanQuery group = (BooleanQuery) groupStack.pop();
                        final PermissionPair permissionPair = (PermissionPair) permissionStack.pop();
                        if (groupStack.empty()) {
                            ((BooleanQuery)query).add(group, permissionPair.getReq(), permissionPair.getPro());
                        }
                        else {
                            final BooleanQuery outerGroup = (BooleanQuery) groupStack.pop();
                            outerGroup.add(group, permissionPair.getReq(), permissionPair.getPro());
                            groupStack.push(outerGroup);
                        }
                        termReady = false;
                        groupRequired = (groupProhibited = false);
                        inGroup = !groupStack.empty();
                    }
                    else if (token.equals("\"") || inQuote) {
                        if (token.equals("\"")) {
                            if (inQuote) {
                                inQuote = false;
                                termReady = true;
                            }
                            else {
                                inQuote = true;
                                termReady = false;
                            }
                        }
                        term += token;
                    }
                    else if (token.equals(" ")) {
                        termReady = false;
                    }
                    else if (token.equals("+")) {
                        groupRequired = true;
                        groupProhibited = false;
                        termReady = false;
                    }
                    else if (token.equals("-")) {
                        groupRequired = false;
                        groupProhibited = true;
                        termReady = false;
                    }
                    else {
                        // Splits field from term at the first colon. A token ending in a colon,
                        // such as words: before a quoted phrase, sets the field and leaves term
                        // empty. A token with no colon goes to the "words" field, including
                        // concepts terms that were printed without a prefix. A token starting with
                        // a colon leaves field empty, so charAt below throws and the method
                        // returns null.
                        final int colon = token.indexOf(":");
                        if (colon >= 0 && colon < token.length() - 1) {
                            field = token.substring(0, colon);
                            term = token.substring(colon + 1);
                        }
                        else if (colon == token.length() - 1) {
                            field = token.substring(0, colon);
                            term = "";
                        }
                        else {
                            field = "words";
                            term = token;
                        }
                        // The sign in front of the field decides the clause: +words:tree gives a
                        // required clause, -words:tree a prohibited one, and no sign an optional
                        // one.
                        if (field.charAt(0) == '+') {
                            required = true;
                            prohibited = false;
                            field = field.substring(1, field.length());
                        }
                        else if (field.charAt(0) == '-') {
                            required = false;
                            prohibited = true;
                            field = field.substring(1, field.length());
                        }
                        else {
                            required = (prohibited = false);
                        }
                        termReady = true;
                    }
                    // A clause is built only when a term is complete and outside quotes; an empty
                    // term, as after words:, adds nothing.
                    if (termReady && !term.equals("") && !inQuote) {
                        Query termQuery;
                        // A term counts as quoted if it carries its own quotes or if its first
                        // occurrence in the original string sits between quotes, and quoted terms
                        // are never wildcarded. A quoted term with a space becomes a PhraseQuery
                        // of its words with the quotes stripped. Otherwise it becomes an exact
                        // TermQuery on the term text as it stands, quotes included.
                        if (term.charAt(0) == '\"' || quotedString(queryString, term)) {
                            if (term.indexOf(" ") > 0) {
                                termQuery = new PhraseQuery();
                                String word;
                                for (StringTokenizer phraseTokenizer = new StringTokenizer(term, " \"", false); phraseTokenizer.hasMoreTokens(); ((PhraseQuery)termQuery).add(new Term(field, word))) {
                                    word = phraseTokenizer.nextToken();
                                }
                            }
                            else {
                                termQuery = new TermQuery(new Term(field, term));
                            }
                        }
                        else {
                            // An unprefixed word keeps its sign inside term, since its field
                            // defaulted to "words", so the sign is moved here from term to the
                            // clause flags. Example: +tree becomes a required clause on tree.
                            if (term.startsWith("+")) {
                                term = term.substring(1);
                                required = true;
                                prohibited = false;
                            }
                            else if (term.startsWith("-")) {
                                term = term.substring(1);
                                required = false;
                                prohibited = true;
                            }
                            // Terms longer than four characters match as substrings: forest
                            // becomes *forest*, while tree stays an exact term.
                            if (term.length() > 4) {
                                termQuery = new WildcardQuery(new Term(field, "*" + term + "*"));
                            }
                            else {
                                termQuery = new TermQuery(new Term(field, term));
                            }
                        }
                        // The clause joins the innermost open group, or the top-level query when
                        // no group is open.
                        if (inGroup && !groupStack.empty()) {
                            final BooleanQuery group = (BooleanQuery) groupStack.pop();
                            group.add(termQuery, required, prohibited);
                            groupStack.push(group);
                        }
                        else {
                            ((BooleanQuery)query).add(termQuery, required, prohibited);
                        }
                    }
                }
            }
            else {
                query = parsed;
            }
            return query;
        }
        catch (Exception ex) {
            System.out.println("CMQuery caught a " + ex.getClass() + "\n with message: " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns hits for the rewritten wildcard query over the whole index. It returns null on an
     * empty query, a failed rewrite, a missing searcher or any exception, including a null query.
     * It calls init only when _needInit is set, and that init does not force, so after close it
     * returns null until something sets _needInit and CMIndex is ready.
     */
    public static Hits submitWildcardLocal(final String query) {
        try {
            CMQuery.logger.debug("Starting WildCard search");
            if (CMQuery._needInit) {
                CMQuery.logger.debug("Init needed, going to init");
                init();
            }
            if (CMQuery._searcher != null) {
                if (query.equals("")) {
                    CMQuery.logger.debug("returning null from empty query");
                    return null;
                }
                final Query wildcardWordQuery = getWildcardWordQuery(query);
                if (wildcardWordQuery == null) {
                    CMQuery.logger.debug("Query is not parsed properly, returning null");
                    return null;
                }
                final Hits hits = CMQuery._searcher.search(wildcardWordQuery);
                CMQuery.logger.debug("Returning " + hits.length() + " hits.");
                return hits;
            }
            else {
                CMQuery.logger.debug("Search is null, so returning");
                return null;
            }
        }
        catch (Exception ex) {
            System.out.println("CMQuery.submitWildcardLocal errored: " + ex);
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Same as the one-argument version, but the search is restricted by DateFilter.Before on the
     * "addtime" field, so only documents whose addtime passes that filter for the given date can
     * match.
     */
    public static Hits submitWildcardLocal(final String query, final Date date) {
        try {
            CMQuery.logger.debug("Starting WildCard search");
            if (CMQuery._needInit) {
                CMQuery.logger.debug("Init needed, going to init");
                init();
            }
            if (CMQuery._searcher != null) {
                if (query.equals("")) {
                    CMQuery.logger.debug("returning null from empty query");
                    return null;
                }
                final Query wildcardWordQuery = getWildcardWordQuery(query);
                if (wildcardWordQuery == null) {
                    CMQuery.logger.debug("Query is not parsed properly, returning null");
                    return null;
                }
                final Hits hits = CMQuery._searcher.search(wildcardWordQuery, DateFilter.Before("addtime", date));
                CMQuery.logger.debug("Returning " + hits.length() + " hits.");
                return hits;
            }
            else {
                CMQuery.logger.debug("Search is null, so returning");
                return null;
            }
        }
        catch (BooleanQuery.TooManyClauses tooManyClauses) {
            System.out.println("Too many booleans : get rid of small words");
            return null;
        }
        catch (Exception ex) {
            System.out.println("CMQuery.submitWildcardLocal errored: " + ex);
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Exact search for one term, forcing init when needed as getLocalHits does. Returns every hit
     * without a permission check, or null when there is no searcher or no hit. Only IOException is
     * caught, so other exceptions, such as the one from a null term, reach the caller.
     */
    public static Vector findDocuments(final Term term) {
        try {
            System.out.println("Trying to find documents with term " + term.toString());
            if (CMQuery._searcher == null || CMQuery._needInit) {
                init(CMIndex._indexFileName, true);
            }
            if (CMQuery._searcher == null) {
                return null;
            }
            final Hits hits = CMQuery._searcher.search(new TermQuery(term));
            if (hits == null || hits.length() == 0) {
                System.out.println("Find document returning null");
                return null;
            }
            System.out.println("Find document returning document(0)");
            return hitsToVector(hits, "");
        }
        catch (IOException ex) {
            System.out.println("CMQuery::IO exception getting hits in findDocument(Term t) " + ex);
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * After close, getLocalHits and findDocuments reopen the searcher on their next call, while
     * submitWildcardLocal keeps returning null until _needInit is set.
     */
    public static void close() {
        CMIndex.closeSearcher();
        CMQuery._searcher = null;
    }

    /**
     * Searches index servers and private servers with no permission list, no permission check and
     * no listener, appending everything to results.
     */
    public static int submitAll(final String query, final Vector results) {
        return submitAll(query, results, null, false, true, null);
    }

    /**
     * Index servers are searched first, then private servers through RunQuery. The return value is
     * the index server count plus the number of private results added. A failure on the private
     * side is printed and leaves the index server part in place, and with searchPrivate false only
     * index servers are searched.
     */
    public static int submitAll(final String query, final Vector results, final Vector permissionList, final boolean checkPermissions, final boolean searchPrivate, final ResultListener resultListener) {
        final int indexServerCount = searchIndexServer("Index Server", query, results, resultListener);
        int privateCount = 0;
        if (searchPrivate) {
            try {
                final Vector privateResults = new RunQuery(query, resultListener).searchPrivateServers(permissionList, checkPermissions);
                if (privateResults != null) {
                    System.out.println("\n\nAdding " + privateResults.size() + " results from private servers");
                    privateCount += privateResults.size();
                    results.addAll(privateResults);
                }
                else {
                    System.out.println("\n\nPrivate servers returned no results");
                }
            }
            catch (Exception ex) {
                System.out.println("CMQuery::submitall: Exception contacting private servers " + ex);
                ex.printStackTrace();
            }
        }
        return indexServerCount + privateCount;
    }

    /**
     * Returns the cmapV3 servers that no index server reports as indexed.
     */
    public static Vector getPrivateServers() {
        System.out.println("CMQuery::getPrivateServers");

        final FolderFetcher folderFetcher = new FolderFetcher(SearchMod.getCore(), SearchMod.getModule());
        ISRHClient isrhClient = null;
        // Each cmapV3 place starts as "false", an index server that lists its id turns it "true",
        // and any place still "false" at the end is private. Example: places A, B and C with one
        // index server listing A gives B and C. With no index servers, every cmapV3 place is
        // returned.
        final Hashtable<ServerInfo, String> indexedByPlace = new Hashtable<ServerInfo, String>();
        final Vector privateServers = new Vector();
        final Vector placesList = ServerList.getServerList().getPlacesList();
        if (placesList != null) {
            // Only cmapV3 places are entered, so other service types are never reported as
            // private.
            for (Enumeration<ServerInfo> elements = (Enumeration<ServerInfo>) placesList.elements(); elements.hasMoreElements(); ) {
                final ServerInfo serverInfo = elements.nextElement();
                if (serverInfo.getServiceType().equals("cmapV3")) {
                    indexedByPlace.put(serverInfo, "false");
                }
            }
            for (int i = 0; i < CMIndex.numIndexServers(); ++i) {
                isrhClient = CMIndex.getISClient(i);
                Vector indexedServers;
                try {
                    // An index server that cannot be reached counts as listing nothing, so it
                    // marks no place as indexed.
                    indexedServers = isrhClient.indexContainsList();
                }
                catch (GenericXcp e) {
                    e.printStackTrace();
                    indexedServers = null;
                }
                catch (Exception ex) {
                    logger.info("Error in communication with indexserver, assume they are all private.", ex);
                    indexedServers = null;
                }
                for (Enumeration<ServerInfo> elements = (Enumeration<ServerInfo>) placesList.elements(); elements.hasMoreElements(); ) {
                    final ServerInfo serverInfo = elements.nextElement();
                    final String serverId = serverInfo.getServerId().toString();
                    if (serverInfo.getServiceType().equals("cmapV3")) {
                        // Vector.contains compares with equals against the string form of the id.
                        if (indexedServers != null && indexedServers.contains(serverId)) {
                            indexedByPlace.put(serverInfo, "true");
                        }
                    }
                }
            }
            // The Hashtable is walked in its own order, so the result need not follow the order of
            // the places list.
            for (Enumeration<ServerInfo> elements = (Enumeration<ServerInfo>) indexedByPlace.keys(); elements.hasMoreElements(); ) {
                final ServerInfo serverInfo = elements.nextElement();
                final String indexed = indexedByPlace.get(serverInfo);
                if (indexed != null && indexed.equals("false")) {
                    privateServers.add(serverInfo);
                }
            }
            System.out.println("There are " + placesList.size() + " servers and " + privateServers.size() + " private servers");
            return privateServers;
        }
        else {
            System.out.println("Serverlist is null!!");
            return null;
        }
    }

    /**
     * Sends the query to every index server CMIndex knows. With a listener, each connected server
     * streams its results there through socketQuery. Without one, results are collected and then
     * copied into results, keeping only ResourceSearchResult, WebSearchResult and CBRSearchResult
     * entries. An empty query, a null or unconnected client, or no index servers at all adds a
     * message entry instead, and such an entry is enough to skip the no-results entry: an empty
     * query returns 0 with one message appended. An exception on one server is printed and the
     * loop goes on.
     */
    public static int searchIndexServer(final String name, final String query, final Vector results, final ResultListener resultListener) {
        // hitCount changes only on the listener path, where it adds up the counts from socketQuery.
        // On the Vector path, results are appended and 0 is returned unless the no-results entry
        // is added.
        int hitCount = 0;
        final I18N i18n = IndexerMod.getIndexerMod()._i18n;
        final ServerList serverList = ServerList.getServerList();
        ISRHClient isrhClient = null;
        Vector<SearchResult> serverResults = new Vector<SearchResult>();
        System.out.println("****Search Index Server****");
        try {
            if (query.equals("")) {
                serverResults.add(new ResourceSearchResult(i18n.getString("empQuery"), i18n.getString("empQuery2"), new MIMEType("x-unknown/x-unknown"), "0", "0", "0", new Float(-1.0f), IconMapper.getAssociatedIcon("x-unknown/x-unknown"), "nodata"));
            }
            else {
                System.out.println("There are " + CMIndex.numIndexServers() + " servers to search");
                if (CMIndex.numIndexServers() > 0) {
                    for (int i = 0; i < CMIndex.numIndexServers(); ++i) {
                        try {
                            isrhClient = CMIndex.getISClient(i);
                            if (isrhClient != null) {
                                if (isrhClient.connected()) {
                                    System.out.println("going to query on indexserver " + i);
                                    if (resultListener != null) {
                                        hitCount += isrhClient.socketQuery(query, resultListener);
                                    }
                                    else {
                                        final Vector queryResults = isrhClient.query(query);
                                        if (queryResults != null) {
                                            serverResults.addAll(queryResults);
                                        }
                                    }
                                }
                                else {
                                    System.out.println("Index server " + i + " not connected");
                                    System.out.println("a connection error");
                                    serverResults.add(new ResourceSearchResult(i18n.getString("conerror"), i18n.getString("conerror2"), new MIMEType("x-unknown/x-unknown"), "0", "0", "0", new Float(-1.0f), IconMapper.getAssociatedIcon("x-unknown/x-unknown"), "nodata"));
                                }
                            }
                            else {
                                System.out.println("a connection error because isc is null");
                                serverResults.add(new ResourceSearchResult(i18n.getString("conerror"), i18n.getString("conerror2"), new MIMEType("x-unknown/x-unknown"), "0", "0", "0", new Float(-1.0f), IconMapper.getAssociatedIcon("x-unknown/x-unknown"), "nodata"));
                            }
                        }
                        catch (Exception ex) {
                            System.out.println("An exception getting info from index server client " + i + ": " + ex);
                            ex.printStackTrace();
                        }
                    }
                }
                else {
                    serverResults.add(new ResourceSearchResult(i18n.getString("connectionRetry"), i18n.getString("connectionRetry2"), new MIMEType("x-unknown/x-unknown"), "0", "0", "0", new Float(-1.0f), IconMapper.getAssociatedIcon("x-unknown/x-unknown"), "nodata"));
                }
            }
            // Reaching this point with nothing collected and no hit given to the listener adds a
            // single no-results entry and returns 1.
            if ((serverResults == null || serverResults.size() == 0) && hitCount == 0) {
                System.out.println("qres is null, returning");
                results.add(new ResourceSearchResult(i18n.getString("noPlacesResults"), "", new MIMEType("x-unknown/x-unknown"), "0", "0", "0", new Float(-1.0f), IconMapper.getAssociatedIcon("x-unknown/x-unknown"), "nodata"));
                return 1;
            }
        }
        catch (Exception ex) {
            System.out.println("An exception while creating the index server client " + ex);
            ex.printStackTrace();
        }
        // The copy runs even after an exception in the try block, so whatever was collected before
        // it still reaches results.
        for (int j = 0; j < serverResults.size(); ++j) {
            final SearchResult searchResult = serverResults.get(j);
            if (searchResult instanceof ResourceSearchResult || searchResult instanceof WebSearchResult
                    || searchResult instanceof CBRSearchResult) {
                results.add(searchResult);
            }
        }
        return hitCount;
    }

    /**
     * Queries a single index server for one page of hits, starting at first and holding at most
     * max, and passes the listener to the client. Returns the size of the Vector the client
     * returns. It returns 0 when the client is null or not connected, and -1 when the client
     * throws GenericXcp, so callers can tell a failed server from an empty one.
     * InvalidParameterXcp and MissingResourceException are printed and leave 0.
     */
    public static int submitToIS(final String query, final ISRHClient isrhClient, final ResultListener resultListener, final int first, final int max) {
        System.out.println("In CMQuery::submitToIS");
        final I18N i18n = IndexerMod.getIndexerMod()._i18n;
        int hitCount = 0;
        try {
            if (isrhClient != null) {
                if (isrhClient.connected()) {
                    System.out.println("going to query on indexserver " + isrhClient._isHost);
                    hitCount = isrhClient.query(query, resultListener, first, max).size();
                }
                else {
                    System.out.println("Index server " + isrhClient._isHost + " not connected");
                    System.out.println("a connection error");
                    final ResourceSearchResult resourceSearchResult = new ResourceSearchResult(i18n.getString("conerror"), i18n.getString("conerror2"), new MIMEType("x-unknown/x-unknown"), "0", "0", "0", new Float(-1.0f), IconMapper.getAssociatedIcon("x-unknown/x-unknown"), "nodata");
                    // The error entry is counted through
                    // GenericSearchWorker.incResultTotalCorrection(1) even when no listener is
                    // there to receive it.
                    GenericSearchWorker.incResultTotalCorrection(1);
                    if (resultListener != null) {
                        resultListener.addResult(resourceSearchResult);
                    }
                }
            }
            else {
                System.out.println("a connection error because isc is null");
                final ResourceSearchResult resourceSearchResult = new ResourceSearchResult(i18n.getString("conerror"), i18n.getString("conerror2"), new MIMEType("x-unknown/x-unknown"), "0", "0", "0", new Float(-1.0f), IconMapper.getAssociatedIcon("x-unknown/x-unknown"), "nodata");
                GenericSearchWorker.incResultTotalCorrection(1);
                if (resultListener != null) {
                    resultListener.addResult(resourceSearchResult);
                }
            }
        }
        catch (InvalidParameterXcp ex) {
            ex.printStackTrace();
        }
        catch (GenericXcp e) {
            System.out.println("Generic error socket query to indexserver " + isrhClient._isHost);
            hitCount = -1;
        }
        catch (MissingResourceException ex) {
            ex.printStackTrace();
        }
        return hitCount;
    }

    /**
     * Sends one QueryLocalIndexServerReq to the server with this id through its
     * IndexChangeService, carrying this private server's principals under "accountlist". The hits
     * in the reply are appended to results and their count is returned; a failed request or an
     * empty reply returns 0.
     */
    public static int searchServer(final String serverId, final String query, final Vector results) {
        final ObjectId objectId = new ObjectId(serverId);
        final IndexServiceReqEvt indexServiceReqEvt = new IndexServiceReqEvt(new IndexServiceReqRepEvt(), SearchMod.getModule(), objectId, "SearchService", "QueryLocalIndexServerReq", null, query);
        IndexServiceReqRepEvt indexServiceReqRepEvt = null;
        // The principals come from the XML profile in this server's working directory, for its own
        // server id.
        final Vector principals = XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory()).getPrincipals(PrivServer.getPrivServer().getServerId());
        indexServiceReqEvt.put("accountlist", principals);
        try {
            indexServiceReqRepEvt = (IndexServiceReqRepEvt)RequestHandler.sendServerRequest(objectId, "IndexChangeService", indexServiceReqEvt);
        }
        catch (Exception ex) {
            System.out.println("Error in serverRequest " + serverId + " " + query);
        }
        int totalHits = 0;
        if (indexServiceReqRepEvt != null && indexServiceReqRepEvt._hits != null) {
            totalHits = indexServiceReqRepEvt._hits.size();
            results.addAll(indexServiceReqRepEvt._hits);
        }
        return totalHits;
    }

    /**
     * Fetches the next page, up to 200 hits, from a private server, using paging state the worker
     * keeps per site. Returns 0 without a request when the worker's total is set and the hits
     * already received reach the total minus denied hits. Example: a total of 500 with 20 denied
     * and 480 received gives 480 >= 480, so 0. Returns -1 when the request fails or brings no
     * hits, and otherwise the number of hits appended.
     */
    public static int searchServerXML(final String serverId, final String query, final Vector results, final PrivateServerSearchWorker privateServerSearchWorker) {
        final int maxToGet = 200;
        final int lastHitNumber = privateServerSearchWorker.getLastHitNumber(privateServerSearchWorker.getSiteName());
        final int noPermNumber = privateServerSearchWorker.getNoPermNumber(privateServerSearchWorker.getSiteName());
        final int totalHitNumber = privateServerSearchWorker.getTotalHitNumber(privateServerSearchWorker.getSiteName());
        final int numHits = privateServerSearchWorker.getNumHits(privateServerSearchWorker.getSiteName());
        if (privateServerSearchWorker.getTotalSet(privateServerSearchWorker.getSiteName()) && numHits >= totalHitNumber - noPermNumber) {
            System.out.println("Already retrieved max num from " + privateServerSearchWorker.getSiteName());
            return 0;
        }
        final ObjectId objectId = new ObjectId(serverId);
        // The request carries lastHitNumber as its start point and maxToGet as its page size, so
        // each call continues where the previous reply ended.
        final IndexServiceBoundedReqEvt indexServiceBoundedReqEvt = new IndexServiceBoundedReqEvt(new IndexServiceBoundedReqRepEvt(), SearchMod.getModule(), objectId, "SearchService", "QueryLocalIndexServerReq2", null, query, lastHitNumber, maxToGet);
        IndexServiceBoundedReqRepEvt indexServiceBoundedReqRepEvt = null;
        final Vector principals = XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory()).getPrincipals(PrivServer.getPrivServer().getServerId());
        indexServiceBoundedReqEvt.put("accountlist", principals);
        try {
            indexServiceBoundedReqRepEvt = (IndexServiceBoundedReqRepEvt)RequestHandler.sendServerRequest(objectId, "IndexChangeService", indexServiceBoundedReqEvt);
        }
        catch (Exception ex) {
            System.out.println("Error in serverRequest " + serverId + " " + query);
        }
        int totalHits = -1;
        if (indexServiceBoundedReqRepEvt != null && indexServiceBoundedReqRepEvt._hits != null) {
            totalHits = indexServiceBoundedReqRepEvt._hits.size();
            if (totalHits > 0) {
                results.addAll(indexServiceBoundedReqRepEvt._hits);
                // The paging state is updated only for a non-empty reply. The next start point,
                // the added denied count, the total reported by the server and the running hit
                // count all move together for this site.
                privateServerSearchWorker.setLastHitNumber(privateServerSearchWorker.getSiteName(), indexServiceBoundedReqRepEvt.getLastHitNum());
                privateServerSearchWorker.incNoPermNumber(privateServerSearchWorker.getSiteName(), indexServiceBoundedReqRepEvt.getNoPermHits());
                privateServerSearchWorker.setTotalHitNumber(privateServerSearchWorker.getSiteName(), indexServiceBoundedReqRepEvt.getTotalHitNum());
                privateServerSearchWorker.incNumHits(privateServerSearchWorker.getSiteName(), totalHits);
            }
            else {
                totalHits = -1;
            }
        }
        return totalHits;
    }

    /**
     * Sets _needInit whatever the argument, so needInit(false) does not clear it; only a
     * successful init does. The next local search then runs init first.
     */
    public static void needInit(final boolean needed) {
        CMQuery._needInit = true;
    }
}
