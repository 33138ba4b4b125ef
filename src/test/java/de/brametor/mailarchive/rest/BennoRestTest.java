/*
 * Starts the whole REST service once inside the test JVM, on a free port, over a temporary archive
 * whose container demo holds three imported mails, and drives every path over HTTP with Basic
 * auth. start() is synchronized and returns at once after the first call, and request() calls it
 * before every connection. The first request therefore starts Jetty on a daemon thread. All tests
 * share the one service and archive folder; some import mails into containers of their own, so
 * each checks only the container it reads.
 */
package de.brametor.mailarchive.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.container.SystemContainer;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.index.MailImport;
import de.brametor.mailarchive.utils.License;
import de.syrivo.mailarchive.rest.tools.BennoLicense;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.lucene.analysis.standard.ClassicAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Every path of the running service, as BennoRest builds it, over HTTP with Basic auth. */
public class BennoRestTest {

	/**
	 * A mail with a plain text part and one base64 attachment named report.txt; its id is looked
	 * up once into multipartId.
	 */
	static final String MULTIPART = "From: Alice <alice@example.com>\nTo: Bob <bob@example.com>\nSubject: Quarterly report\n"
			+ "Date: Mon, 02 Nov 2026 10:15:00 +0100\nMIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"XYZ\"\n\n"
			+ "--XYZ\nContent-Type: text/plain\n\nPlease find the report attached.\n"
			+ "--XYZ\nContent-Type: application/octet-stream; name=\"report.txt\"\nContent-Disposition: attachment; filename=\"report.txt\"\n"
			+ "Content-Transfer-Encoding: base64\n\nUmVwb3J0IGNvbnRlbnQK\n--XYZ--\n";
	static final String PLAIN = "From: carol@example.com\nTo: dave@example.com\nSubject: Lunch tomorrow\n"
			+ "Date: Tue, 10 Nov 2026 12:00:00 +0100\n\nShall we meet at noon?\n";
	/**
	 * A mail with both a Cc and a Bcc header, so the tests can check how To, Cc and Bcc are
	 * reported.
	 */
	static final String CC_BCC = "From: eve@example.com\nTo: frank@example.com\nCc: grace@example.com\nBcc: heidi@example.com\n"
			+ "Subject: Project kickoff\nDate: Wed, 18 Nov 2026 09:30:00 +0100\n\nKickoff is on Friday.\n";
	/**
	 * A mail that is a single attachment without a multipart wrapper, used to check that its
	 * attachment is still found by name.
	 */
	static final String SINGLE_PART = "From: eve@example.com\nTo: frank@example.com\nSubject: Drawing\nMIME-Version: 1.0\n"
			+ "Content-Type: image/svg+xml; name=\"drawing.svg\"\nContent-Transfer-Encoding: base64\n\nPHN2Zy8+Cg==\n";
	/**
	 * Basic credentials for user benno2 with the shared secret that start() writes into the
	 * config; BennoRestCommandLineTest uses them too.
	 */
	static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("benno2:test-secret-123".getBytes());

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static int port;
	static String multipartId;

	@BeforeClass
	public static void startService() throws Exception {
		final File archive = tmp.newFolder("archive");
		final File[] mails = {tmp.newFile("multi.eml"), tmp.newFile("plain.eml"), tmp.newFile("ccbcc.eml")};
		Files.writeString(mails[0].toPath(), MULTIPART);
		Files.writeString(mails[1].toPath(), PLAIN);
		Files.writeString(mails[2].toPath(), CC_BCC);
		// The mails are imported into container demo of the archive folder that the config later
		// names.
		MailImport.main(new String[] {new File(archive, "demo").getPath(), mails[0].getPath(), mails[1].getPath(), mails[2].getPath()});
		// This search is the first request and so starts the service; the report query matches
		// only the multipart mail.
		multipartId = new JSONObject(get("/search/?archive=demo&query=report&filterQuery=*:*", AUTH).body)
				.getJSONArray("results").getJSONObject(0).getString("id");
	}

	/** A config naming the archive folder; the password file is missing, so the shared secret applies. */
	private static File writeConfig(File archive, String secret) throws Exception {
		final File config = tmp.newFile();
		Files.writeString(config.toPath(), "<benno><archive name=\"TestArchive\" path=\"" + archive + "\"/>"
				+ "<rest passwdFile=\"" + new File(tmp.getRoot(), "missing.secret") + "\" sharedSecret=\"" + secret + "\"/></benno>");
		return config;
	}

	static synchronized void start() throws Exception {
		if (port != 0) {
			return;
		}
		// The secret written here must equal the one inside AUTH, since no password file exists.
		final BennoConfig config = new SystemContainer().mergeSystemConfigToConfig(writeConfig(new File(tmp.getRoot(), "archive"), "test-secret-123"));
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final BennoRest rest = new BennoRest(port);
		final Benno benno = new Benno(config, true, null, null);
		rest.setBenno(benno);
		// runJetty runs on a daemon thread, which does not keep the JVM alive once the tests end;
		// the licence file it is given is never written.
		final Thread jetty = new Thread(() -> rest.runJetty(benno, new License(tmp.getRoot() + "/benno.lic"), new BennoLicense()));
		jetty.setDaemon(true);
		jetty.start();
		// Tries up to 100 times, 100 ms apart, to connect; if no connection succeeds, start
		// returns anyway and the first request fails instead.
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Status, body and Set-Cookie header of one HTTP exchange.
	 */
	static class Response {
		int status;
		String body;
		String cookie;
	}

	/** Imports one mail into a container of the archive and answers the mail's id. */
	static String importMail(String container, String mail) throws Exception {
		final File file = tmp.newFile();
		Files.writeString(file.toPath(), mail);
		MailImport.main(new String[] {new File(tmp.getRoot(), "archive/" + container).getPath(), file.getPath()});
		// Answers the id of the first hit of a match-all search, which is the new mail's id only
		// while the container holds this one mail.
		return new JSONObject(get("/search/?query=*:*&filterQuery=*:*&archive=" + container, AUTH).body)
				.getJSONArray("results").getJSONObject(0).getString("id");
	}

	static Response get(String path, String auth) throws Exception {
		return request(path, auth, null, null);
	}

	static Response request(String path, String auth, String cookie, byte[] multipart) throws Exception {
		start();
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		connection.setRequestProperty("Authorization", auth);
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		if (multipart != null) {
			connection.setDoOutput(true);
			// Multipart bodies use the fixed boundary BOUNDARY, which callers must also use in the
			// bytes they pass.
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=BOUNDARY");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(multipart);
			}
		}
		final Response response = new Response();
		response.status = connection.getResponseCode();
		response.cookie = connection.getHeaderField("Set-Cookie");
		// HttpURLConnection throws from getInputStream for a status of 400 or more, so error
		// bodies are read from the error stream; a null stream gives an empty body.
		try (InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			response.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		return response;
	}

	static JSONObject search(String query) throws Exception {
		final Response response = get("/search/?archive=demo&filterQuery=*:*&" + query, AUTH);
		// Fails the calling test unless the status is 200, before the body is parsed.
		assertEquals(200, response.status);
		return new JSONObject(response.body);
	}

	@Test
	public void searchAnswersHitsWithPagingAndTestPeriod() throws Exception {
		final JSONObject answer = search("query=kickoff&full=true");
		assertEquals(1, answer.getInt("found"));
		// overall counts all three mails in demo, while found counts the one match.
		assertEquals(3, answer.getInt("overall"));
		assertEquals("LICENSE_VALID_TESTPERIOD", answer.getString("licenseValid"));
		final JSONObject hit = answer.getJSONArray("results").getJSONObject(0);
		assertEquals("Project kickoff", hit.getString("Subject"));
		assertEquals("[\"heidi@example.com\"]", hit.getJSONArray("Bcc").toString());

		// start=2 with limit=1 gives one hit, reported as first 2 and last 2 of 3 found; start=3
		// with limit=5 stops at the last hit, 3.
		final JSONObject page = search("query=*:*&start=2&limit=1");
		assertEquals(3, page.getInt("found"));
		assertEquals(1, page.getInt("count"));
		assertEquals(2, page.getInt("first"));
		assertEquals(2, page.getInt("last"));
		final JSONObject tail = search("query=*:*&start=3&limit=5");
		assertEquals(3, tail.getInt("last"));
	}

	@Test
	public void searchSortsBothWaysAndFiltersByDate() throws Exception {
		final JSONArray ascending = search("query=*:*&sort=Date&sortAsc=true").getJSONArray("results");
		final JSONArray descending = search("query=*:*&sort=Date&sortAsc=false").getJSONArray("results");
		assertEquals("Quarterly report", ascending.getJSONObject(0).getString("Subject"));
		assertEquals("Project kickoff", ascending.getJSONObject(2).getString("Subject"));
		assertEquals("Project kickoff", descending.getJSONObject(0).getString("Subject"));

		// The URL-encoded bracket range selects by Date and matches two of the three mails.
		final JSONObject range = search("query=Date:%5B202611050000%20TO%20202611300000%5D");
		assertEquals(2, range.getInt("found"));

		// The id has the form a:b; the path query rebuilds the stored path from it, splitting b
		// after its second character and adding .gz.
		final String[] hex = multipartId.split(":");
		final JSONObject byPath = search("query=%23RepoPath:" + hex[0] + "/" + hex[1].substring(0, 2) + "/" + hex[1].substring(2) + ".gz");
		assertEquals(multipartId, byPath.getJSONArray("results").getJSONObject(0).getString("id"));
	}

	@Test
	public void searchErrors() throws Exception {
		// A request without filterQuery is refused with 400.
		final Response noFilter = get("/search/?archive=demo&query=kickoff", AUTH);
		assertEquals(400, noFilter.status);
		final Response unknown = get("/search/?archive=nosuch&query=kickoff&filterQuery=*:*", AUTH);
		assertEquals(404, unknown.status);
		assertEquals("container not found", new JSONObject(unknown.body).getString("error"));
		// A query with no match still answers 200, with found 0 and first -1.
		final JSONObject none = search("query=nothingmatches");
		assertEquals(0, none.getInt("found"));
		assertEquals(-1, none.getInt("first"));
		// An unparsable query answers 200 with an error field, since search() asserts the status.
		assertEquals("Invalid query", search("query=(((").getString("error"));
		// A wrong secret gives 401.
		assertEquals(401, get("/license/", "Basic " + Base64.getEncoder().encodeToString("benno2:wrong-secret".getBytes())).status);
	}

	@Test
	public void testPeriodExpiredStopsPluginSearch() throws Exception {
		// Builds an index by hand in a new container named expired; its single document carries
		// the IndexTS value that, as the asserts show, puts the test period out of date.
		final IndexWriter writer = new IndexWriter(FSDirectory.open(new File(tmp.getRoot(), "archive/expired/index")),
				new IndexWriterConfig(Version.LUCENE_36, new ClassicAnalyzer(Version.LUCENE_36)));
		final Document doc = new Document();
		doc.add(new Field("IndexTS", "20200101000000000", Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("Subject", "expired", Field.Store.YES, Field.Index.ANALYZED));
		writer.addDocument(doc);
		writer.close();

		// The plain search still answers, with licenseValid INVALID, while the plugin path is
		// refused with 405 and a body naming the plugin.
		assertEquals("INVALID", new JSONObject(get("/search/?archive=expired&query=expired&filterQuery=*:*", AUTH).body).getString("licenseValid"));
		final Response plugin = get("/kopano/?archive=expired&query=expired&filterQuery=*:*", AUTH);
		assertEquals(405, plugin.status);
		assertTrue(plugin.body.contains("kopano"));
	}

	@Test
	public void pluginSearchAnswersAsSearch() throws Exception {
		// With the test period valid, the plugin path answers as the plain search does.
		final Response response = get("/kopano/?archive=demo&query=lunch&filterQuery=*:*", AUTH);
		assertEquals(200, response.status);
		assertEquals("Lunch tomorrow", new JSONObject(response.body).getJSONArray("results").getJSONObject(0).getString("Subject"));
	}

	@Test
	public void mailAsJsonHeadersAndRaw() throws Exception {
		final JSONObject mail = new JSONObject(get("/mail/?archive=demo&id=" + multipartId, AUTH).body);
		assertEquals("report.txt", mail.getJSONArray("attachments").getJSONObject(0).getString("name"));
		assertEquals("Please find the report attached.", mail.getJSONArray("body").getJSONObject(0).getString("data").trim());
		assertEquals("Quarterly report", mail.getJSONObject("header").getString("Subject"));

		final String ccId = search("query=kickoff").getJSONArray("results").getJSONObject(0).getString("id");
		final JSONObject headers = new JSONObject(get("/mail/?archive=demo&format=headers&id=" + ccId, AUTH).body);
		assertEquals("[\"frank@example.com\"]", headers.getJSONArray("To").toString());
		assertEquals("[\"grace@example.com\"]", headers.getJSONArray("Cc").toString());
		assertEquals("[\"heidi@example.com\"]", headers.getJSONArray("Bcc").toString());
		// Size equals the length of the mail as imported; CC_BCC is ASCII, so its character count
		// and byte count agree.
		assertEquals(CC_BCC.length(), headers.getInt("Size"));
		assertEquals(1794990600L, headers.getLong("X-Benno-DateTS"));
		assertTrue(headers.getBoolean("X-Benno-HashCheckPassed"));

		assertTrue(get("/mail/?archive=demo&format=raw&id=" + ccId, AUTH).body.contains("Cc: grace@example.com"));
		// An id that no stored file belongs to answers 404 with the error file not found.
		final Response unknown = get("/mail/?archive=demo&id=00:00", AUTH);
		assertEquals(404, unknown.status);
		assertEquals("file not found", new JSONObject(unknown.body).getString("error"));
	}

	@Test
	public void attachmentByNameAndById() throws Exception {
		// The attachment is found both by its file name and by index 0, and both answers carry the
		// same content.
		assertEquals("Report content\n", get("/attachment/?archive=demo&attachment=report.txt&id=" + multipartId, AUTH).body);
		assertEquals("Report content\n", get("/attachment/?archive=demo&attachmentId=0&id=" + multipartId, AUTH).body);
		final Response unknown = get("/attachment/?archive=demo&attachment=other.txt&id=" + multipartId, AUTH);
		assertEquals(404, unknown.status);
		assertEquals("attachment not found", new JSONObject(unknown.body).getString("error"));

		// The mail goes into a container of its own, so importMail's first hit is this mail.
		final String singleId = importMail("single", SINGLE_PART);
		assertEquals("<svg/>\n", get("/attachment/?archive=single&attachment=drawing.svg&id=" + singleId, AUTH).body);
	}

	@Test
	public void licenseAnswersStatusAndExpiry() throws Exception {
		// The licence is read after a search and reports the test-period status, no licence type,
		// and an expiry made of digit groups of four, two and two joined by dashes.
		search("query=lunch");
		final JSONObject license = new JSONObject(get("/license/", AUTH).body);
		assertEquals("LICENSE_VALID_TESTPERIOD", license.getString("licenseStatus"));
		assertEquals("LICENSE_NOT_AVAILABLE", license.getString("licenseType"));
		assertTrue(license.getString("licenseExpires").matches("\\d{4}-\\d{2}-\\d{2}"));
		assertTrue(license.has("myHostname"));
	}

	@Test
	public void emlTestAnswersJsonAndIndexFields() throws Exception {
		// The temp directory is listed first, so folders the request leaves behind can be told
		// apart from older ones.
		final File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		final List<String> foldersBefore = Arrays.asList(tmpDir.list());
		// A multipart form upload of CC_BCC in field file, with CRLF line ends and the BOUNDARY
		// that request() declares.
		final String body = "--BOUNDARY\r\nContent-Disposition: form-data; name=\"file\"; filename=\"ccbcc.eml\"\r\n"
				+ "Content-Type: message/rfc822\r\n\r\n" + CC_BCC + "\r\n--BOUNDARY--\r\n";
		final JSONObject result = new JSONObject(request("/testeml/", AUTH, null, body.getBytes(StandardCharsets.UTF_8)).body);
		assertEquals("ccbcc.eml", result.getString("fileName"));
		assertEquals("Project kickoff", result.getJSONArray("jsonData").getJSONObject(0).getJSONObject("header").getString("Subject"));
		final JSONObject index = result.getJSONArray("indexData").getJSONObject(0);
		assertEquals("Project kickoff", index.getString("Subject"));
		assertEquals("heidi@example.com", index.getString("Recipient"));
		// the index folder is closed and deleted once the answer is sent
		for (String folder : tmpDir.list()) {
			// A folder in the temp directory that starts with junit must have existed before the
			// upload; this class's own TemporaryFolder is among those.
			assertTrue(foldersBefore.contains(folder) || !folder.startsWith("junit"));
		}
		// Reads the Linux descriptor table: no open descriptor of this JVM may still point into a
		// path containing /folder/.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				assertTrue(!Files.readSymbolicLink(fd.toPath()).toString().contains("/folder/"));
			} catch (NoSuchFileException closedMeanwhile) {
				// another thread closed it
			}
		}
	}

	@Test
	public void statsListsContainersAndMailCounts() throws Exception {
		final JSONArray stats = new JSONArray(get("/stats/", AUTH).body);
		// The one configured archive is listed with demo as its first container, holding the three
		// imported mails.
		assertEquals("TestArchive", stats.getJSONObject(0).getString("name"));
		final JSONObject demo = stats.getJSONObject(0).getJSONArray("containers").getJSONObject(0);
		assertEquals("demo", demo.getString("name"));
		assertEquals(3, demo.getInt("mailCount"));
	}

	@Test
	public void adminShowsRequestAndLogoutEndsSession() throws Exception {
		final Response admin = get("/admin/", AUTH);
		// The admin page echoes the request details, including the remote user from Basic auth.
		assertTrue(admin.body.contains("<p>RemoteUser=benno2</p>"));
		// A cookie value containing markup comes back HTML-escaped.
		assertTrue(request("/admin/", AUTH, "note=<i>x</i>", null).body.contains("<p>Value=&lt;i&gt;x&lt;/i&gt;</p>"));
		// The session cookie from the first admin call is sent to logout; afterwards that cookie
		// no longer maps to a live session, so the page shows a different session id.
		final String cookie = admin.cookie.split(";")[0];
		final Response logout = request("/logout/", AUTH, cookie, null);
		assertEquals(200, logout.status);
		final Response again = request("/admin/", AUTH, cookie, null);
		assertNotEquals(cookie.split("=")[1], again.body.replaceAll("(?s).*session=([^<]*).*", "$1"));
	}

	@Test
	public void searchResultIsCachedInSessionUntilLogout() throws Exception {
		final String path = "/search/?archive=cached&query=*:*&filterQuery=*:*";
		// A container of its own holding one mail; the first search opens a session whose cookie
		// is kept.
		importMail("cached", PLAIN);
		final String cookie = get(path, AUTH).cookie.split(";")[0];
		importMail("cached", CC_BCC);
		// past the one second for which a searcher is reused, so a new search sees the second mail
		Thread.sleep(1100);
		// The search with the cookie still finds one mail, from the result cached in its session,
		// while a request without the cookie finds both.
		assertEquals(1, new JSONObject(request(path, AUTH, cookie, null).body).getInt("found"));
		assertEquals(2, new JSONObject(get(path, AUTH).body).getInt("found"));
		request("/logout/", AUTH, cookie, null);
		// After logout the cookie's session is gone, so the same request searches anew and finds
		// two.
		assertEquals(2, new JSONObject(request(path, AUTH, cookie, null).body).getInt("found"));
	}
}
