/*
 * Static helpers shared by the servlets: a text or HTML dump of a request for diagnostics,
 * conversion of search hits into the JSON objects the search servlet returns, and lookup of a
 * container by name across all configured archives. The helpers keep no state apart from the
 * logger.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ConfiguredArchiveGenerator;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.archive.container.IContainerGenerator;
import de.brametor.mailarchive.config.IBennoConfig;
import de.brametor.mailarchive.search.IFullSearchHit;
import de.brametor.mailarchive.search.ISearchHit;

import java.io.IOException;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.log4j.helpers.Transform;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServletTools {
	private static final Logger LOGGER = Logger.getLogger(ServletTools.class);

	/**
	 * Builds one name=value line for each request property and cookie field, and for each
	 * principal field when a principal is present. getSession(true) creates a session if the
	 * request has none. The principal block sits inside the cookie check, so it is only added when
	 * the request carries cookies.
	 */
	static String getRequestDetails(HttpServletRequest request, boolean html) {
		StringBuilder sRet = new StringBuilder();
		final String nl = "\n";
		sRet.append("session=" + request.getSession(true).getId()).append(nl);
		sRet.append("Authtype=" + request.getAuthType()).append(nl);
		sRet.append("Contenttype=" + request.getContentType()).append(nl);
		sRet.append("ContextPath=" + request.getContextPath()).append(nl);
		sRet.append("Method=" + request.getMethod()).append(nl);
		sRet.append("PathInfo=" + request.getPathInfo()).append(nl);
		sRet.append("PathTranslated=" + request.getPathTranslated()).append(nl);
		sRet.append("Protokoll=" + request.getProtocol()).append(nl);
		sRet.append("RemoteAddr=" + request.getRemoteAddr()).append(nl);
		sRet.append("RemoteUser=" + request.getRemoteUser()).append(nl);
		sRet.append("RemoteHost=" + request.getRemoteHost()).append(nl);
		sRet.append("ServletPath=" + request.getServletPath()).append(nl);
		sRet.append("RequestURL=" + request.getRequestURL().toString()).append(nl);
		sRet.append("CharacterEncoding=" + request.getCharacterEncoding()).append(nl);
		sRet.append("LocalAddr=" + request.getLocalAddr()).append(nl);
		sRet.append("LocalName=" + request.getLocalName()).append(nl);
		sRet.append("PathInfo=" + request.getPathInfo()).append(nl);
		sRet.append("QueryString=" + request.getQueryString()).append(nl);
		sRet.append("RequestURI=" + request.getRequestURI().toString()).append(nl);
		sRet.append("RequestedSessionId=" + request.getRequestedSessionId()).append(nl);
		sRet.append("Scheme=" + request.getScheme()).append(nl);
		sRet.append("ServerName=" + request.getServerName()).append(nl);
		
		if (request.getCookies() != null) {
			sRet.append("Cookies:").append(nl);
				for (Cookie cookie: request.getCookies()) {
					sRet.append("Name=" + cookie.getName()).append(nl);
					sRet.append("Domain=" + cookie.getDomain()).append(nl);
					sRet.append("Path=" + cookie.getPath()).append(nl);
					sRet.append("Value=" + cookie.getValue()).append(nl);
					sRet.append("Comment=" + cookie.getComment()).append(nl);
					sRet.append("MaxAge=" + Integer.toString(cookie.getMaxAge())).append(nl);
					sRet.append("Version=" + Integer.toString(cookie.getVersion())).append(nl);
					sRet.append("Secure=" + Boolean.toString(cookie.getSecure())).append(nl).append(nl);
				}
				
				final Principal principal = request.getUserPrincipal();
				if (principal != null) {
					sRet.append("Principal:").append(nl);
					sRet.append("Name=" + principal.getName()).append(nl);
					sRet.append("toString=" + principal.toString()).append(nl);
					sRet.append("Class=" + principal.getClass().toString()).append(nl);
				}
		}
		// In HTML the request's values are escaped, and each line becomes a paragraph.
		return html ? "<p>" + Transform.escapeTags(sRet.toString()).replace(nl, "</p><p>") + "</p>" : sRet.toString();
	}

	/**
	 * Flattens a hit into the fields the client reads. Date is formatted as yyyyMMddHHmm in the
	 * JVM's default time zone, so 14:05 on 3 March 2021 becomes 202103031405. hasAttachment
	 * becomes "1" or "0", and the recipient lists become arrays.
	 */
	public static JSONObject createJson(ISearchHit hitDoc) throws JSONException, IOException {
		final JSONObject temp = new JSONObject();
		
		final Date date = hitDoc.getDate();
		if ( date != null ) {
		  temp.put("Date", new SimpleDateFormat("yyyyMMddHHmm").format(date));
		} else {
		  // A hit without a date gets the fixed value for the start of 1970 in the same format, so
		  // the Date field is always present.
		  temp.put("Date", "197001010000");
		}
		temp.put("Subject", hitDoc.getSubject());
	    temp.put("From", hitDoc.getFrom());
	    temp.put("id", hitDoc.getId());
	    temp.put("To", toJSONArray(hitDoc.getTo()));
	    temp.put("Cc", toJSONArray(hitDoc.getCc()));
	    temp.put("Bcc", toJSONArray(hitDoc.getBcc()));
	    temp.put("hasAttachment", hitDoc.hasAttachment()?"1":"0");
		return temp;
	}

	/**
	 * Copies the entries in order and keeps duplicates; an empty array gives an empty JSON array.
	 */
	private static JSONArray toJSONArray(String[] strings) {
		JSONArray result = new JSONArray();
		for (String string: strings) {
			result.put(string);
		}
		return result;
	}

	/**
	 * Returns the container named searchArchive from the archive whose generator finds it,
	 * checking archives in order. A lookup that throws moves on to the next archive.
	 */
	public static IContainer getContainer(final String searchArchive, Benno benno)
			throws ContainerNotFoundException {
		final IBennoConfig config = benno.getConfig();
		IContainer myContainer = null;
		for (IArchive aktArchive : new ConfiguredArchiveGenerator(benno, config.getArchiveGenerator(), true).getArchives()) {
			final IContainerGenerator containerGen = aktArchive.getContainerGenerator();
			try {
				myContainer = containerGen.getContainer(searchArchive);
			} catch (Exception searchEx) {
				// not in this archive, try the next one
				continue;
			}
			// break ends the loop after the first lookup that did not throw. If that lookup
			// returned null, the check below still raises ContainerNotFoundException, just as it
			// does when every archive throws or no archive is configured.
			break;
		}
		if (myContainer == null) {
			throw new ContainerNotFoundException(searchArchive);
		}
		return myContainer;
	}

	/**
	 * Full hits are turned into exactly the same fields as plain hits. The cast selects the
	 * ISearchHit overload, so this method does not call itself.
	 */
	public static JSONObject createJson(IFullSearchHit hitDoc)
			throws JSONException, IOException {
		return createJson((ISearchHit)hitDoc);
	}
}
