package de.syrivo.mailarchive.rest.tools;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.QueryWrapperFilter;

/**
 * Filters built from filter query strings, kept per string so their cached bit sets are reused.
 */
public class BennoFilterManager {

	private static final ConcurrentMap<String, CachingWrapperFilter> FILTERS = new ConcurrentHashMap<String, CachingWrapperFilter>();

	private final QueryParser parser;

	private BennoFilterManager(QueryParser parser) {
		this.parser = parser;
	}

	public static BennoFilterManager getInstance(QueryParser parser) {
		return new BennoFilterManager(parser);
	}

	/**
	 * @return the filter, or null when the filter query does not parse
	 */
	public CachingWrapperFilter getFilter(String filterQuery) {
		CachingWrapperFilter filter = FILTERS.get(filterQuery);
		if (filter == null) {
			try {
				filter = new CachingWrapperFilter(new QueryWrapperFilter(parser.parse(filterQuery)));
			} catch (ParseException e) {
				return null;
			}
			FILTERS.putIfAbsent(filterQuery, filter);
		}
		return filter;
	}
}
