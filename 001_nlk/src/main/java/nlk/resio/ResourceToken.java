package nlk.resio;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.util.MIMETypeFileInfoMapper;

/**
This class is used by resource management services to keep track of
temporary resources that are allocated to applications through the
resource transfer service.   It is primarily a container object consisting
of the following attributes:<br>
<ul>
<li><b>_resourceId</b><br>The ObjectId corresponding to the entry in the owning client's database.<p>
<li><b>_pathname</b><br>The full pathname to the resource.<p>
<li><b>_originalPartName</b><br>The partName in the request.<p>
<li><b>_partName</b><br>The partName to which this ResourceToken refers.<p>
<li><b>_resourceInfo</b><br>The resource information from the client database.<p>
<li><b>_resourceLength</b><br>The resource length.<p>
<li><b>_inputStream</b><br>The opened resource input stream.<p>
<li><b>_released</b><br>Whether the <b>release</b> method has been called for
this ResourceToken. <p>
<li><b>_debug</b><br>Whether debug statements are printed out. <p>
</ul>
@see nlk.base.ObjectId
@see nlk.base.ResourceInfo
*/
public class ResourceToken
{
	/**
	 * Maps each zip entry name to that entry's comment. Only the constructor fills it, and only
	 * for entries that have both a name and a comment.
	 */
	private Hashtable _partNames = new Hashtable();
    public java.util.Hashtable _zipEntries;
    private Hashtable _partNamesMap;
	private boolean _released = false;
	private ObjectId _tokenId;
	private String _partName;
	private String _originalPartName;
	private String _pathname;
	private String _contentType;
	private ObjectId _folderId;
	private ObjectId _resourceId;
	private ResourceInfo _resourceInfo;
	private long _resourceLength;
	private InputStream _inputStream ;
	private boolean _isZipFile = false;
		private boolean _wasAccessed = true;
	private boolean _debug = false;
    
    /**
    Constructor.
     @param partName is the part name of a file or if the file is zipped then the name of the zip entry
    @param pathname is the full pathname to the resource
    @param  folderId is the folder where the resource is to be placed
    @param resourceId is the resource's id
    @param  info consists of various resource metadata which serves to identify the resource
    @param zipEntries the zip entries of the file, or null to read them from the file
    @exception nlk.exception.resio.ResioXcp when pathname does not exist
    @exception nlk.exception.resio.ResioXcp when can't open the pathname as a zip file
    @exception nlk.exception.resio.ResioXcp when zip file does not contain an entry corresponding to partName 
    */
    public ResourceToken (String partName,
    						String pathname,
							ObjectId folderId,
							ObjectId resourceId,
							ResourceInfo info,
							java.util.Hashtable zipEntries
							) throws ResioXcp
	{
		String mid = "ResourceToken::<init>: ";
		
		_tokenId = new ObjectId();
		_partName = partName;
		_originalPartName = partName;
		_pathname = pathname;
		_folderId = folderId;
		_resourceId = resourceId;
		_resourceInfo = info;
		_zipEntries = zipEntries;
		ZipEntry ze = null;
		Enumeration e ;
		boolean foundZipEntry = false;
		String comment;

		// The path is checked before the entry table is used, so a missing file fails even when
		// zipEntries is supplied.
		File file = new File(_pathname);
		if (! file.exists() )
		{
			throw new ResioXcp(32, resourceId.toString());	
		}
		// Load the zip entries if none were given
		if (_zipEntries == null )
		{
			try 
			{
				_zipEntries = PrivServer.getPrivServer().getZipEntries(_pathname);
			}
			catch (Exception zipEx)
			{
				nonDebugPrintln(mid+"Couldn't open file "+_pathname+" as a ZipFile");
				zipEx.printStackTrace();
				throw new ResioXcp(41, zipEx);
			}
		}
		// A non-empty entry table marks the file as a zip. An empty table, whether supplied or
		// loaded, means the file is read whole.
		_isZipFile = ! _zipEntries.isEmpty(); // this is an assumption
		
		if (_partName != null)
		{
			// An empty or "cmap" part name resolves to the "cmap" entry when the archive has one
			// (exact-case key lookup). Otherwise it becomes null, which selects the whole file.
			if (_partName.equals("") || _partName.equals("cmap"))
			{
				// Let's see if they stored it as "cmap"
				if (_isZipFile && ( _zipEntries.containsKey("cmap")))
				{
					_partName = "cmap";
				}
				else
				{
					_partName = null;
				}	
			}		
		}
		
		// A null part name means the whole file. The length comes from the file, and no entry is
		// searched for or required.
		if (_partName == null) 
		{
			_resourceLength = file.length(); 
			return ;
		}
		
		if (_isZipFile == true )
		{
			try
			{

				Object key = null;
				ze = null;
				
				// The loop never stops early, so every commented entry reaches _partNames. If
				// several entries match ignoring case, the last one visited sets the length and
				// content type.
				e = _zipEntries.elements();
				while (e.hasMoreElements())
				{
					ze = (ZipEntry) e.nextElement();
					String zeName = ze.getName();
					comment = ze.getComment();
					if (zeName != null && comment!= null)
					{
						_partNames.put(zeName,comment );
					}
					debugPrintln(mid+"Comparing zip entry "+zeName+" against _partName "+_partName );						
					if (zeName.equalsIgnoreCase(_partName))	
					{
						// ZipEntry.getSize() returns -1 when the size is unknown, so the stored
						// length can be -1.
						_resourceLength = ze.getSize();
						_contentType = comment;
						foundZipEntry = true;
						debugPrintln(mid+"Found zip entry " + zeName + " with _resourceLength == ze.getSize() ==  "+_resourceLength);
					}
				}
				
			}
			catch (Exception ex)
			{
				nonDebugPrintln(mid+"Exception occurred when searching for part named " + _partName + " in " + _pathname);
				ex.printStackTrace();
				throw new ResioXcp(54, _partName != null? _partName : "null");
			}
		}
		// Also reached when a part name was given but the file has no entries.
		if (foundZipEntry == false)
		{
			nonDebugPrintln(mid+"Could not find entry for _partName " + _partName);
			throw new ResioXcp(54, _partName != null? _partName : "null");			
		}
	}




	/**
	@return whether the input stream is open
	*/
	public boolean hasInputStream()
	{
		debugPrintln("ResourceToken::getOutputStream: ");
		return (_inputStream!= null);
	}
	
	/**
	Get the input stream, opening it if necessary.
	@return a handle to the input stream of the resource file
	*/
	public InputStream getInputStream ()
	{
		String mid = "ResourceToken::getInputStream: ";
		debugPrintln(mid+"_tokenId == "+_tokenId);
		// The access flag is set even when the stream is already open; getSetWasAccessed reads and
		// resets it.
		_wasAccessed = true; 
		// Repeated calls return the same stream, so all callers share one read position.
		if (_inputStream != null) 
		{
			debugPrintln(mid+"_inputStream for "+this+" already != null. Return it. ");
			return _inputStream;
		}
		debugPrintln(mid+"_inputStream for "+this+" is null. Open it.");
		boolean foundZipEntry = false;
		
		ZipEntry ze = null;
		
		// For the whole file, the length is read again from the file at open time.
		if (_partName == null)
		{
			try 
			{
				_inputStream = new FileInputStream (_pathname);							
				_resourceLength = new File(_pathname).length();
				nonDebugPrintln(mid+"Opened full file "+_pathname+" with _resourceLength "+_resourceLength);
			}
			catch(Exception ex)
			{
				nonDebugPrintln(mid+"Couldn't open file " + this + " for input.");
				ex.printStackTrace();
				return null;
			}		
		}
		else
		{

			foundZipEntry = false;
			try
			{
				_resourceLength = 0;
				_isZipFile = true;
				Enumeration e ;
				
				e = _zipEntries.elements();
				// Unlike the constructor, this loop stops at the first case-insensitive match.
				while ( (foundZipEntry == false) && e.hasMoreElements())
				{
					ZipEntry zze = (ZipEntry) e.nextElement();
					debugPrintln(mid+"Comparing zip entry "+zze.getName()+" (ze.getSize()=="+zze.getSize()+") against _partName "+_partName);
					if (zze.getName().equalsIgnoreCase(_partName))	
					{
						ze = zze;
						foundZipEntry = true;
						// The missing comment is filled in on the entry held in _zipEntries, so
						// later readers of that table see the mapped type. _contentType is left
						// unchanged.
						if (zze.getComment() == null)
						{
							// default the content type from the part name
							zze.setComment(MIMETypeFileInfoMapper.mapPartNameToMIMEType(_partName));
						}
						_resourceLength = ze.getSize();
						debugPrintln(mid+"Found zip entry " + _partName + " with _resourceLength == ze.getSize() == "+_resourceLength);
					}
				}
			}
			catch (Exception ex)
			{
				nonDebugPrintln(mid+"Exception occurred when searching for part named " + _partName + " in " + _pathname);
				ex.printStackTrace();
				Object[] args = { _partName != null? _partName : "null" };
				_inputStream = null;
				return null;
			}
			

		// Failures here return null rather than throwing, so callers must check the result.
		if (ze == null)
		{
			nonDebugPrintln(mid+"Could not find entry for _partName " + _partName + " in " + this);
			_inputStream = null;
			return null;
		}
		
		else
		{
			try
			{
				// get a zip input stream on the file then		
				_inputStream = new ZipInputStream (new FileInputStream (_pathname));
				nonDebugPrintln(mid + "Successfully opened the zipinputstream for "+_pathname);
			}
			catch(Exception ex)
			{
				nonDebugPrintln(mid+"Couldn't open file " + this +	" as a ZipFile");
				ex.printStackTrace();
				return null;
			}	
			// The stream advances until the entry found above (whose name may differ from the part
			// name in case). Errors while positioning are printed, and the stream is closed and null
			// returned.
			try
			{
				// position the stream at the requested entry
				ZipEntry zze;
				while ( ((zze = ((ZipInputStream)_inputStream).getNextEntry()) != null) && (! zze.getName().equals(ze.getName()) )) ;
			}
			catch (Exception ex)
			{	
				ex.printStackTrace();
				closeInputStream();
				return null;
			}
		}
		}
		return _inputStream;
	}
	
	/**
	@return the resource length
	*/
	public long getResourceLength() 
	{
		debugPrintln("ResourceToken::getResourceLength: ");
		return _resourceLength;
	}
	
	/**
	Close the input stream, ignoring errors.
	*/
	public void closeInputStream() 
	{
		String mid = "ResourceToken::closeInputStream: ";
		// Does nothing when no stream is open, so it can be called repeatedly.
		if (_inputStream == null) return;
		
		try 
		{
			_inputStream.close();
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		_inputStream = null;
	}
	
	/**
	Release this resource, including closing the input stream.
	*/
	public void release()
	{
		String mid = "ResourceToken::release: ";	

		// The flag is set before closing, so it holds even if close fails. This is what separates
		// release from closeInputStream.
		_released = true;
		if (_inputStream != null)
		{
			try
			{
				_inputStream.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		_inputStream = null;
		debugPrintln(mid+"Closed the inputStream for "+this+".");
	}

	
	/**
	@return a string representation of this ResourceToken
	*/
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(_tokenId+":");
		buf.append(_pathname+":");
		buf.append(_partName+":");
		if (_inputStream != null)
		{
			buf.append("INPUT_OPENED:");
		}

		return buf.toString();
	}
	
	/**
	@return the part name
	*/
	public String getPartName() 
	{
		debugPrintln("ResourceToken::getPartName: ");
		return _partName;
	}

	public String getOriginalPartName() 
	{
		debugPrintln("ResourceToken::getPartName: ");
		return _originalPartName;
	}
		
	/**
	@return the full path name
	*/
	public String getPathname() 
	{
		debugPrintln("ResourceToken::getPathname: ");
		return _pathname;
	}
	
	/**
	@return the folder ID
	*/
	public ObjectId getFolderId() 
	{
		debugPrintln("ResourceToken::getFolderId: ");
		return _folderId;
	}
	
	/**
	@return the resource ID
	*/
	public ObjectId getResourceId() 
	{
		debugPrintln("ResourceToken::getResourceId: ");
		return _resourceId;
	}
	/**
	@return the resource info
	*/
	public ResourceInfo getResourceInfo() 
	{
		debugPrintln("ResourceToken::getResourceInfo: ");
		return _resourceInfo;
	}
	
	/**
	@return the content type from the zip entry
	*/
	public String getContentType()
	{
		debugPrintln("ResourceToken::getContentType: ");
		return _contentType;
	}
	
	/**
	@return the part names
	*/
	public java.util.Hashtable getPartNames()
	{
		debugPrintln("ResourceToken::getPartNames: ");
		return _partNames;
	}
	
	public void setPartNamesMap(java.util.Hashtable partNamesMap)
	{
		debugPrintln("ResourceToken::setPartNamesMap: ");
		_partNamesMap = partNamesMap;
	}

	public java.util.Hashtable getPartNamesMap()
	{
		debugPrintln("ResourceToken::getPartNamesMap: ");
		return _partNamesMap;
	}	

	public nlk.base.ObjectId getId()
	{
		return _tokenId;
	}
	
	protected void finalize() throws Throwable
	{
		String mid = "ResourceToken::finalize: ";
		debugPrintln(mid+"Finalizing "+this);
		// A stream still open when the token is collected is closed through release.
		if (_inputStream != null)
		{
			nonDebugPrintln(mid+"\07Didn't expect _inputStream to be null for "+this);
			release();
		}
		System.out.print(".");
 	}

	/**
	 * Returns the previous flag and stores doSet in one step. The flag starts true and is set true
	 * again by getInputStream.
	 */
	protected boolean getSetWasAccessed(boolean doSet)
	{
	    boolean tmp_wasaccessed = _wasAccessed;
	    _wasAccessed = doSet;	
	    return tmp_wasaccessed;
	}	
	private void debugPrintln(String msg) 
	{
		if (_debug == true) 
		{
			System.out.println(msg);
		}
	}
	
	private void nonDebugPrintln(String msg) 
	{
		System.out.println(msg);
	}
	
}
