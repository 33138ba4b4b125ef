package de.syrivo.mailarchive.rest.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.document.Fieldable;
import org.json.JSONArray;

/**
 * To, Cc and Bcc of an indexed mail. Recipients found in neither To nor Cc count as Bcc, the same
 * address match JsonBuilder uses.
 */
public class RecipientResolver {

	private final String[] to;
	private final String[] cc;
	private final String[] bcc;

	public RecipientResolver(Fieldable[] to, Fieldable[] cc, Fieldable[] recipients) {
		this.to = values(to);
		this.cc = values(cc);
		final List<String> toAndCc = addressTokens(String.join(",", this.to) + "," + String.join(",", this.cc));
		final List<String> bccList = new ArrayList<String>();
		for (String recipient : values(recipients)) {
			if (!toAndCc.contains(recipient)) {
				bccList.add(recipient);
			}
		}
		this.bcc = bccList.toArray(new String[0]);
	}

	private static String[] values(Fieldable[] fields) {
		final String[] result = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			result[i] = fields[i].stringValue();
		}
		return result;
	}

	/**
	 * The words of header text between white space, commas, angle brackets and quotes, so that each
	 * address stands as one word.
	 */
	static List<String> addressTokens(String header) {
		return Arrays.asList(header.split("[\\s,<>\"]+"));
	}

	public String[] getToArray() {
		return to;
	}

	public String[] getCcArray() {
		return cc;
	}

	public String[] getBccArray() {
		return bcc;
	}

	/**
	 * The comma-separated entries of a header, trimmed; empty entries are dropped.
	 */
	public static JSONArray getJSONArrayFromString(String header) {
		final JSONArray result = new JSONArray();
		for (String entry : header.split(",")) {
			if (!entry.trim().isEmpty()) {
				result.put(entry.trim());
			}
		}
		return result;
	}
}
