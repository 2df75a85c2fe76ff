/*
 * Parses an XML file with SAX inside the constructor and collects every attribute value and every
 * run of character data into one buffer. It then adds that buffer to the given Lucene document as
 * one lower-cased "words" text field. Each piece is put after a space, so texts from neighbouring
 * elements do not run together into one word.
 */
package nlk.indexer;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Adds the text of an XML file (element text and attribute values) to a document as its words.
 */
public class XMLDocumentHandlerSAX extends DefaultHandler {
	private Document _doc;
	private StringBuffer _text = new StringBuffer();

	public XMLDocumentHandlerSAX(File file, Document doc) throws ParserConfigurationException, SAXException,
			IOException {
		_doc = doc;
		SAXParserFactory f = SAXParserFactory.newInstance();
		// External DTDs are not fetched, so a file that names a DTD is still parsed for its text
		// alone.
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		f.newSAXParser().parse(file, this);
		// The field is added only after the whole parse has succeeded; a parse error leaves the
		// constructor by exception before the document gets its field.
		_doc.add(Field.Text("words", _text.toString().toLowerCase()));
	}

	public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes atts) {
		for (int i = 0; i < atts.getLength(); i++) {
			_text.append(' ').append(atts.getValue(i));
		}
	}

	public void characters(char[] ch, int start, int length) {
		_text.append(' ').append(ch, start, length);
	}

	public Document getDocument() {
		return _doc;
	}
}
