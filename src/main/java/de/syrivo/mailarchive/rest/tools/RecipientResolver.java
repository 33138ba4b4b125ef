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
		this.bcc = bccOf(String.join(",", this.to) + "," + String.join(",", this.cc), values(recipients)).toArray(new String[0]);
	}

	private static String[] values(Fieldable[] fields) {
		final String[] result = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			result[i] = fields[i].stringValue();
		}
		return result;
	}

	/**
	 * The recipients found as addresses in neither To nor Cc. The header text is split at white
	 * space, commas, angle brackets and quotes, so that each address stands as one word.
	 */
	static List<String> bccOf(String toAndCc, String[] recipients) {
		final List<String> addresses = Arrays.asList(toAndCc.split("[\\s,<>\"]+"));
		final List<String> bcc = new ArrayList<String>();
		for (String recipient : recipients) {
			if (!addresses.contains(recipient)) {
				bcc.add(recipient);
			}
		}
		return bcc;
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
