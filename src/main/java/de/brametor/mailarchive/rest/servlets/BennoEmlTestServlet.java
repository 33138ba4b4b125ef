/*
 * Runs uploaded mail files through parsing, indexing into a throwaway Lucene index and JSON
 * serialization, and reports every result and stack trace in one JSON object. For each uploaded
 * file it creates a TemporaryFolder and builds a LuceneIndex over a subfolder with a
 * TestBoxHolder. It parses the stream into a DocumentId, adds it to the index, closes the writer
 * and serializes the document with JsonBuilder. It then reopens the index directory and copies
 * every stored field of document 0. Each stage's failure is recorded under its own key, so later
 * stages still run.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.index.LuceneIndex;
import de.brametor.mailarchive.maildocument.DocumentId;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.utils.ILicense;
import de.brametor.mailarchive.utils.TestUtils;
import de.syrivo.mailarchive.rest.tools.JsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.apache.lucene.document.AbstractField;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.SimpleFSDirectory;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.TemporaryFolder;

public class BennoEmlTestServlet extends HttpServlet {

	private final static Logger LOGGER = Logger.getLogger(BennoEmlTestServlet.class);
	private final BennoRest bennoRest;
	private final Benno benno;
	private final ILicense license;

	public BennoEmlTestServlet(final BennoRest bennoRest, Benno benno, ILicense license) {
		this.bennoRest = bennoRest;
		this.benno = benno;
		this.license = license;
	}


	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		response.setContentType("application/json; charset=UTF-8");
		// Status 200 is fixed up front; errors are reported only inside the JSON body.
		response.setStatus(HttpServletResponse.SC_OK);

		PrintWriter out = response.getWriter();

		FileItemFactory fileItemFactory = new DiskFileItemFactory();
		ServletFileUpload servletFileUpload = new ServletFileUpload(fileItemFactory);

		// The result is shared by all uploaded files: keys added with append become arrays with
		// one entry per occurrence, while "fileName" is set with put, so only the last name
		// remains.
		JSONObject result = new JSONObject();

		try {
			@SuppressWarnings("unchecked")
			List<FileItem> fileItems = servletFileUpload.parseRequest(request);

			Iterator<FileItem> iterator = fileItems.iterator();

			while (iterator.hasNext()) {
				FileItem fileItem = iterator.next();

				// Plain form fields are ignored; only file parts are processed.
				if (!fileItem.isFormField()) {
					result.put("fileName", fileItem.getName());

					InputStream inputStream = fileItem.getInputStream();

					// create makes a fresh temporary root directory, which delete removes after
					// the file has been handled.
					TemporaryFolder testFolder = new TemporaryFolder();
					testFolder.create();

					File tempFolder = testFolder.newFolder("folder");
					System.out.println("Test folder: " + testFolder.getRoot());

					LuceneIndex index = new LuceneIndex(benno, new TestUtils.TestBoxHolder(), tempFolder, false);

					try {
						DocumentId docId = TestUtils.parseStream(inputStream);

						// index the Document

						try {
							index.addDocument(docId);
						} catch (Exception e) {
							result.append("indexException", TestUtils.stackTraceToString(e));
						}

						// The writer is closed before the IndexReader is opened, so that the added
						// document can be read back; the finally block closes both again.
						inputStream.close();
						index.closeIndexWriter();

						// serialize the Document

						try {
							JSONObject jsonObject = JsonBuilder.createFullJsonDocument(docId.getDocument());
							result.append("jsonData", jsonObject);
						} catch (Exception e) {
							result.append("serializeException", TestUtils.stackTraceToString(e));
						}

						// fetch the index data

						try (SimpleFSDirectory directory = new SimpleFSDirectory(tempFolder);
								IndexReader reader = IndexReader.open(directory)) {
							// Index 0 is the single document added to this fresh index; if
							// indexing failed, this read throws and the error is recorded under
							// "otherException".
							Document doc = reader.document(0);

							JSONObject indexData = new JSONObject();

							List fieldList = doc.getFields();
							for (Iterator it = fieldList.iterator(); it.hasNext();) {
								AbstractField field = (AbstractField) it.next();

								indexData.put(field.name(), field.stringValue());
							}

							result.append("indexData", indexData);
						}
					} catch (Exception e) {
						result.append("otherException", TestUtils.stackTraceToString(e));
					} finally {
						inputStream.close();
						index.closeIndexWriter();
					}
					testFolder.delete();

					System.out.println(result.toString(4));
				}
			}
		} catch (Exception e) {
			try {
				result.put("otherException", TestUtils.stackTraceToString(e));
			} catch (JSONException e1) {
				LOGGER.fatal("Uncaught Excpetion", e1);
			}
		}

		try {
			result.write(out);
		} catch (JSONException e) {
			LOGGER.fatal("Uncaught Excpetion", e);
		}
	}

	/**
	 * GET is accepted but leaves the response empty.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}

}
