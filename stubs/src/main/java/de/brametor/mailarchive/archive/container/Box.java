/*
 * Stand-in for the archive core's mail box: each mail stored gzipped as XX/YY/<rest>.gz, from the
 * upper-case SHA-256 hex of its bytes, under the id XX:YY<rest>.
 */
package de.brametor.mailarchive.archive.container;

import de.brametor.mailarchive.maildocument.DocumentId;
import de.brametor.mailarchive.maildocument.MailDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.mail.MessagingException;

public class Box {

	private final File repository;

	public Box(File repository) {
		this.repository = repository;
	}

	private File file(String id) {
		final String hex = id.replace(":", "");
		return new File(repository, hex.substring(0, 2) + "/" + hex.substring(2, 4) + "/" + hex.substring(4) + ".gz");
	}

	/** @return the mail, or null where the box holds no mail of that id */
	public MailDocument getDocument(String id) throws IOException, MessagingException {
		if (id == null || !id.matches("[0-9A-F]{2}:[0-9A-F]{62}") || !file(id).isFile()) {
			return null;
		}
		try (InputStream in = new GZIPInputStream(new FileInputStream(file(id)))) {
			return new MailDocument(id, in.readAllBytes());
		}
	}

	/** @return the stored mail's id, or null where the box holds the mail already */
	public DocumentId store(byte[] mail) throws IOException {
		final DocumentId documentId = new DocumentId(mail);
		final File file = file(documentId.getId());
		if (file.exists()) {
			return null;
		}
		file.getParentFile().mkdirs();
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
			out.write(mail);
		}
		return documentId;
	}
}
