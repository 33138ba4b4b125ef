/*
 * Holds the filename, bare content type and byte size of one mail attachment, filled either from a
 * JavaMail BodyPart or from a Content-Type header string plus a size; the filename is MIME-decoded
 * each time it is read.
 */
package de.syrivo.mailarchive.rest.tools;

import java.io.UnsupportedEncodingException;

import javax.mail.BodyPart;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;

public class MailAttachment {

  private String filename;
  private String contentType;
  private int size;
  private static final Logger LOGGER = Logger.getLogger(MimePartResolver.class);
  
  public MailAttachment() {
    filename = "";
    contentType = "";
    size = 0;
  }
  
  public MailAttachment(BodyPart bp) {
    // Any exception is swallowed, so fields set before the failure keep their values and later
    // ones stay null or 0.
    try {
      filename = bp.getFileName();
      contentType = ContentType.bareType(bp);
      size = bp.getSize();
    } catch (Exception e) {}
  }
  
  public MailAttachment(String contentType, int size) {
    
    this.contentType = ContentType.bareType(contentType);
    // "filename=" also contains "name=", hence the exclusion. If bareType gives "image/png", then
    // "image/png; name=\"a b.png\"" becomes "ab.png", as all whitespace is stripped. With neither
    // parameter, filename stays null.
    if (contentType.contains("name=") && !contentType.contains("filename=")) {
      filename = contentType.replace(this.contentType + ";", "")
                            .replaceAll("\\s+", "")
                            .replaceAll("name=", "")
                            .replaceAll("\"", "");
    } else if (contentType.contains("filename=")) {

      filename = contentType.replace(this.contentType + ";", "")
                            .replaceAll("\\s+", "")
                            .replaceAll("filename=", "")
                            .replaceAll("\"", "");
    }
    
    this.size = size;
  }
  
  /**
   * Returns the normalized filename
   * 
   * @return String
   */
  public String getFilename() {
    if (filename == null) return null;
    String normName;
    try {
      // Encoded words are decoded; on an unsupported charset the raw name is returned.
      normName = MimeUtility.decodeText(filename);
    } catch (UnsupportedEncodingException ex) {
      LOGGER.info("Cannot decode filename: " + ex);
      normName = filename;
    }
    return normName;
  }

  /**
   * Returns the content-type of the attachment
   * 
   * @return Content-Type as string.
   */
  public String getContentType() {
    return contentType;
  }

  /**
   * Returns the size of the attachment in bytes
   * 
   * @return size in bytes
   */
  public int getSize() {
    return size;
  }
}
