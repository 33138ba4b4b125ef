package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.archive.container.IContainer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * One searcher per container index, shared by all requests. A searcher younger than the cache TTL
 * is reused; an older one is reopened if the index has changed since.
 */
public class BennoSearcherManager {

	private static final Map<File, IndexSearcher> SEARCHERS = new HashMap<File, IndexSearcher>();
	private static final Map<File, Long> OPENED = new HashMap<File, Long>();

	private final long cacheTTLMillis;

	private BennoSearcherManager(long cacheTTLMillis) {
		this.cacheTTLMillis = cacheTTLMillis;
	}

	public static BennoSearcherManager getInstance(long cacheTTLMillis) {
		return new BennoSearcherManager(cacheTTLMillis);
	}

	/**
	 * @return the searcher, or null where the container has no index yet
	 */
	public IndexSearcher getSearcher(IContainer container) {
		final File indexDir = container.getIndexDirectory();
		final long now = System.currentTimeMillis();
		synchronized (SEARCHERS) {
			try {
				IndexSearcher searcher = SEARCHERS.get(indexDir);
				if (searcher == null) {
					final Directory directory = FSDirectory.open(indexDir);
					if (!IndexReader.indexExists(directory)) {
						return null;
					}
					searcher = new IndexSearcher(IndexReader.open(directory));
				} else if (now - OPENED.get(indexDir) >= cacheTTLMillis) {
					final IndexReader newReader = IndexReader.openIfChanged(searcher.getIndexReader());
					if (newReader != null) {
						searcher = new IndexSearcher(newReader);
					}
				} else {
					return searcher;
				}
				SEARCHERS.put(indexDir, searcher);
				OPENED.put(indexDir, now);
				return searcher;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
