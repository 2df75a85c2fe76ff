/*
 * Applies one change per call, opening the index directory and closing it again in finally so the
 * index is released even on failure. An "add" opens an IndexWriter with create false, so the index
 * must already exist, and uses the given analyzer and similarity; a "del" deletes every document
 * holding the term. Any other type is ignored.
 */
package nlk.IndexServer.index;

import java.io.IOException;

import nlk.indexer.CMapAnalyzer;
import nlk.indexer.CMapSimilarity;
import nlk.indexer.IndexChangeDocument;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;

/**
 * Applies the changes a place sent (added documents, deleted terms) to its stored index.
 */
public class ChangeIndex {
	private String _indexDir;
	private CMapAnalyzer _analyzer;
	private CMapSimilarity _similarity;

	public ChangeIndex(String indexDir, CMapAnalyzer analyzer, CMapSimilarity similarity) {
		_indexDir = indexDir;
		_analyzer = analyzer;
		_similarity = similarity;
	}

	public void handleIndexChangeDocument(IndexChangeDocument icd) throws IOException {
		if ("add".equals(icd.getType())) {
			IndexWriter w = new IndexWriter(_indexDir, _analyzer, false);
			try {
				w.setSimilarity(_similarity);
				w.addDocument(icd.getDocument());
			} finally {
				w.close();
			}
		} else if ("del".equals(icd.getType())) {
			IndexReader r = IndexReader.open(_indexDir);
			try {
				r.delete(icd.getTerm());
			} finally {
				r.close();
			}
		}
	}
}
