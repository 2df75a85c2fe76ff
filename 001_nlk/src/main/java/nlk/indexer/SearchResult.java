/*
 * A search hit with title, description and score; SearchMod treats a negative score as a status
 * entry rather than a result.
 */
package nlk.indexer;

import java.io.Serializable;

/**
 * One result of a search.
 */
public class SearchResult implements Serializable {
	protected String _title;
	protected String _desc;
	protected Float _score;

	public SearchResult(String title, String desc, Float score) {
		_title = title;
		_desc = desc;
		_score = score;
	}

	public String getTitle() {
		return _title;
	}

	public String getDescription() {
		return _desc;
	}

	public Float getScore() {
		return _score;
	}
}
