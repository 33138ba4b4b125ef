package de.brametor.mailarchive.search;

/**
 * A search that matched nothing; carries the number of all documents in the index.
 */
public class NoSuchObjectException extends Exception {

	private final int overall;

	public NoSuchObjectException(String message, int overall) {
		super(message);
		this.overall = overall;
	}

	public int getOverall() {
		return overall;
	}
}
