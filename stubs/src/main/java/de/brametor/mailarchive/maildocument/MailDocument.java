/*
 * Stand-in for the archive core's mail document: a mail parsed by javax.mail, with its bytes and
 * metadata.
 */
package de.brametor.mailarchive.maildocument;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class MailDocument {

	private final byte[] mail;
	private final MimeMessage message;
	private final MetaData metaData;

	public MailDocument(String id, byte[] mail) throws MessagingException {
		this.mail = mail;
		this.message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mail));
		this.metaData = new MetaData(message, mail.length, DocumentId.idOf(mail).equals(id));
	}

	public MimeMessage getMimeMesage() {
		return message;
	}

	/** @return a new stream over the mail's bytes, which supports mark */
	public InputStream getMailStream() {
		return new ByteArrayInputStream(mail);
	}

	public MetaData getMetaData() {
		return metaData;
	}
}
