/*
 * Turns a MailDocument into JSON for REST output. createFullJsonDocument puts the shared header
 * block under header, then splits the MIME content into attachments and bodies.
 * createHeadersOnlyJsonDocument returns only that header block. addCommonHeaderData, used by both,
 * copies headers, adds a Unix timestamp for Date and rebuilds To, Cc and Bcc as arrays with help
 * from RecipientResolver.
 */
package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.maildocument.Header;
import de.brametor.mailarchive.maildocument.MailDocument;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.MessagingException;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonBuilder {
	
	private static final Logger LOGGER = Logger.getLogger(JsonBuilder.class);

	public static JSONObject createFullJsonDocument(MailDocument myDoc) throws JSONException, IOException, MessagingException {
		JSONArray attachments = new JSONArray();
		JSONArray bodies = new JSONArray();
		JSONObject temp = new JSONObject();
		JSONObject result = new JSONObject();
		
		//Start with header data common with headers-only output
		addCommonHeaderData(myDoc, temp);
		result.put("header", temp);
		
		MimeMultipart multipart = null;
		String textPart = null;
		
		ArrayList<JSONObject> attachmentList = new ArrayList<JSONObject>();
		// Body parts as JSON objects (content type and data)
		ArrayList<JSONObject> bodyList = new ArrayList<JSONObject>();
		
		// If no multipart or text/plain was found create a own bodypart/attachment
	 	if(!myDoc.getMimeMesage().getContent().getClass().equals(String.class)){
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
	 	} else {
			textPart = (String) myDoc.getMimeMesage().getContent();
	 	}

		
		
		// In the single-attachment case multipart is still null, so a body entry holding the
		// message content type and a null textPart is added as well.
		if (multipart != null) {
			// Fills attachmentList and bodyList in place.
			MimePartResolver.resolveMimeParts(multipart,attachmentList,bodyList,0);
		} else {
			JSONObject tmpFile = new JSONObject();
			tmpFile.put("content-type", myDoc.getMimeMesage().getContentType());
			tmpFile.put("data", textPart);
			bodyList.add(tmpFile);
		}
		
		// The lists are copied into JSONArrays only after all parts are resolved, so their order
		// follows MimePartResolver's traversal.
		for(JSONObject jo:attachmentList)
			attachments.put(jo);
		result.put("attachments", attachments);
		
		for(JSONObject jo:bodyList)
			bodies.put(jo);
		result.put("body", bodies);
		
		return result;
	}
	
	public static JSONObject createHeadersOnlyJsonDocument(MailDocument myDoc) throws JSONException {
		JSONObject result = new JSONObject();
		
		//Start with header data common with normal output
		addCommonHeaderData(myDoc, result);
		
		return result;		
	}

	private static void addCommonHeaderData(MailDocument myDoc,	JSONObject result) throws JSONException {
		String ccList="";
		String toList="";
		JSONArray bccList = new JSONArray();

		// A repeated header name keeps only its last occurrence: later To or Cc bodies replace
		// earlier ones, and JSONObject.put overwrites the other keys.
		for (Header header:myDoc.getMetaData().getHeaders()) {
			if (header.getName().equals("Cc")) {
				ccList=header.getBody();
			} else if (header.getName().equals("To")) {
				toList=header.getBody();
			} else if (header.getName().equals("Date")) { 
				try {
					// Seconds are truncated, e.g. 5999 ms after the epoch gives 5; both puts sit
					// inside the try, so an unparsable Date header is left out entirely, not only
					// its timestamp.
					Date MailDate = new MailDateFormat().parse(header.getBody());
					long dateTS = MailDate.getTime()/1000;
					result.put("X-Benno-DateTS", dateTS);
					result.put(header.getName(), header.getBody());
				} catch (ParseException ex) {
					LOGGER.info("Cannot add X-Benno-DateTS header: ", ex);
				}
			} else {
				result.put(header.getName(), header.getBody());				
			}
		}
        // Recipients found as addresses in neither To nor Cc count as Bcc.
        for (String aktRecipient : RecipientResolver.bccOf(toList + "," + ccList, myDoc.getMetaData().getRecipients())) {
			bccList.put(aktRecipient);
		}
        
        result.put("Bcc", bccList);
		// To and Cc enter the result only here, as arrays built from the last raw header bodies.
		result.put("Cc", RecipientResolver.getJSONArrayFromString(ccList));
		result.put("To", RecipientResolver.getJSONArrayFromString(toList));
		result.put("Size", myDoc.getMetaData().getSize());
		result.put("X-Benno-HashCheckPassed", myDoc.getMetaData().hashesMatch());
	}

}
