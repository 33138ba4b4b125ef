/*
 * Stand-in for the archive core's test helpers: a mail held in memory, its holder, and stack
 * traces as text.
 */
package de.brametor.mailarchive.utils;

import de.brametor.mailarchive.maildocument.DocumentId;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class TestUtils {

	/** Holds mails in memory; each in-memory DocumentId carries its own mail. */
	public static class TestBoxHolder {
	}

	public static DocumentId parseStream(InputStream in) throws IOException {
		return new DocumentId(in.readAllBytes());
	}

	public static String stackTraceToString(Throwable throwable) {
		final StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
