package nlk.indexer;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WhitespaceTokenizer;

/**
 * Id fields (sid, pid, rid, parents, addtime, ...) are split on white space only and keep their
 * case, so documents can be found and deleted by an exact Term. All other fields are split into
 * runs of letters and digits and lowercased.
 */
public class CMapAnalyzer extends Analyzer {
	static final String ID_FIELDS = " sid pid rid parents addtime msgid resource ";

	public TokenStream tokenStream(String fieldName, Reader reader) {
		if (fieldName != null && ID_FIELDS.indexOf(" " + fieldName + " ") >= 0) {
			return new WhitespaceTokenizer(reader);
		}
		return new CharTokenizer(reader) {
			protected boolean isTokenChar(char c) {
				return Character.isLetterOrDigit(c);
			}

			protected char normalize(char c) {
				return Character.toLowerCase(c);
			}
		};
	}
}
