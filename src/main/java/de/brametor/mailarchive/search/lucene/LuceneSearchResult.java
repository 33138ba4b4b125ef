/*
 * Holds the sorted ScoreDocs of one search together with the searcher that found them and turns a
 * slice of them into hit objects on demand. getHits and getFullHits each return an Iterable whose
 * iterator walks the requested range through ArrayRangeIterator. Each document is loaded only when
 * the transformer reaches it. Summary hits load a fixed set of stored fields, while full hits load
 * the whole document. The searcher must therefore stay usable for as long as the iterables are
 * used.
 */
package de.brametor.mailarchive.search.lucene;

import de.brametor.mailarchive.search.IFullSearchHit;
import de.brametor.mailarchive.search.ISearchHit;
import de.brametor.mailarchive.search.ISearchResult;
import de.brametor.mailarchive.utils.ArrayRangeIterator;

import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.FieldSelectorResult;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;

public class LuceneSearchResult implements ISearchResult {

	/**
	 * Transformer used by ArrayRangeIterator; full chooses between a LuceneSearchHit over selected
	 * fields and a LuceneFullSearchHit over the complete document.
	 */
	private class ScoreHitTransformer<HIT extends ISearchHit> implements ArrayRangeIterator.Transformer<ScoreDoc, HIT> {

		private boolean full;

		public ScoreHitTransformer(boolean full) {
			this.full = full;
		}

		@Override
		public HIT transform(ScoreDoc scoreDoc) {
			try {
				if (!full) {
					// The accepted names are exactly the fields LuceneSearchHit reads, so summary
					// loads skip everything else, such as bodies or other headers.
					FieldSelector fds=new FieldSelector() {
						public FieldSelectorResult accept(String fieldName) {
							if (fieldName.equals("Date") ||
								fieldName.equals("Subject") ||
								fieldName.equals("From") ||
								fieldName.equals("id") ||
								fieldName.equals("To") ||
								fieldName.equals("Cc") ||
								fieldName.equals("Recipient") ||
								fieldName.equals("hasAttachment")) 
								{
									return FieldSelectorResult.LOAD;
								} else {
									return FieldSelectorResult.NO_LOAD;
								}
						}
					};
															
					Document hitDoc = isearcher.doc(scoreDoc.doc, fds);
					// The unchecked cast holds because getHits is the only caller passing false,
					// and HIT is ISearchHit there.
					return (HIT) new LuceneSearchHit(hitDoc);
				} else {
					Document hitDoc=isearcher.doc(scoreDoc.doc);
					// getFullHits is the only caller passing true, and HIT is IFullSearchHit on
					// this path.
					return (HIT) new LuceneFullSearchHit(hitDoc);
				}
			} catch (IOException e) {
				// Read failures surface as unchecked exceptions during iteration, because Iterator
				// methods cannot throw IOException.
				throw new RuntimeException(e);
			}
		}

	}

	private ScoreDoc[] hits;
	private int overAll;
	private IndexSearcher isearcher;

	public LuceneSearchResult(ScoreDoc[] hits, int overAll, IndexSearcher isearcher) {
		this.hits = hits;
		this.isearcher = isearcher;
		this.overAll = overAll;
	}
	
	private <HIT extends ISearchHit> Iterable<HIT> getIterableHits(
			final int hitIndex, final int limit, final boolean full) {
		// buildIterator is called anew for every iterator() call, each time with a new transformer
		// over the same hits array.
		return new Iterable<HIT>() {
			@Override
			public Iterator<HIT> iterator() {
				// hitIndex and limit are handed through unchanged as the slice of hits to walk.
				return ArrayRangeIterator.buildIterator(hits,
						hitIndex, limit, new ScoreHitTransformer<HIT>(full));
			}
		};
	}
	
	@Override
	public Iterable<ISearchHit> getHits(final int hitIndex, final int limit) {
		return getIterableHits(hitIndex, limit, false);
	}
	
	@Override
	public Iterable<IFullSearchHit> getFullHits(final int hitIndex, final int limit) {
		return getIterableHits(hitIndex, limit, true);
	}
	
	/**
	 * Returns how many search hits are in the returned result.
	 * 
	 * @return number of search hits in result
	 */
	@Override
	public int getHitCount() {
		return hits.length;
	}
	
	/**
	 * Returns how many documents are in the index. If this is 1, the search hit hits[0] was the only matching document in the index.
	 *
	 * @return the number of all documents in the index
	 */
	@Override
	public Integer getOverallHitCount() {
		return overAll;
	}

}
