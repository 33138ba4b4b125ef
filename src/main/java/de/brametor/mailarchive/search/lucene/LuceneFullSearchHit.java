package de.brametor.mailarchive.search.lucene;

import de.brametor.mailarchive.search.IFullSearchHit;

import org.apache.lucene.document.Document;

/**
 * Hit built from a document with all its stored fields loaded.
 */
public class LuceneFullSearchHit extends LuceneSearchHit implements IFullSearchHit {

	public LuceneFullSearchHit(Document hitDoc) {
		super(hitDoc);
	}
}
