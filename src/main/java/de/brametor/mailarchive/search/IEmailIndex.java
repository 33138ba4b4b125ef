/*
 * Contract for a mail index that runs a sorted, filtered query into a result set and reports the
 * timestamp of its first indexed document.
 */
package de.brametor.mailarchive.search;

import java.io.IOException;
import java.util.Date;

import org.apache.lucene.queryParser.ParseException;

public interface IEmailIndex {
	public ISearchResult search(String debugPrefix, String sortField, String queryString, String filterQuery, long cacheTTLMillis, boolean ascending) throws IOException, ParseException, BadRequestException, NoSuchObjectException;
	public Date getFirstIndexDate();
}
