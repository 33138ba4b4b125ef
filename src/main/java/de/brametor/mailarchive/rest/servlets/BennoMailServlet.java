/*
 * Returns one archived mail in the form chosen by the "format" parameter: "raw" sends the stored
 * message as text, "headers" a JSON object of its headers, and anything else (or no format) the
 * full JSON document from JsonBuilder. The container is found by trying each configured archive
 * until one returns it, and the mail is then loaded from that container's box. A missing mail gets
 * a 404 with a JSON error. A missing container or an unparsable mail gets a JSON error with status
 * 200, and other failures get a 503.
 */
package de.brametor.mailarchive.rest.servlets;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ConfiguredArchiveGenerator;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.archive.container.IContainerGenerator;
import de.brametor.mailarchive.config.IBennoConfig;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.rest.BennoRest;
import de.syrivo.mailarchive.rest.tools.JsonBuilder;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;
import javax.mail.internet.ParseException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class BennoMailServlet extends HttpServlet {

	private final static Logger LOGGER = Logger.getLogger(BennoMailServlet.class);
	private final BennoRest bennoRest;
	private final Benno benno;

	public BennoMailServlet(BennoRest bennoRest, Benno benno) {
		this.bennoRest = bennoRest;
		this.benno = benno;
	}

	// debug level is read once per servlet instance
	boolean debugEnabled = LOGGER.isDebugEnabled();

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		doProccess(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		doProccess(request, response);

	}

	private void doProccess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Plain text suits raw output; the JSON builders replace this type before writing.
		response.setContentType("text/plain;charset=UTF-8");
		response.setStatus(HttpServletResponse.SC_OK);

		IBennoConfig config = bennoRest.getBennoConfig();

		// get the parameters
		String searchArchive = request.getParameter("archive");
		String searchId = request.getParameter("id");
		String responseFormat = "maildata";

		// defaults
		boolean raw = false;
		boolean skipUtf8Recode = false;
		boolean onlyMailHeaders = false;

		ConfiguredArchiveGenerator generator = new ConfiguredArchiveGenerator(benno, config.getArchiveGenerator(), true);

		// skipUTF8Recode counts only with format "raw" and only when it equals "true". An unknown
		// format falls through to the full JSON response, but its name is still logged.
		if (request.getParameter("format") != null) {
			responseFormat = request.getParameter("format");
			if (responseFormat.equals("raw")) {
				raw = true;
				if (request.getParameter("skipUTF8Recode") != null && request.getParameter("skipUTF8Recode").equals("true")) {
					skipUtf8Recode = true;
				}
			} else if (responseFormat.equals("headers")) {
				onlyMailHeaders = true;
			}
		}

		try {
			IContainer myContainer = null;
			// Retrieve correct archive
			for (IArchive aktArchive : generator.getArchives()) {
				IContainerGenerator containerGen = aktArchive.getContainerGenerator();

				// The first archive that returns the container wins; an exception from one archive
				// just moves the search on.
				try {
					myContainer = containerGen.getContainer(searchArchive);
					aktArchive.getIdentifier();
					break;
				} catch (Exception searchEx) {
					continue;
				}
			}

			if (myContainer == null) {
				throw new ContainerNotFoundException(searchArchive);
			}

			if (debugEnabled) {
				LOGGER.debug("Load email from repository " + searchId);
			}
			MailDocument myDoc = myContainer.getBox().getDocument(searchId);

			if (myDoc == null) {
				throw new FileNotFoundException("Mail with id '" + searchId + "' not found!");
			}

			// build the response in the requested format
			if (raw) {
				buildRawResponse(response, skipUtf8Recode, myDoc);
			} else if (onlyMailHeaders) {
				buildHeadersOnlyJsonResponse(response, myDoc);
			} else {
				buildFullJsonResponse(response, myDoc);
			}

			LOGGER.debug("Client: '" + request.getRemoteAddr() + "' requested Mail '" + searchId + "' Archive: '" + searchArchive + "' Response: "
					+ responseFormat + " and it was successfull!");
			return;
		} catch (FileNotFoundException fnfe) {
			LOGGER.debug("File for ID '" + searchId + "' not found! Continer:" + searchArchive, fnfe);
			response.resetBuffer();
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			try {
				JSONObject errResult = new JSONObject();

				errResult.put("error", "file not found");

				errResult.write(response.getWriter());
			} catch (Exception ex) {
				LOGGER.fatal("Uncaught Excpetion", ex);
			}

		} catch (ContainerNotFoundException ex) {
			try {
				JSONObject errResult = new JSONObject();

				errResult.put("error", "container not found");
				errResult.write(response.getWriter());
			} catch (Exception iex) {
				LOGGER.fatal("Uncaught Excpetion", iex);
			}

			LOGGER.warn(ex.getMessage());
		} catch (ParseException ex) {
			try {
				JSONObject errResult = new JSONObject();

				errResult.put("error", "Could not parse mailfile");
				errResult.write(response.getWriter());
			} catch (Exception iex) {
				LOGGER.fatal("Uncaught Excpetion", iex);
			}

			LOGGER.warn("Could not parse mail with ID: " + searchId);
			LOGGER.warn(ex.getMessage());
		} catch (Exception ex) {
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			LOGGER.fatal("Uncaught Excpetion", ex);
		}

	}

	private void buildRawResponse(HttpServletResponse response, boolean skipUtf8Recode, MailDocument myDoc)
			throws MessagingException, IOException, UnsupportedEncodingException {
		// Detection reads the mail through one stream and the copy below opens another, so this
		// relies on getMailStream giving a fresh stream on each call.
		CharsetMatch cm = detectCharset(myDoc);

		try (InputStream mailStream = myDoc.getMailStream()) {

			// read the file and set correct Encoding

			if (skipUtf8Recode) {
				// Copy without controlling the charset
				IOUtils.copy(mailStream, response.getOutputStream());
			} else {
				InputStreamReader isr;

				// use the detected charset

				if (cm != null) {
					// The text is decoded with the detected charset, or with the platform default
					// when detection returned null.
					isr = new InputStreamReader(mailStream, cm.getName());
				} else {
					isr = new InputStreamReader(mailStream);
				}

				BufferedReader br = new BufferedReader(isr);

				// readLine drops each line terminator and println writes the platform line
				// separator, so a CRLF mail served on Linux goes out with LF endings, encoded as
				// UTF-8 by the response writer.
				String line;
				while ((line = br.readLine()) != null) {
					response.getWriter().println(line);
				}
			}
		}
	}

	private void buildHeadersOnlyJsonResponse(HttpServletResponse response, MailDocument myDoc) throws JSONException, IOException {
		JSONObject result = JsonBuilder.createHeadersOnlyJsonDocument(myDoc);

		response.setContentType("application/json; charset=UTF-8");

		result.write(response.getWriter());
	}

	private void buildFullJsonResponse(HttpServletResponse response, MailDocument myDoc) throws JSONException, IOException, MessagingException {
		JSONObject result = JsonBuilder.createFullJsonDocument(myDoc);

		response.setContentType("application/json; charset=UTF-8");

		result.write(response.getWriter());
	}

	private CharsetMatch detectCharset(MailDocument myDoc) throws MessagingException, IOException {
		CharsetDetector cd = new CharsetDetector();
		myDoc.getMimeMesage().getEncoding();

		CharsetMatch cm;
		try (InputStream mailStream = myDoc.getMailStream()) {
			// setText buffers input from the stream, so the stream can be closed before detect
			// runs.
			cd.setText(mailStream);
		}

		try {
			cm = cd.detect();
		} catch (Exception ex) {
			LOGGER.warn("Cannot detect charset: ", ex);
			cm = null;
		}
		return cm;
	}

}
