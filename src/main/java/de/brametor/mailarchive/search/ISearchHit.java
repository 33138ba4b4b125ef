/*
 * Read-only view of one matched message: header fields, recipient lists and attachment flag.
 */
package de.brametor.mailarchive.search;

import java.util.Date;

public interface ISearchHit {

	public String[] getTo();
	public String[] getCc();
	public String[] getBcc();
	public Date getDate();
	public String getSubject();
	public String getFrom();
	public String getId();
	public boolean hasAttachment();
	
}
