/*
 * Parses a fixed mail with a multipart nested inside a multipart through javax.mail, passes its
 * top-level multipart to MimePartResolver.resolveMimeParts, and checks which parts are expected in
 * the bodies list and which in the attachments list, with their attachmentId values. One test
 * repeats that resolution on four threads at once to check that each mail still gets the same ids.
 * Another test builds MailAttachment straight from raw Content-Type strings.
 */
package de.syrivo.mailarchive.rest.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONObject;
import org.junit.Test;

/** How MimePartResolver and MailAttachment read the parts of a mail. */
public class MimeToolsTest {

	/**
	 * Outer multipart/mixed parts in order: plain text, then a multipart/alternative holding HTML
	 * and inner.pdf, then a second plain text, then outer.bin.
	 */
	private static final String NESTED = "Content-Type: multipart/mixed; boundary=\"OUT\"\n\n"
			+ "--OUT\nContent-Type: text/plain\n\nfirst plain\n"
			+ "--OUT\nContent-Type: multipart/alternative; boundary=\"IN\"\n\n"
			+ "--IN\nContent-Type: text/html\n\n<p>html</p>\n"
			+ "--IN\nContent-Type: application/pdf; name=\"inner.pdf\"\nContent-Disposition: attachment; filename=\"inner.pdf\"\n\n%PDF\n"
			+ "--IN--\n"
			+ "--OUT\nContent-Type: text/plain\n\nsecond plain\n"
			+ "--OUT\nContent-Type: application/octet-stream\nContent-Disposition: attachment; filename=\"outer.bin\"\n\nbin\n"
			+ "--OUT--\n";

	private static void resolveNested(ArrayList<JSONObject> attachments, ArrayList<JSONObject> bodies) throws Exception {
		final MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),
				new ByteArrayInputStream(NESTED.getBytes(StandardCharsets.US_ASCII)));
		// The cast holds because the top-level Content-Type is multipart/mixed, for which
		// getContent returns a MimeMultipart.
		MimePartResolver.resolveMimeParts((MimeMultipart) message.getContent(), attachments, bodies, 0);
	}

	@Test
	public void bodiesAndAttachmentIdsAcrossNestedMultiparts() throws Exception {
		final ArrayList<JSONObject> attachments = new ArrayList<JSONObject>();
		final ArrayList<JSONObject> bodies = new ArrayList<JSONObject>();
		resolveNested(attachments, bodies);

		// Both bodies come from different levels, the plain text from the outer multipart and the
		// HTML from the inner one, while the second plain part is expected among the attachments.
		assertEquals(2, bodies.size());
		assertEquals("first plain", bodies.get(0).getString("data").trim());
		assertEquals("text/html", bodies.get(1).getString("content-type"));
		assertEquals(3, attachments.size());
		assertEquals("inner.pdf", attachments.get(0).getString("name"));
		// The ids are 0 for inner.pdf and 1 for outer.bin, so numbering carries on from the inner
		// multipart into the outer one rather than restarting per level.
		assertEquals("0", attachments.get(0).getString("attachmentId"));
		assertEquals("second plain", attachments.get(1).getString("data").trim());
		assertEquals("outer.bin", attachments.get(2).getString("name"));
		assertEquals("1", attachments.get(2).getString("attachmentId"));
	}

	@Test
	public void attachmentIdsOfConcurrentMailsStayApart() throws Exception {
		// Returns the first id pair that is not "01", or "01" after 200 clean runs, so a failed
		// assertion shows the pair that broke.
		final Callable<String> resolveMany = () -> {
			for (int i = 0; i < 200; i++) {
				final ArrayList<JSONObject> attachments = new ArrayList<JSONObject>();
				resolveNested(attachments, new ArrayList<JSONObject>());
				// Joins the ids of inner.pdf and outer.bin, which a single-threaded run gives as
				// "0" + "1".
				final String ids = attachments.get(0).getString("attachmentId") + attachments.get(2).getString("attachmentId");
				if (!ids.equals("01")) {
					return ids;
				}
			}
			return "01";
		};
		final ExecutorService pool = Executors.newFixedThreadPool(4);
		// invokeAll waits for all four tasks; get rethrows a task's exception wrapped in
		// ExecutionException, which also fails the test.
		for (Future<String> ids : pool.invokeAll(Collections.nCopies(4, resolveMany))) {
			assertEquals("01", ids.get());
		}
		pool.shutdown();
	}

	@Test
	public void attachmentNameFromRawContentType() {
		// The expected name drops the space from the quoted name, while the content type keeps its
		// case and loses the parameter.
		final MailAttachment named = new MailAttachment("Application/PDF; name=\"Annual Report.pdf\"", 42);
		assertEquals("AnnualReport.pdf", named.getFilename());
		assertEquals("Application/PDF", named.getContentType());
		// A folded header (CRLF then tab) that uses filename instead of name is still expected to
		// give the name.
		assertEquals("x.pdf", new MailAttachment("application/pdf;\r\n\tfilename=\"x.pdf\"", 1).getFilename());
		assertNull(new MailAttachment("application/pdf", 1).getFilename());
	}
}
