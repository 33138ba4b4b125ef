package de.syrivo.mailarchive.rest.tools;

import javax.mail.BodyPart;
import javax.mail.MessagingException;

/**
 * Content-Type values without their parameters.
 */
public class ContentType {

	/**
	 * The type before the first ";", trimmed, its case kept, e.g. "text/plain" for
	 * "text/plain; charset=UTF-8".
	 */
	public static String bareType(String contentType) {
		final int semicolon = contentType.indexOf(';');
		return (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim();
	}

	public static String bareType(BodyPart bodyPart) throws MessagingException {
		return bareType(bodyPart.getContentType());
	}
}
