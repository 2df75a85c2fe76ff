package nlk.indexer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import nlk.indexer.cbr.MapEntries;

/**
 * The case base of an uploaded index: <dir>/cbr/<map>.dat files, one entry a line, the concept
 * labels of an entry separated by '|'.
 */
public class EntryManager {
	private File _cbrDir;

	public EntryManager(String dir) {
		_cbrDir = new File(dir, "cbr");
	}

	public MapEntries get(String fileName) {
		File f = new File(_cbrDir, fileName);
		if (!f.exists()) {
			return null;
		}
		MapEntries entries = new MapEntries();
		try {
			BufferedReader br = new BufferedReader(new FileReader(f));
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				entries.addEntry(new Vector(Arrays.asList(line.split("\\|"))));
			}
			br.close();
		} catch (IOException e) {
			System.out.println("Could not read map entries " + f + " " + e);
		}
		return entries;
	}

	/** Writes the concepts, the linking phrases (middle labels) and the entries themselves. */
	public void dump(BufferedWriter concepts, BufferedWriter links, BufferedWriter props) throws IOException {
		String[] names = _cbrDir.list();
		for (int i = 0; names != null && i < names.length; i++) {
			MapEntries entries = get(names[i]);
			for (Iterator it = entries.getEntryIterator(); it.hasNext();) {
				Vector entry = (Vector) it.next();
				for (int j = 0; j < entry.size(); j++) {
					BufferedWriter w = (j % 2 == 1) ? links : concepts;
					w.write((String) entry.get(j));
					w.newLine();
				}
				props.write(entry.toString());
				props.newLine();
			}
		}
	}
}
