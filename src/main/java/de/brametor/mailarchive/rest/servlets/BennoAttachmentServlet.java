/*
 * Streams one attachment of an archived mail to the client, or answers with a JSON error. The
 * request names a container ("archive"), a mail ("id") and the attachment, either by file name
 * ("attachment") or by position ("attachmentId"). The servlet searches the configured archives
 * until one yields the container and loads the mail from its box. It then checks through
 * MimePartResolver's attachment list that the requested attachment exists, and copies the matching
 * body part to the response output stream. For a single-part mail whose type is neither multipart
 * nor text, it copies the whole message body instead.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ConfiguredArchiveGenerator;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.IArchiveGenerator;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.archive.container.IContainerGenerator;
import de.brametor.mailarchive.config.IBennoConfig;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.rest.BennoRest;
import de.syrivo.mailarchive.rest.tools.ContentType;
import de.syrivo.mailarchive.rest.tools.MailAttachment;
import de.syrivo.mailarchive.rest.tools.MimePartResolver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class BennoAttachmentServlet extends HttpServlet {

	private final static Logger LOGGER = Logger.getLogger(BennoAttachmentServlet.class);
	private final BennoRest bennoRest;
	private final Benno benno;

	public BennoAttachmentServlet(BennoRest bennoRest, Benno benno) {
		this.bennoRest = bennoRest;
		this.benno = benno;
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doProccess(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doProccess(request, response);
	}

	protected void doProccess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// JSON is the default type so that error bodies are labelled correctly; a successful
		// download replaces it with the part's own content type.
		response.setContentType("application/json; charset=UTF-8");

		IBennoConfig config = bennoRest.getBennoConfig();

		// get the parameters
		String searchArchive = request.getParameter("archive");
		String searchId = request.getParameter("id");
		String attachment = request.getParameter("attachment");

		// An empty string stands for "select by name", so the later equals() calls never meet
		// null.
		String attachmentId = "";
		if (request.getParameterMap().containsKey("attachmentId"))
			attachmentId = request.getParameter("attachmentId");

		try {
			IContainer myContainer = null;
			// Retrieve correct archives
			IArchiveGenerator generator = new ConfiguredArchiveGenerator(benno, config.getArchiveGenerator(), true);
			// The first archive whose container generator returns the container wins; any
			// exception means "not here" and the search moves on, so if no archive matches,
			// myContainer stays null.
			for (IArchive aktArchive : generator.getArchives()) {
				IContainerGenerator containerGen = aktArchive.getContainerGenerator();
				try {
					myContainer = containerGen.getContainer(searchArchive);
					break;
				} catch (Exception searchEx) {
					continue;
				}
			}

			if (myContainer == null) {
				throw new ContainerNotFoundException(searchArchive);
			}

			// get the mail document
			MailDocument myDoc;
			myDoc = myContainer.getBox().getDocument(searchId);

			// A missing mail becomes a FileNotFoundException, which the handler below turns into a
			// 404 with a JSON body.
			if (myDoc == null) {
				throw new FileNotFoundException("Mail with id '" + searchId + "' not found!");
			}

			MimeMultipart multipart = null;
			ArrayList<JSONObject> attachmentList = new ArrayList<JSONObject>();
			ArrayList<JSONObject> bodyList = new ArrayList<JSONObject>();

			// When the content is a String, multipart stays null and attachmentList stays empty,
			// so found stays false and the request ends in 404.
			if (!myDoc.getMimeMesage().getContent().getClass().equals(String.class)) {
				// A non-multipart, non-text message is listed as one attachment built from its own
				// content type and size; any other message's content is cast to MimeMultipart.
				if (!myDoc.getMimeMesage().getContentType().contains("multipart/") && !myDoc.getMimeMesage().getContentType().contains("text/")) {
					JSONObject tmpAttach = new JSONObject();
					MailAttachment tmpAttachment = new MailAttachment(myDoc.getMimeMesage().getContentType(), myDoc.getMimeMesage().getSize());

					tmpAttach.put("name", tmpAttachment.getFilename());
					tmpAttach.put("content-type", tmpAttachment.getContentType());
					tmpAttach.put("size", tmpAttachment.getSize());
					attachmentList.add(tmpAttach);
				} else {
					multipart = (MimeMultipart) myDoc.getMimeMesage().getContent();
				}
			}

			if (multipart != null) {
				MimePartResolver.resolveMimeParts(multipart, attachmentList, bodyList, 0);
			}

			// An entry matches if its optional "attachmentId" equals the parameter (opt gives null
			// when the key is absent, so equals is false) or if its "name" equals the attachment
			// name case-sensitively; a missing "name" throws JSONException and that entry is
			// skipped.
			boolean found = false;
			for (JSONObject tmp : attachmentList) {
				try {
					if (attachmentId.equals(tmp.opt("attachmentId")))
						found = true;
					else if (tmp.get("name").equals(attachment))
						found = true;
				} catch (JSONException ex) {
					LOGGER.debug("MIME part without filename");
				}
			}

			if (found == false) {
				// Any buffered output is discarded before the 404 error body is written.
				response.resetBuffer();
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				try {
					JSONObject errResult = new JSONObject();

					errResult.put("error", "attachment not found");

					errResult.write(response.getWriter());
					response.flushBuffer();
				} catch (Exception ex) {
					LOGGER.fatal("Uncaught Excpetion", ex);
				}
				return;
			}

			LOGGER.debug(multipart);
			if (multipart != null) { // multipart mail
				ArrayList<BodyPart> bodyParts = new ArrayList<BodyPart>();
				MimePartResolver.getBodyPartList(multipart, bodyParts);

				// Counts only parts with a file name, from 0. Example with parts [body without
				// name, a.pdf, b.png] and attachmentId "1": the body is skipped, a.pdf moves the
				// counter to 1, and b.png matches and is streamed.
				int attachmentCounter = 0;

				for (int i = 0; i < bodyParts.size(); i++) {
					BodyPart bodyPart = bodyParts.get(i);

					try {
						// With an attachmentId, the part is chosen by its position among named
						// parts. Without one, unnamed parts are skipped, the name is compared
						// ignoring case, and the part must have a disposition. The loop does not
						// break after a match.
						if (bodyPart.getFileName() != null && !bodyPart.getFileName().equals("") && !attachmentId.equals("")) {
							if (attachmentId.equals(Integer.toString(attachmentCounter))) {
								// found the attachment
							} else {
								attachmentCounter++;
								continue;
							}
						} else if (bodyPart.getFileName() == null || bodyPart.getFileName().equals("")) {
							continue;
						} else if (bodyPart.getFileName() != null && !bodyPart.getFileName().equalsIgnoreCase(attachment)) {
							continue;
						} else if (bodyPart.getDisposition() == null) {
							continue;
						}
					} catch (Exception ex) {
						continue;
					}

					response.resetBuffer();
					response.setContentType(bodyPart.getContentType());
					// The download name sent is the request's attachment parameter, not the part's
					// own file name.
					response.addHeader("Content-Disposition", "attachment; filename=" + attachment);

					// Copies in 4096-byte chunks until read returns -1; the stream is closed by
					// try-with-resources.
					try (InputStream is = bodyPart.getInputStream()) {
						int bytesRead;
						byte[] buf = new byte[4096];
						while ((bytesRead = is.read(buf)) != -1) {
							response.getOutputStream().write(buf, 0, bytesRead);
						}
					}
					// The counter is advanced after a match too, so later named parts keep their
					// positions.
					attachmentCounter++;
					LOGGER.debug(request.getSession().getId() + " Requested attachment '" + attachment + "' for mail id '" + searchId + "' - multipart: yes");
				}
				// If no part matched here even though the list check passed, the response keeps
				// its JSON type and has an empty body.
				return;
			} else { // non multipart mail
				response.resetBuffer();

				// The message's content type, reduced by ContentType.bareType, becomes the
				// response type.
				String ct = ContentType.bareType(myDoc.getMimeMesage().getContentType());
				response.setContentType(ct);

				response.addHeader("Content-Disposition", "attachment; filename=" + attachment);

				try (InputStream is = myDoc.getMimeMesage().getInputStream()) {
					int bytesRead;
					byte[] buf = new byte[4096];
					while ((bytesRead = is.read(buf)) != -1) {
						response.getOutputStream().write(buf, 0, bytesRead);
					}
				}

				LOGGER.debug(request.getSession().getId() + " Requested attachment '" + attachment + "' for mail id '" + searchId + "' - multipart: no");
				return;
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
		} catch (Exception ex) {
			// Any other failure yields a 503 with no body.
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			LOGGER.fatal("Uncaught Excpetion", ex);
		}

	}

}
