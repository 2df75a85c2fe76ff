package nlk.IndexServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import nlk.IndexServer.index.EncodedIndex;
import nlk.IndexServer.index.ISIndex;
import nlk.IndexServer.search.ResourceQuery;

/**
 * This class handles the JAR file which is received by the index server.  Handles the 
 * case where a JAR file should be added, and also the case where new attributes for an 
 * index entry should cause the server to update its index.  It also answers queries.
 */

public class ThreadedAddIndex extends Thread {
    private Socket incoming;
    private int count;
    private String basedir;
    private ISIndex isi;
    // the classes a query connection sends: the query, the account and server lists, the hit range
    private static final ObjectInputFilter QUERY_CLASSES = ObjectInputFilter.Config.createFilter(
            "java.lang.String;java.util.Vector;java.lang.Object;java.lang.Integer;java.lang.Number;!*");
    
    
    public ThreadedAddIndex(Socket socket, int count, ISIndex isi) {
        incoming = socket;
        this.count = count;
        this.isi=isi;
    }
    
    public void run() {
        String serverName;
        int bytes = 0;
        byte[] b = new byte[32768];
        int totalBytes = 0;
        ObjectOutputStream out = null;
        ObjectInputStream in = null;
        String mode = "none";
        boolean isFile = false, isContainer = false;
        File file;
	      boolean queryThread, queryThread2;
        try {
            // read the file from the socket
            InputStream ips = incoming.getInputStream();
            basedir = isi.getTmpDir();
            // read the serverId string
            bytes = 0;
            ips.read(b,totalBytes,1);
            bytes = (new Byte(b[totalBytes])).intValue();
            if (bytes < 0)
            {
                // do this to make sure the read goes through
                bytes = 11;
            }
            new DataInputStream(ips).readFully(b,totalBytes,bytes);
            serverName = new String(b,0,bytes);
		        queryThread = serverName.equals("queryThread");
		        queryThread2 = serverName.equals("queryThread2");
	          if(!queryThread && !queryThread2)
	          {
		            String filename = basedir + "temp" + count + ".jar";
		            FileOutputStream os = new FileOutputStream(filename);

		            // read a string that tells us if its a file or container
		            ips.read(b,totalBytes,1);
		            String flag = new String(b,0,1);
		            if(!(flag.equals("T") || flag.equals("F") || flag.equals("C")))
		            {
		                // otherwise the byte was the length of the mode string, followed by the flag
		                int modeLength = (new Byte(b[totalBytes])).intValue();
		                new DataInputStream(ips).readFully(b,totalBytes,modeLength);
		                mode = new String(b,0,modeLength);
		                ips.read(b,totalBytes,1);
		            }		    

		            flag = new String(b,0,1);
  
		            // read a byte that decides if server can index
		            if(flag.equals("T")) {

		                System.out.println("ServerName is |" + serverName + "|.");

		                // Read the jar file from the socket
		                bytes = ips.read(b);
		                int j = 0;
		                System.out.print("Reading");
		                while (bytes > 0) {
		                    os.write(b,0,bytes);
		                    totalBytes += bytes;
		                    bytes = ips.read(b);
		                    j++;
		                    if((j % 20000) == 0) {
		                        System.out.println("Reading " + serverName + " " + count + " " + j);
		                    }
		                }
		                isFile = true;
		                isContainer=false;
		                System.out.println("\nDone.");
		                System.out.println ("Wrote " + totalBytes + " bytes.");
		            }
		            if(flag.equals("C")) {

		                System.out.println("ServerName is |" + serverName + "|.");

		                // Read the jar file from the socket
		                bytes = ips.read(b);
		                System.out.print("Reading");
		                while (bytes > 0) {
		                    os.write(b,0,bytes);
		                    totalBytes += bytes;
		                    bytes = ips.read(b);
		                    System.out.print(".");
		                }
		                isFile=false;
		                isContainer = true;
		                System.out.println("\nDone.");
		                System.out.println ("Wrote " + totalBytes + " bytes.");
		            }
		            else if(flag.equals("F"))
		            {
		                Date now =new Date();
		                System.out.println("Index for " + serverName + "   \t" + "has not changed.  " + "Last update is now " + now);

		                // update the time stamp
		                isi._serverTime.put(serverName,now);
		                String dest = isi.getDir(serverName);

				            if(dest!=null)
		                {
                        String prdDir = dest.substring(0,dest.lastIndexOf(File.separator));
				                isi.writeTime(prdDir,now);
				            }
		            }
		            if (!isContainer) ips.close(); // the changes path answers on this socket first
		            os.close();

			          if(isFile){
		                // Add the jar entries to the index; the jar file is kept.
		                EncodedIndex ei = new EncodedIndex(filename,mode);
		                ei.setJarName(filename);
		                isi.addToIndex(serverName,ei);
		                return;
		            } else if(isContainer){
		            	  boolean successfulProcessing = isi.updateIndex(serverName,mode,filename);
					          ObjectOutputStream oos = new ObjectOutputStream(incoming.getOutputStream());
          					if(successfulProcessing){
          						oos.writeObject("success");
          					} else{
          						oos.writeObject("failure");
          					}
          				  oos.close();
					      }
		            file = new File(filename);
					      file.delete();
                return;
			
		      } else if(queryThread || queryThread2){
		
				      // Answer a query; ResourceQuery writes the results back through the output stream.
				      String query;
		          Vector accounts;
		          Vector servers;
		          ObjectInputStream ois = null;
		          ObjectOutputStream oos = null;

		          try{

		              ois = new ObjectInputStream(ips);
		              ois.setObjectInputFilter(QUERY_CLASSES);
		              oos = new ObjectOutputStream(incoming.getOutputStream());

		              query = (String)ois.readObject();
		              accounts =(Vector)ois.readObject();
		              servers = (Vector) ois.readObject();
	                       
		              // range of hits to return, to allow search continuation
		              int lowIndex = 0;
		              int highIndex = 199;
                           
		              try
		              {
		                  if(queryThread2)
		                  {
			                     Integer low = (Integer) ois.readObject();
			                     Integer high = (Integer) ois.readObject();
			                     lowIndex = low.intValue();
			                     highIndex = high.intValue();
		                  }
		              }
		              catch(Throwable t)
		              {
		                  // keep the default range
		              }
                          
                System.out.println("ThreadedAddIndex::Query starting resource query");
                          
	              System.out.println("Return from last hit number " + lowIndex + " and " + highIndex + " elements.");
		              ResourceQuery rq;
		              if(queryThread2)
		              {
			                 rq = new ResourceQuery(isi, query,null,null,"",null, accounts, servers, oos, true, lowIndex,
				                highIndex);
		              }
		              else
		              {	
			                 rq = new ResourceQuery(isi, query,null,null,"",null, accounts, servers, oos, false,lowIndex,
				                highIndex);
		              }
		              rq.run();
		              System.out.println("ThreadedAddIndex:  Done.");
		          } catch(ClassNotFoundException cnfe){
		              System.out.println("ThreadedAddIndex::Reading query from socket, class not found execption " + cnfe);
                          cnfe.printStackTrace();
		              return;
		          }catch(Exception sce)
              {
                  System.out.println("ThreadedAddIndex::Error trying to queryThread " + sce);
                  sce.printStackTrace();
              }
		          finally{
		              // Done in a finally block to make sure sockets etc. always get closed
		              if(ips != null)
                  ips.close();
		              if(ois != null)
			                ois.close();
		              if(oos != null)
			                oos.close();
		          }
              return;
          }
          
      } catch (IOException e) {
          System.out.println("Exception reading index data from client" + e);
      }
  }
  
  
}
