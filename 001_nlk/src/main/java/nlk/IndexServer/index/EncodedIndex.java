package nlk.IndexServer.index;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * An index uploaded as a jar (cmindex.luc/..., macl.obj, cbr/..., id.txt holding the place's
 * server id).
 */
public class EncodedIndex {
	private String _jarName;
	private String _sid;

	public EncodedIndex(String jarName, String mode) {
		setJarName(jarName);
	}

	/** Also reads the server id now: the jar is deleted once it is decoded. */
	public void setJarName(String jarName) {
		_jarName = jarName;
		_sid = readSid();
	}

	public String getJarName() {
		return _jarName;
	}

	public String getSid() {
		return _sid;
	}

	/** The server id stored in the jar's id.txt, or "none". */
	private String readSid() {
		try {
			JarFile jar = new JarFile(_jarName);
			try {
				ZipEntry e = jar.getEntry("id.txt");
				if (e != null) {
					BufferedReader br = new BufferedReader(new InputStreamReader(jar.getInputStream(e), "UTF-8"));
					return br.readLine().trim();
				}
			} finally {
				jar.close();
			}
		} catch (Exception e) {
			System.out.println("Could not read the server id of " + _jarName + " " + e);
		}
		return "none";
	}
}
