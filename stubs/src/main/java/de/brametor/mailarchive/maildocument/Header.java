/*
 * Stand-in for the archive core's mail header: a name and its unfolded, decoded body.
 */
package de.brametor.mailarchive.maildocument;

public class Header {

	private final String name;
	private final String body;

	public Header(String name, String body) {
		this.name = name;
		this.body = body;
	}

	public String getName() {
		return name;
	}

	public String getBody() {
		return body;
	}
}
