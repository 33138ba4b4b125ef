/*
 * Stand-in for the archive core's document id: a mail held in memory with its id, XX:REST from
 * the upper-case SHA-256 hex of its bytes.
 */
package de.brametor.mailarchive.maildocument;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.mail.MessagingException;

public class DocumentId {

	private final String id;
	private final byte[] mail;

	public DocumentId(byte[] mail) {
		this.mail = mail;
		this.id = idOf(mail);
	}

	public String getId() {
		return id;
	}

	public MailDocument getDocument() throws MessagingException {
		return new MailDocument(id, mail);
	}

	static String idOf(byte[] mail) {
		try {
			final String hex = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(mail));
			return hex.substring(0, 2) + ":" + hex.substring(2);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
