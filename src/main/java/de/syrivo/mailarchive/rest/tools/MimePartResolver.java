package de.syrivo.mailarchive.rest.tools;

import com.sun.mail.util.BASE64DecoderStream;
import com.sun.mail.util.BASE64EncoderStream;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.jetty.io.WriterOutputStream;
import org.json.JSONException;
import org.json.JSONObject;

public class MimePartResolver {
    private static final Logger LOGGER = Logger.getLogger(MimePartResolver.class);

    /**
     * Resolves recursively all MimePart of an email. Separates the attachments
     * from bodies (the first text/plain and text/html parts become bodies) and
     * adds all parts to the given arrays ({@link ArrayList})!
     * 
     * @param mm
     *            The base {@link MimeMultipart} instance
     * @param attachments
     *            {@link ArrayList} for possible attachments
     * @param bodies
     *            {@link ArrayList} for resolved bodies
     * @param attachmentCounter
     *            Id given to the next found attachment
     * @throws javax.mail.MessagingException
     * @throws java.io.IOException
     */
    public static void resolveMimeParts(MimeMultipart mm, ArrayList<JSONObject> attachments, ArrayList<JSONObject> bodies,
            int attachmentCounter) throws MessagingException, IOException {
        // Index 0 counts text/plain parts and index 1 counts text/html parts. Both start at zero
        // here and go on counting through the nested multiparts of the mail.
        int[] bodyPartCount = { 0, 0 };
        MimePartResolver.resolveMimeParts(mm, attachments, bodies, bodyPartCount, attachmentCounter);
    }

    /**
     * Resolves recursively all MimePart of an email. Separates the attachments
     * from bodies (the first text/plain and text/html parts become bodies) and
     * adds all parts to the given arrays ({@link ArrayList})!
     * 
     * @param mm
     *            The base {@link MimeMultipart} instance
     * @param attachments
     *            {@link ArrayList} for possible attachments
     * @param bodies
     *            {@link ArrayList} for resolved bodies
     * @param bodyPartCount
     *            Counters of text/plain and text/html parts seen so far
     * @param attachmentCounter
     *            Id given to the next found attachment
     * @return the id for the next attachment after this multipart
     * @throws javax.mail.MessagingException
     * @throws java.io.IOException
     */
    public static int resolveMimeParts(MimeMultipart mm, ArrayList<JSONObject> attachments, ArrayList<JSONObject> bodies,
            int[] bodyPartCount, int attachmentCounter) throws MessagingException, IOException {

        // The nested call is passed the current id and returns the next one, so ids keep
        // increasing across nested multiparts.
        for (int i = 0; i < mm.getCount(); i++) {
            BodyPart bp = mm.getBodyPart(i);
            boolean isMultiPart = false;
            try {
                // This is an exact class match, so subclasses of MimeMultipart are handled as leaf
                // parts.
                if (bp.getContent().getClass().equals(MimeMultipart.class)) {
                    isMultiPart = true;
                }
            } catch (UnsupportedEncodingException ex) {
                isMultiPart = false;
                // The header is forced to the bare type, as logged. The part is then treated as a
                // leaf and decoded below.
                bp.setHeader("Content-Type", ContentType.bareType(bp));
                LOGGER.info("Detected unsupported charset in Content-Type-Header. Force Content-Type to: "
                        + ContentType.bareType(bp));
            }
            if (isMultiPart) {
                attachmentCounter = resolveMimeParts((MimeMultipart) bp.getContent(), attachments, bodies, bodyPartCount, attachmentCounter);
            } else {
                JSONObject file = new JSONObject();
                String fileName = null;
                // A malformed file name counts as no file name, so the part takes the data path.
                try {
                    fileName = bp.getFileName();
                } catch (ParseException exception) {
                    fileName = "";
                }

                // Named parts become attachments carrying only metadata and an id, never their
                // data.
                if (fileName != null && !fileName.equals("")) {
                    MailAttachment tmpAttachment = new MailAttachment(bp);
                    MimePartResolver.putAttribute(file, "content-type", tmpAttachment.getContentType());
                    MimePartResolver.putAttribute(file, "name", tmpAttachment.getFilename());
                    MimePartResolver.putAttribute(file, "size", tmpAttachment.getSize());
                    MimePartResolver.putAttribute(file, "attachmentId", Integer.toString(attachmentCounter));
                    attachments.add(file);
                    attachmentCounter++;
                } else {

                    MimePartResolver.putAttribute(file, "content-type", ContentType.bareType(bp));
                    MimePartResolver.putAttribute(file, "data", MimePartResolver.decodeContent(bp));

                    if (ContentType.bareType(bp).toLowerCase().equals("text/plain")) {
                        // The post-increment makes only the first text/plain part of the mail
                        // a body, since 0 < 1. The second sees 1 and becomes an attachment.
                        if (bodyPartCount[0]++ < 1) {
                            bodies.add(file);
                        } else {
                            attachments.add(file);
                        }
                    } else if (ContentType.bareType(bp).toLowerCase().equals("text/html")) {
                        if (bodyPartCount[1]++ < 1) {
                            bodies.add(file);
                        } else {
                            attachments.add(file);
                        }
                    } else {
                        attachments.add(file);
                    }
                }
            }
        }
        return attachmentCounter;
    }

    /**
     * Base64 stream content is re-encoded to a base64 string. Any other content is returned via
     * toString(). Any failure is logged and yields "".
     */
    public static String decodeContent(BodyPart bp) {
        String returnContent;
        try {
            Object content = bp.getContent();
            if (content instanceof BASE64DecoderStream) {

                BASE64DecoderStream stream = (BASE64DecoderStream) content;

                StringWriter writer = new StringWriter();

                BASE64EncoderStream base64Stream = new BASE64EncoderStream(new WriterOutputStream(writer));

                IOUtils.copy(stream, base64Stream);
                // closing encodes the remaining buffered bytes
                base64Stream.close();
                // Read only after close, so the final encoded group is included.
                returnContent = writer.getBuffer().toString();
            } else {
                returnContent = content.toString();
            }
        } catch (Exception ex) {
            LOGGER.fatal("Error decode body content: ", ex);
            returnContent = "";
        }
        return returnContent;
    }

    /**
     * JSON errors are logged rather than thrown, and the key is then left unset.
     */
    public static void putAttribute(JSONObject json, String attr, String value) {
        try {
            json.put(attr, value);
        } catch (JSONException ex) {
            LOGGER.warn("Cannot set string attribute " + attr + " to " + value + ": ", ex);
        }
    }

    public static void putAttribute(JSONObject json, String attr, int value) {
        try {
            json.put(attr, value);
        } catch (JSONException ex) {
            LOGGER.warn("Cannot set integer attribute " + attr + " to " + value + ": ", ex);
        }
    }

    /**
     * Appends every non-multipart part depth-first, in document order, to the given list. Charset
     * failures are handled as in resolveMimeParts.
     */
    public static void getBodyPartList(MimeMultipart mm, ArrayList<BodyPart> bodyParts)
            throws MessagingException, IOException {

        for (int i = 0; i < mm.getCount(); i++) {
            BodyPart bp = mm.getBodyPart(i);
            boolean isMultiPart = false;

            try {
                if (bp.getContent().getClass().equals(MimeMultipart.class)) {
                    isMultiPart = true;
                }

            } catch (UnsupportedEncodingException ex) {
                isMultiPart = false;
                bp.setHeader("Content-Type", ContentType.bareType(bp));
                LOGGER.info("Detected unsupported charset in Content-Type-Header. Force Content-Type to: "
                        + bp.getContentType());
            }

            if (isMultiPart) {
                MimePartResolver.getBodyPartList((MimeMultipart) bp.getContent(), bodyParts);
            } else {
                bodyParts.add(bp);
            }
        }
    }
}
