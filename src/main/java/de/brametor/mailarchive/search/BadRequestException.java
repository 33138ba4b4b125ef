package de.brametor.mailarchive.search;

/**
 * A request the search cannot run, with a title and a description of the fault.
 */
public class BadRequestException extends Exception {

	public BadRequestException(String title, String content) {
		super(title + " " + content);
	}
}
