/*
 * Wraps one Lucene Document as an ISearchHit and reads stored fields by name on each getter call.
 * Recipient arrays come from one RecipientResolver built in the constructor from the To, Cc and
 * Recipient fields.
 */
package de.brametor.mailarchive.search.lucene;

import de.brametor.mailarchive.search.ISearchHit;
import de.syrivo.mailarchive.rest.tools.RecipientResolver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.lucene.document.Document;

public class LuceneSearchHit implements ISearchHit {

	private Document hitDoc;
	private RecipientResolver rr;
	
	public LuceneSearchHit(Document hitDoc) {
		this.hitDoc = hitDoc;
		// The summary field selector in LuceneSearchResult loads these three fields, so summary
		// hits still get their recipient arrays.
		rr = new RecipientResolver(hitDoc.getFieldables("To"), hitDoc.getFieldables("Cc"), hitDoc.getFieldables("Recipient"));
	}

	@Override
	public String[] getTo() {
		return rr.getToArray();
	}

	@Override
	public String[] getCc() {
		return rr.getCcArray();
	}

	@Override
	public String[] getBcc() {
		return rr.getBccArray();
	}

	@Override
	public Date getDate() {
		// The stored value has minute precision and is parsed in the default time zone; a missing
		// or unparsable value yields null rather than an exception.
		String dateString=hitDoc.get("Date");
		if (dateString != null) {
			try {
				return new SimpleDateFormat("yyyyMMddHHmm").parse(dateString);
			} catch (ParseException e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public String getSubject() {
		return hitDoc.get("Subject");
	}

	@Override
	public String getFrom() {
		return hitDoc.get("From");
	}

	@Override
	public String getId() {
		return hitDoc.get("id");
	}
	
	@Override
	public boolean hasAttachment() {
		// A missing hasAttachment field counts as false, and only the exact string 1 counts as
		// true.
		if (hitDoc.get("hasAttachment") == null) {
			return false;
		} else {
			return hitDoc.get("hasAttachment").equals("1");
		}
	}
	
}
