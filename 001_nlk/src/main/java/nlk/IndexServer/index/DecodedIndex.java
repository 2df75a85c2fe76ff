/*
 * decode extracts every entry of the jar into the directory set by setDirName, which must be
 * called first; a null directory fails there. It returns true on success. On any failure it prints
 * the cause and returns false, and files already written stay in place.
 */
package nlk.IndexServer.index;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Unpacks an uploaded index jar into a directory.
 */
public class DecodedIndex {
	private String _jarName;
	private String _dirName;

	public DecodedIndex(String jarName) {
		_jarName = jarName;
	}

	public void setDirName(String dirName) {
		_dirName = dirName;
	}

	public boolean decode() {
		try {
			File dir = new File(_dirName).getCanonicalFile();
			JarFile jar = new JarFile(_jarName);
			try {
				byte[] buf = new byte[32768];
				for (Enumeration en = jar.entries(); en.hasMoreElements();) {
					ZipEntry e = (ZipEntry) en.nextElement();
					File out = new File(dir, e.getName()).getCanonicalFile();
					// Comparing canonical paths rejects any entry that resolves outside the
					// directory, such as "../x", and aborts the whole decode. The added separator
					// also rejects a sibling such as "index2" for "index".
					if (!out.getPath().startsWith(dir.getPath() + File.separator)) {
						throw new IllegalArgumentException("Entry outside the index: " + e.getName());
					}
					if (e.isDirectory()) {
						out.mkdirs();
						continue;
					}
					// Parents are created here because a file entry may come without its own
					// directory entry.
					out.getParentFile().mkdirs();
					InputStream in = jar.getInputStream(e);
					OutputStream os = new FileOutputStream(out);
					for (int n = in.read(buf); n > 0; n = in.read(buf)) {
						os.write(buf, 0, n);
					}
					os.close();
					in.close();
				}
			} finally {
				jar.close();
			}
			return true;
		} catch (Exception e) {
			System.out.println("Could not decode " + _jarName + " into " + _dirName + ": " + e);
			return false;
		}
	}
}
