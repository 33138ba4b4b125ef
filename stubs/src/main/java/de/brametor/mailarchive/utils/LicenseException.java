/*
 * Stand-in for the archive core's licence exception.
 */
package de.brametor.mailarchive.utils;

public class LicenseException extends Exception {

	public LicenseException(String message) {
		super(message);
	}
}
