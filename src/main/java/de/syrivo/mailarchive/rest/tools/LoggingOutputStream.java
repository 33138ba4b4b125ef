/*
 * Collects written bytes in a line buffer and, at each newline, logs the buffer at the fixed level
 * with one trailing carriage return removed, then clears it; bytes after the last newline stay
 * buffered.
 */
package de.syrivo.mailarchive.rest.tools;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Writes each completed line to a logger at a fixed level.
 */
public class LoggingOutputStream extends OutputStream {

	private final Logger logger;
	private final Level level;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public LoggingOutputStream(Logger logger, Level level) {
		this.logger = logger;
		this.level = level;
	}

	@Override
	public synchronized void write(int b) {
		if (b == '\n') {
			logger.log(level, line.toString().replaceAll("\r$", ""));
			line.reset();
		} else {
			line.write(b);
		}
	}
}
