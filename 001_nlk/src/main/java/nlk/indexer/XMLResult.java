package nlk.indexer;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nlk.base.MIMEType;

/**
 * A search result as one XML element, with its position in the hit list, the total number of
 * hits and the hits denied so far; used by the paged private place search.
 */
public class XMLResult {
	private static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	public static Object toXML(String title, String desc, String mimeType, String sid, String pid, String rid,
			Float score, String location, int hitNum, int total, int noPerm) {
		return "<result hit=\"" + hitNum + "\" total=\"" + total + "\" noPerm=\"" + noPerm + "\" title=\""
				+ esc(title) + "\" desc=\"" + esc(desc) + "\" mimeType=\"" + esc(mimeType) + "\" sid=\"" + esc(sid)
				+ "\" pid=\"" + esc(pid) + "\" rid=\"" + esc(rid) + "\" score=\"" + score + "\" location=\""
				+ esc(location) + "\"/>";
	}

	private static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The attributes of a result element, unescaped. */
	public static Hashtable attributes(String xml) {
		Hashtable h = new Hashtable();
		Matcher m = ATTR.matcher(xml);
		while (m.find()) {
			h.put(m.group(1), m.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
					.replace("&amp;", "&"));
		}
		return h;
	}

	public static int intAttribute(String xml, String name) {
		return Integer.parseInt((String) attributes(xml).get(name));
	}

	/** The result element as a ResourceSearchResult; the location is kept as the folder path. */
	public static ResourceSearchResult toResult(String xml) {
		Hashtable h = attributes(xml);
		String location = (String) h.get("location");
		return new ResourceSearchResult((String) h.get("title"), (String) h.get("desc"),
				new MIMEType((String) h.get("mimeType")), (String) h.get("sid"), (String) h.get("pid"),
				(String) h.get("rid"), Float.valueOf((String) h.get("score")), null,
				"Text<folderPath:" + location + ">");
	}
}
