package nlk.indexer;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;

/**
 * One change of a place's index ("add" a document, "del" the documents of a term), recorded so
 * that the index server can apply it to its copy (ChangeIndex).
 */
public class IndexChangeDocument implements Serializable {
	private String _type;
	private Document _doc;
	private Term _term;
	private Date _date;
	private int _count;

	public IndexChangeDocument(String type, Document doc, Date date) {
		_type = type;
		_date = date;
		// a field read from a Reader has no value left to send; it is left out
		_doc = new Document();
		for (Enumeration e = doc.fields(); e.hasMoreElements();) {
			Field f = (Field) e.nextElement();
			if (f.stringValue() != null) {
				_doc.add(f);
			}
		}
	}

	public IndexChangeDocument(String type, Term term, Date date, int count) {
		_type = type;
		_term = term;
		_date = date;
		_count = count;
	}

	public String getType() {
		return _type;
	}

	public Document getDocument() {
		return _doc;
	}

	public Term getTerm() {
		return _term;
	}

	public String toString() {
		return _type + " " + (_term != null ? _term + " (" + _count + ")" : _doc.get("rid")) + " at " + _date;
	}
}
