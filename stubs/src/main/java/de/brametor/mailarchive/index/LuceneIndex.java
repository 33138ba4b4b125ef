/*
 * Stand-in for the archive core's Lucene index writer: one document per mail, with the fields
 * the REST service searches, sorts and shows.
 */
package de.brametor.mailarchive.index;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.maildocument.DocumentId;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.utils.Clock;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.lucene.analysis.standard.ClassicAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class LuceneIndex {

	private final IndexWriter writer;

	/**
	 * @param boxHolder where the mails lie; the stand-in reads each mail from its DocumentId
	 * @param readOnly the stand-in always opens the index for writing
	 */
	public LuceneIndex(Benno benno, Object boxHolder, File indexDir, boolean readOnly) throws IOException {
		writer = new IndexWriter(FSDirectory.open(indexDir),
				new IndexWriterConfig(Version.LUCENE_36, new ClassicAnalyzer(Version.LUCENE_36)));
	}

	public void addDocument(DocumentId documentId) throws MessagingException, IOException {
		final MailDocument mail = documentId.getDocument();
		final MimeMessage message = mail.getMimeMesage();
		final Document doc = new Document();
		doc.add(new Field("id", documentId.getId(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		final Date sent = message.getSentDate() == null ? Clock.getProvider().newDate() : message.getSentDate();
		final String date = new SimpleDateFormat("yyyyMMddHHmm").format(sent);
		doc.add(new Field("Date", date, Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("SortableDate", date, Field.Store.NO, Field.Index.NOT_ANALYZED));
		final String subject = message.getSubject() == null ? "" : message.getSubject();
		doc.add(new Field("Subject", subject, Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field("SortableSubject", subject.toLowerCase(), Field.Store.NO, Field.Index.NOT_ANALYZED));
		doc.add(new Field("From", message.getFrom() == null ? "" : InternetAddress.toUnicodeString(message.getFrom()), Field.Store.YES, Field.Index.ANALYZED));
		addAddresses(doc, "To", message.getRecipients(Message.RecipientType.TO));
		addAddresses(doc, "Cc", message.getRecipients(Message.RecipientType.CC));
		for (String recipient : mail.getMetaData().getRecipients()) {
			doc.add(new Field("Recipient", recipient, Field.Store.YES, Field.Index.ANALYZED));
		}
		final StringBuilder text = new StringBuilder();
		doc.add(new Field("hasAttachment", collectText(message, text) ? "1" : "0", Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("Text", text.toString(), Field.Store.NO, Field.Index.ANALYZED));
		doc.add(new Field("IndexTS", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(Clock.getProvider().newDate()), Field.Store.YES, Field.Index.NOT_ANALYZED));
		writer.addDocument(doc);
	}

	private static void addAddresses(Document doc, String field, Address[] addresses) {
		for (int i = 0; addresses != null && i < addresses.length; i++) {
			doc.add(new Field(field, ((InternetAddress) addresses[i]).toUnicodeString(), Field.Store.YES, Field.Index.ANALYZED));
		}
	}

	/** Appends the text of the unnamed text parts; returns whether the part holds an attachment. */
	private static boolean collectText(Part part, StringBuilder text) throws MessagingException, IOException {
		if (part.isMimeType("multipart/*")) {
			final Multipart multipart = (Multipart) part.getContent();
			boolean attachment = false;
			for (int i = 0; i < multipart.getCount(); i++) {
				attachment |= collectText(multipart.getBodyPart(i), text);
			}
			return attachment;
		}
		if (part.getFileName() == null && part.isMimeType("text/*")) {
			text.append(part.getContent()).append('\n');
			return false;
		}
		return true;
	}

	public void closeIndexWriter() throws IOException {
		writer.close();
	}
}
