// Stands in for the admin tool library's AdminUtil: version and GUI jar of a service for the admin tool.
package us.ihmc.admintool.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

public class AdminUtil {
	/** The Implementation-Version of the jar's manifest, or an IllegalArgumentException if unknown. */
	public static Serializable getVersion(String jarFile) {
		try {
			JarFile jar = new JarFile(jarFile);
			try {
				String v = jar.getManifest().getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
				return v != null ? v : new IllegalArgumentException("No version in " + jarFile);
			} finally {
				jar.close();
			}
		} catch (Exception e) {
			return new IllegalArgumentException("Cannot read " + jarFile + ": " + e);
		}
	}

	/** The jar's bytes and the GUI class to load from it, or an exception if the jar is missing. */
	public static Serializable getGui(String jarFile, String className) {
		File f = new File(jarFile);
		try {
			byte[] bytes = new byte[(int) f.length()];
			FileInputStream in = new FileInputStream(f);
			try {
				int n = 0;
				while (n < bytes.length) {
					n += in.read(bytes, n, bytes.length - n);
				}
			} finally {
				in.close();
			}
			Hashtable h = new Hashtable();
			h.put("class.name", className);
			h.put("jar.bytes", bytes);
			return h;
		} catch (Exception e) {
			return new IllegalArgumentException("Cannot read " + jarFile + ": " + e);
		}
	}
}
