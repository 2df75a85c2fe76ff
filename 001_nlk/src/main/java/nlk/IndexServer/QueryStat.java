package nlk.IndexServer;

import java.util.Date;

/**
 * One query answered by the index server: its text, time taken (ms), number of results and start.
 */
public class QueryStat {
	public final String _query;
	public final double _ms;
	public final int _numResults;
	public final Date _time;

	public QueryStat(String query, double ms, int numResults, Date time) {
		_query = query;
		_ms = ms;
		_numResults = numResults;
		_time = time;
	}
}
