package de.brametor.mailarchive.search;

/**
 * A hit with all stored fields of the mail loaded.
 */
public interface IFullSearchHit extends ISearchHit {

}
