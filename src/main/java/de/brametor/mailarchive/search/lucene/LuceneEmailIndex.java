/*
 * Runs Lucene queries against one container's index and reports when that index was first written.
 * Both public methods call initReader first. initReader fetches a searcher from the shared
 * searcher manager and keeps it and its reader in fields for later calls. search rewrites
 * repository-path queries into id lookups, parses the query and looks up a filter. It then sorts
 * all matches by one field and hands the ScoreDocs, with the searcher, to LuceneSearchResult.
 * getFirstIndexDate clears the initialized flag so a new searcher is fetched before it reads the
 * first document's timestamp.
 */
package de.brametor.mailarchive.search.lucene;

import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.rest.servlets.BennoSearchServlet;
import de.brametor.mailarchive.search.BadRequestException;
import de.brametor.mailarchive.search.IEmailIndex;
import de.brametor.mailarchive.search.ISearchResult;
import de.brametor.mailarchive.search.NoSuchObjectException;
import de.syrivo.mailarchive.rest.tools.BennoFilterManager;
import de.syrivo.mailarchive.rest.tools.BennoSearcherManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.standard.ClassicAnalyzer;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopFieldCollector;

public class LuceneEmailIndex implements IEmailIndex {

	/**
	 * Warnings and errors go to the servlet's logger category, while logDebug writes debug output
	 * under this class's own category.
	 */
	private final static Logger LOGGER = Logger.getLogger(BennoSearchServlet.class);

	private IContainer myContainer;
	private String searchArchive;
	/**
	 * Searcher and reader are set by initReader and reused while initialized stays true; query and
	 * analyzer are overwritten by every search call.
	 */
	private IndexSearcher isearcher;
	private IndexReader ireader;
	private Query query;
	private Analyzer analyzer;
	private String queryString;
	/**
	 * Guards initReader; it is set after the first successful fetch and cleared by
	 * getFirstIndexDate to force a new searcher.
	 */
	private boolean initialized;
	

	public LuceneEmailIndex(IContainer myContainer, String searchArchive) {
		this.myContainer = myContainer;
		this.searchArchive = searchArchive;
	}

	private void logDebug(String msg) {
		Logger LOGGER = Logger.getLogger(LuceneEmailIndex.class);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(msg);
		}		
	}
	
	@Override
	public ISearchResult search(String debugPrefix,String sortField, String queryString, String filterQuery, long cacheTTL, boolean ascending) throws IOException, ParseException, BadRequestException, NoSuchObjectException {
		logDebug(debugPrefix + " Archive: " + myContainer.getArchive().getIdentifier());
        logDebug(debugPrefix + " Container: " + myContainer.getIdentifier());
        // Must run before isearcher and ireader are used below; cacheTTL reaches the searcher
        // manager only when a searcher is actually fetched, not on later calls.
        initReader(cacheTTL);
        
        // Turns a path into an escaped id term, e.g. "#RepoPath:ab/cd/ef.gz" becomes
        // "id:ab/cd/ef.gz", then "id:ab\:cd/ef.gz", then "id:ab\:cdef.gz", and finally
        // "id:ab\:cdef" after cutting at the last dot; the backslash keeps the parser from reading
        // the second colon as a field separator.
        if (queryString.startsWith("#RepoPath:")) {
			queryString = queryString.replaceFirst("#RepoPath:", "id:");
			queryString=queryString.replaceFirst("/", "\\\\:");
			queryString=queryString.replace("/", "");
			if (queryString.indexOf(".") > 0) {
				queryString=queryString.substring(0, queryString.lastIndexOf("."));
			}
			// KeywordAnalyzer keeps the whole id as one token, so the derived id is matched
			// exactly instead of being split into words.
			analyzer = new KeywordAnalyzer();
		} else {
			// All other queries are tokenized by ClassicAnalyzer using the container's index
			// version.
			analyzer = new ClassicAnalyzer(myContainer.getIndexVersion());	
		}
        // Terms without a field prefix search the Subject field.
        QueryParser parser = new QueryParser(myContainer.getIndexVersion(), "Subject", analyzer);
		// Permits terms such as *foo, which QueryParser rejects by default.
		parser.setAllowLeadingWildcard(true);
        logDebug(debugPrefix + " Request-Query: " + queryString);
        
        // A malformed query string leaves search as a ParseException.
        query = parser.parse(queryString);        
        logDebug(debugPrefix + " Parsed-Query: " + query.toString());
        if (sortField != null) {
        	logDebug(debugPrefix + " SortField: " + sortField);
        	
        }
        
		// A null filter is treated as an unusable filterQuery and reported to the caller as a bad
		// request.
		CachingWrapperFilter filter = BennoFilterManager.getInstance(parser).getFilter(filterQuery);
		if (filter == null) {
			LOGGER.warn(debugPrefix + " Invalid filterQuery string: " + filterQuery);
			LOGGER.error(debugPrefix + "Invalid \"filterQuery\" string.");			
			throw new BadRequestException("Request filter string invalid!", "Syntax error in \"filterQuery\" string.");				
		}
		logDebug(debugPrefix + " Filter: " + filter.toString());
        int sortType;
        // Only SortableDate is compared as a long; every other sort field is compared as a string.
        if (sortField.equals("SortableDate")) {
        	sortType=SortField.LONG;
        } else {
        	sortType=SortField.STRING;
        }
        // Scores are not computed, since hits are ordered by field value only.
        isearcher.setDefaultFieldSortScoring(false, false);
        // Up to 10,000,000 hits are kept; fillFields, trackDocScores and trackMaxScore are all
        // false, so hits carry neither sort values nor scores.
        TopFieldCollector results = TopFieldCollector.create(new Sort(new SortField[] {new SortField(sortField, sortType, ascending)}), 10000000, false, false, false, ascending);
        logDebug(debugPrefix + " Start searching for documents with filter.");
        isearcher.search(query, filter, results);
        // topDocs(0) returns every collected hit from the first one on, already in sort order.
        ScoreDoc[] hits = results.topDocs(0).scoreDocs;
        
        logDebug(debugPrefix + " Query returns " + hits.length + " results");        
        // numDocs counts the live documents in the whole index, not the matches; it becomes the
        // overall count and is also carried by the no-result exception.
        int overAll=ireader.numDocs();

        // An empty result is signalled by NoSuchObjectException rather than an empty
        // LuceneSearchResult, so callers must handle that exception.
        if (hits.length > 0) {
        	return new LuceneSearchResult(hits, overAll, isearcher);
        } else {
        	throw new NoSuchObjectException("No results found!", overAll);
        }

	}
	
	@Override
	public Date getFirstIndexDate() {
		// Clearing the flag makes initReader fetch a searcher again with a 1000 ms TTL instead of
		// reusing one from an earlier search.
		initialized=false;
		long testCacheTTL=1000;
		initReader(testCacheTTL);
		// Fallback timestamp in the same yyyyMMddHHmmssSSS layout, used when document 0 has no
		// IndexTS field or cannot be read.
		String indexOlderTS = "20000101000000000";
		String indexTS = "";
		try {
			// Only document 0 is read, so the result is that document's IndexTS, not a minimum
			// over the index.
			indexTS = ireader.document(0).get("IndexTS");
			if (indexTS == null) {
				logDebug("Document indexed with Benno < v2.1.5");
				indexTS = indexOlderTS;
			}
			return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ROOT).parse(indexTS);
		} catch (CorruptIndexException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (java.text.ParseException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			// The log treats this case as an index that has not been filled yet; the fallback
			// timestamp is returned instead of an exception.
			LOGGER.error("Index not yet initialized: " + e.toString());
			try {
				return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ROOT).parse(indexOlderTS);
			} catch (java.text.ParseException e1) {
				throw new RuntimeException(e1);
			}
		}		
	}
	
	/**
	 * Fetches the searcher only while initialized is false. A null searcher surfaces as
	 * NullPointerException on getIndexReader and becomes a RuntimeException asking for mail to be
	 * imported; initialized then stays false, so the next call tries again.
	 */
	private void initReader(long cacheTTL) {
		if (!initialized) {
			isearcher=BennoSearcherManager.getInstance(cacheTTL).getSearcher(myContainer);
			try {
				ireader = isearcher.getIndexReader();
			} catch (NullPointerException e) {
				throw new RuntimeException("Archive \"" + searchArchive + "\"not initialized! Please import some emails", e);					
			}
			initialized=true;
		}
	}
	
}
