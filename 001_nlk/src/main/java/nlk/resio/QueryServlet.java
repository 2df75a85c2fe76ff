/*
 * Answers a search request over HTTP by running a wildcard query against the local index and
 * writing the hits back as one comma-separated text body. doGet reads the request parameters and
 * brackets the query between CMQuery.init and CMQuery.close. For each hit it looks up the
 * organization and the resource's folder path through the shared PrivServer instance. When the
 * returnfilesize parameter is present, the body is preceded by its byte length as a four-byte int.
 * POST requests take the same path as GET.
 */
package nlk.resio;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.indexer.CMQuery;

import org.apache.lucene.search.Hits;

/**
 * The QueryServlet runs a wildcard query against the local index and returns
 * the hits as comma-separated text.
 *
 * @see                          javax.servlet.http.HttpServletRequest
 */
public class QueryServlet extends HttpServlet
{
    /**
     * Performs servlet initialization.
     *
     * @throws ServletException if something goes wrong.
     */
    public synchronized void init(ServletConfig aConfig) throws ServletException
    {
    	
    	// Any exception from the superclass init is only printed, so this method still returns
    	// normally.
    	try
		{
        	System.out.println("QueryServlet initializing.");
        	super.init( aConfig );
        }
        catch (Exception e)
        {
        	System.out.println("init failed");
        }

    } // init
   
    
    protected void doGet(HttpServletRequest req,
                         HttpServletResponse res)
        throws ServletException, IOException
    {
        OutputStream lServletOutputStream;

        try {
            String lQueryString = null;
            boolean returnFileSize = false;
            String userName = "guest";
            String password = "guest";
            // Only the first value of each parameter is read, and names match without regard to
            // case; returnfilesize turns on the length prefix just by being present, whatever its
            // value.
            Enumeration lParamNames = req.getParameterNames();
            while(lParamNames.hasMoreElements()) {
                String name = (String)lParamNames.nextElement();
                String value = req.getParameterValues(name)[0];
                if (name.equalsIgnoreCase("query"))
                    lQueryString = value;
                else if (name.equalsIgnoreCase("returnfilesize"))
                    returnFileSize = true;
                else if (name.equalsIgnoreCase("username")) {
                    String requestedUserName = value;
                }
                else if (name.equalsIgnoreCase("password")) {
                    String requestedPassword = value;
                }
            }
            if (returnFileSize)
                System.out.println("QueryServlet: They also want the file size.");

            Object lFileNameObject;
            Object lServletIdObject;
            Object lProjectNameObject;
            Object lProjectIdObject;
            Object lResourceIdObject;

            lFileNameObject  = null;
            lServletIdObject = null;
            lProjectNameObject = null;
            lProjectIdObject = null;
            lResourceIdObject = null;

            ObjectId lServletId  = null;

            float lServerDownloadRate = 0;
            // The CMQuery.close call after the reply is written pairs with this init, so the index
            // stays open while the hits are read.
            CMQuery.init();
            System.out.println("In QueryServlet@@@: Query is "+lQueryString);
            Hits hits = CMQuery.submitWildcardLocal(lQueryString);
            System.out.println("Done with query getLocalHits");
            // The reply starts with the hit count and then adds ten fields per hit, so two hits
            // give the count 2 followed by twenty fields; when the query returns null hits, the
            // body is just this text.
            String s = "No Results";
            if(hits!=null){
                System.out.println("Hits is not null and has length "+hits.length());
                s = String.valueOf(hits.length());
                for(int i=0;i<hits.length();i++){
                    if(hits.doc(i)!=null){
                        String sid = hits.doc(i).get("sid");
                        String pid = hits.doc(i).get("pid");
                        String rid = hits.doc(i).get("rid");
                        String mimeTypeString = hits.doc(i).get("mimeType");
                        String title = hits.doc(i).get("title");
                        if(title==null)title = "No name";
                        // commas separate the fields of the reply
                        String desc = hits.doc(i).get("desc");
                        // Commas in the description become spaces so that they cannot be read as
                        // field separators, and a missing description becomes an empty field.
                        desc = (desc==null) ? "" : desc.replace(',', ' ');
                        float score = hits.score(i);
                        String org = PrivServer.getPrivServer().getOrganization();
                        String pathToResource = "";
                        Vector lPathToResource = PrivServer.getPrivServer().getResourceInfoPathToResource(new ObjectId(pid),new ObjectId(rid));                        
                        // The path comes back ordered from the resource up to the root, so walking
                        // it backwards builds a root-first path; entries a.txt, docs, root give
                        // /root/docs/a.txt where the separator is a slash.
                        for (int j = lPathToResource.size()-1; j >= 0; j--)
                        {
                                ResourceInfo resInfo = (ResourceInfo)lPathToResource.get(j);
                                pathToResource = pathToResource+File.separator+resInfo.getResourceName();
                        }
                        s =s+","+sid+","+pid+","+rid+","+score+","+mimeTypeString+","+title+","+desc+","+org+","+pathToResource;
                    }
                    else{
                        System.out.println("Hits.doc("+i+") is null!  WHAT!?!?!?!?!");
                    }
                }
            }
            else{
                System.out.println("Hits is null");
            }
            // getBytes uses the platform default charset, and it is this byte count, not the
            // character count, that the length header and the prefix carry.
            byte[] body = s.getBytes();
            // Four extra bytes cover the int prefix, so a 30-byte body is announced as 34.
            res.setContentLength(body.length + (returnFileSize ? 4 : 0));
            res.setContentType("text/html");
            lServletOutputStream = res.getOutputStream();
            DataOutputStream out = null;
            // The prefix goes out big-endian through a wrapper on the same stream and is flushed
            // before the body, so the client reads the length first.
            if (returnFileSize) {
                out = new DataOutputStream(lServletOutputStream);
                System.out.println("QueryServlet: sending string size back to client as an int; as a long it is "+s.length()+" and as an int it is "+s.length());
                out.writeInt(body.length);
                out.flush();
            }

            lServletOutputStream.write(body);
            lServletOutputStream.flush();
            lServletOutputStream.close();
            if (out != null) {
                out.close();
            }
            CMQuery.close();
        }	// try
		catch( IOException e ) { e.printStackTrace(); }
		catch( ResioXcp e) { e.printStackTrace(); }
                                                    
    }

    /**
     * Parameters are read the same way for POST as for GET.
     */
    protected void doPost(HttpServletRequest req,
                          HttpServletResponse res)
        throws ServletException, IOException
    {
        System.out.println ("Calling ReadFileServlet doPost()");
        this.doGet (req, res);
    }
    
} // QueryServlet
