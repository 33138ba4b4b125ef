/*
 * Stand-in for the archive core's mail metadata: the headers in order, unfolded and decoded, the
 * recipients' addresses, the size and the hash check.
 */
package de.brametor.mailarchive.maildocument;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public class MetaData {

	private final List<Header> headers = new ArrayList<Header>();
	private final List<String> recipients = new ArrayList<String>();
	private final int size;
	private final boolean hashesMatch;

	MetaData(MimeMessage message, int size, boolean hashesMatch) throws MessagingException {
		this.size = size;
		this.hashesMatch = hashesMatch;
		for (javax.mail.Header header : Collections.list(message.getAllHeaders())) {
			final String body = MimeUtility.unfold(header.getValue());
			try {
				headers.add(new Header(header.getName(), MimeUtility.decodeText(body)));
			} catch (UnsupportedEncodingException e) {
				headers.add(new Header(header.getName(), body));
			}
		}
		for (Message.RecipientType type : new Message.RecipientType[] {Message.RecipientType.TO, Message.RecipientType.CC, Message.RecipientType.BCC}) {
			final Address[] addresses = message.getRecipients(type);
			for (int i = 0; addresses != null && i < addresses.length; i++) {
				recipients.add(((InternetAddress) addresses[i]).getAddress());
			}
		}
	}

	public List<Header> getHeaders() {
		return headers;
	}

	public String[] getRecipients() {
		return recipients.toArray(new String[0]);
	}

	public int getSize() {
		return size;
	}

	/** @return whether the mail's SHA-256 still matches its id */
	public boolean hashesMatch() {
		return hashesMatch;
	}
}
