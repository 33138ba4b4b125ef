package de.brametor.mailarchive.search;

/**
 * All hits of one search; the hit lists are pages of it, from a hit index on.
 */
public interface ISearchResult {
	public Iterable<ISearchHit> getHits(int hitIndex, int limit);
	public Iterable<IFullSearchHit> getFullHits(int hitIndex, int limit);
	public int getHitCount();
	public Integer getOverallHitCount();
}
