/*
 * Answers mail searches over one archive container with a JSON page of hits, and GET and POST are
 * handled the same way. doProcess reads and normalises the request parameters through the public
 * helper methods. It then looks up the container and reuses it from the HTTP session while the
 * requested archive stays the same. Next it applies the license check, runs the search or reuses
 * the last result kept in the session, and cuts the requested page out of it. The session carries
 * state between calls: the container, the archive name, and the last query, sort, filter, result
 * and time.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.config.IBennoConfig;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.search.IEmailIndex;
import de.brametor.mailarchive.search.IFullSearchHit;
import de.brametor.mailarchive.search.ISearchHit;
import de.brametor.mailarchive.search.ISearchResult;
import de.brametor.mailarchive.search.NoSuchObjectException;
import de.brametor.mailarchive.search.lucene.LuceneEmailIndex;
import de.brametor.mailarchive.utils.Clock;
import de.syrivo.mailarchive.rest.tools.IBennoLicense;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.lucene.queryParser.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Generates the search result and returns it as a JSON-Object. */
public class BennoSearchServlet extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(BennoSearchServlet.class);
	boolean debugEnabled = LOGGER.isDebugEnabled();
	private final BennoRest bennoRest;
	private final Benno benno;
	private final IBennoLicense bennoLicense;

	public BennoSearchServlet(BennoRest bennoRest, Benno benno, IBennoLicense bennoLicense) {
		this.bennoRest = bennoRest;
		this.benno = benno;
		this.bennoLicense = bennoLicense;
	}
		
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doProcess(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doProcess(request, response);
	}

	protected void doProcess(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// The session is created if absent; its id prefixes log lines and is also handed to the
		// index search.
		final HttpSession session = request.getSession();
		final JSONObject answer = new JSONObject();
		final String sessionId = session.getId();
		
		response.setContentType("application/json; charset=UTF-8");
		response.setStatus(HttpServletResponse.SC_OK);
		/**
		 * Stores the current status of the installed license key
		 */
		String licenseStatus = "INVALID";
		try {
			String sortField = "SortableDate";
			boolean sortAsc = false;
			String filterQuery = "";
			int documentCounter = 0;
			boolean full = false;
			long cacheTTL = 0L;
	
			final IBennoConfig config = bennoRest.getBennoConfig();
	
			String searchArchive = request.getParameter("archive");
			String queryString = request.getParameter("query");
			if (queryString == null) {
				badRequest(response, "Request query error!", "Parameter \"query\" not set in request.");
				return;
			}
	
			// Clients filter on Date, but the range field searched is SortableDate, so "Date:[a TO
			// b]" becomes "SortableDate:[a TO b]"; the bracket is escaped because replaceAll takes
			// a regular expression.
			if (queryString.contains("Date:[")) {
				queryString = queryString.replaceAll("Date:\\[", "SortableDate:[");
			}
			// start is the 1-based position the client sees (at least 1); hitIndex is the 0-based
			// offset given to getHits, so start 21 reads from index 20.
			int start = getStartRequestParameter(request, sessionId);
			final int hitIndex = start - 1;
			session.setAttribute("lastFirst", start);
			sortField = getSortFieldFromRequest(request, sortField);
			sortAsc = getSortDirectionFromRequest(request, sortAsc);
			full = getFullRequestParameter(request, full);
	
			filterQuery = request.getParameter("filterQuery");
			// A missing or empty filter query is rejected with a 400 page before any container
			// lookup or search.
			if (filterQuery == null || filterQuery.equals("")) {
				LOGGER.error(sessionId
						+ "Parameter \"filterQuery\" empty or not set.");
				badRequest(
						response,
						"Request filter error!",
						"Parameter \"filterQuery\" empty or not set in request.");
				return;
			}
	
			// get local searcher
			cacheTTL = config.getBennoRestConfig().getIndexCacheTTL();
	
			IContainer myContainer = null;
			// The container is reused only while the session's archive matches the request. A
			// different archive clears lastQuery, so no result of the old archive is served, and
			// forces cacheTTL to 0 for this search.
			if (session.getAttribute("myContainer") == null
					|| session.getAttribute("myArchive") == null
					|| !session.getAttribute("myArchive").equals(searchArchive)) {
				myContainer = ServletTools.getContainer(searchArchive, benno);
				session.setAttribute("myContainer", myContainer);
				session.setAttribute("myArchive", searchArchive);
				session.setAttribute("lastQuery", null);
				cacheTTL = 0;
			} else {
				myContainer = (IContainer) session.getAttribute("myContainer");
			}
			// A new index wrapper is built on every request, even when the container comes from
			// the session.
			final IEmailIndex index = getIndex(myContainer, searchArchive);
			bennoLicense.bennoTestPeriodCheck(index);
			licenseStatus = bennoLicense.getLicenseStatus();
			// Without a valid license the client's filter is replaced by "*". Because the filter
			// is part of the cache key below, a result cached under another filter is not reused.
			if (licenseStatus.equals("INVALID")){
				filterQuery = "*";
			}
			answer.put("licenseValid", licenseStatus);
			// do the search
			ISearchResult result;
	
			// We check if we already have a search result in the Session
			if (!isResultCachedInSession(session, queryString, sortField, sortAsc, filterQuery) 
					|| (Clock.getProvider().newDate().getTime() - (Long) session.getAttribute("lastTime")) > 120000) {
				// A new search runs when query, sort field, direction or filter differ from the
				// session's last search, or when that search is more than 120000 ms (two minutes)
				// old. For example, the same query 90 s later reuses the result, while 130 s later
				// it searches again; the || only reads lastTime once the other attributes matched.
				result = index.search(sessionId, sortField, queryString,
						filterQuery, cacheTTL, sortAsc);
				// store last query to session to check if we can use the result
				session.setAttribute("lastTime", Clock.getProvider().newDate().getTime());
				session.setAttribute("lastQuery", queryString);
				session.setAttribute("lastResult", result);
				session.setAttribute("lastSortField", sortField);
				session.setAttribute("lastFilterQuery", filterQuery);
				session.setAttribute("lastSortAsc", sortAsc);
	
			} else { // everything is the same as the last result and the time
						// interval was less than 2 min
				result = getResultFromSession(session);
				logDebug(sessionId
						+ " Using cached result - Result from: "
						+ session.getAttribute("lastTime"));
				logDebug(sessionId
						+ " Time-Diff: "
						+ (Clock.getProvider().newDate().getTime() - (Long) session
								.getAttribute("lastTime")));
			}
	
			JSONArray results = new JSONArray();
			// The page size defaults to 20 and is echoed back as limit; a limit of 0 gives an
			// empty page.
			int limit = getLimitRequestParameter(request, sessionId);
			answer.put("limit", limit);
			// With full=true the full-hit variant is fetched, but ServletTools turns both kinds
			// into the same JSON fields.
			if ( !full ) {
			  for (ISearchHit hit: result.getHits(hitIndex, limit)) {
				JSONObject temp = ServletTools.createJson(hit);
				results.put(temp);
			  } 
			} else {
				for (IFullSearchHit hit: result.getFullHits(hitIndex, limit)) {
					JSONObject temp = ServletTools.createJson(hit);
					results.put(temp);
				} 
			}
			answer.put("results", results);
			answer.put("count", results.length());
			// found and overall describe the whole hit set of the result, while count is only the
			// size of this page.
			answer.put("found", result.getHitCount());
			answer.put("overall", result.getOverallHitCount());
			answer.put("first", start);
			// last is the final 1-based position on this page: start 21, limit 20 and 5 hits give
			// min(40, 25) = 25.
			answer.put("last", Math.min(limit+start-1,  start+results.length()-1));
			// An empty page reports first and last as -1 instead of the requested start.
			if ( results.length() == 0 ) {
				answer.put("last", -1);
				answer.put("first", -1);
			}
			answer.write(response.getWriter());
		} catch (NoSuchObjectException nsoe ) {
		  try {
  		  // This branch reports zero hits as strings rather than numbers, and takes the overall
  		  // count carried by the exception.
  		  answer.put("found", "0");
  		  answer.put("count", "0");
  		  answer.put("first", "-1");
  		  answer.put("last", "-1");
  		  answer.put("overall", nsoe.getOverall());
      } catch (JSONException e) {		
        throw new RuntimeException(e);
      }
			// resetBuffer drops output that is buffered but not yet committed, so only this answer
			// is sent.
			response.resetBuffer();
			response.getWriter().println(answer.toString());
		} catch (ContainerNotFoundException cnfe) {
			// A missing container becomes status 404 with a JSON error body.
			LOGGER.warn(cnfe.getMessage());
			response.resetBuffer();
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			try {
			  final JSONObject errResult = new JSONObject();
			  errResult.put("error", "container not found");
			  errResult.write(response.getWriter());
			} catch (Exception ex) {
			  LOGGER.fatal("Uncaught Excpetion", ex);
			}
		} catch (ParseException pex) {
	    try {
        final JSONObject errResult = new JSONObject();
        // An unparsable query gets a JSON error, while the status stays the 200 set at the start
        // of doProcess.
        errResult.put("error", "Invalid query");
        errResult.write(response.getWriter());
        LOGGER.warn(sessionId + " Invalid query string: " + request.getParameter("query"));
    	} catch (Exception ex) {
    	  LOGGER.warn("Uncaught Exception", ex);
    	}
	  } catch (Exception e) {
			// Any other exception only sets 503 and logs; this branch writes no JSON body.
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			LOGGER.fatal("Uncaught Exception", e);
		}
	}

	private IEmailIndex getIndex(IContainer myContainer, String searchArchive) {
		return new LuceneEmailIndex(myContainer, searchArchive);
	}

	/**
	 * Serves as the cache key of the last search: query, sort field, direction and filter must all
	 * equal the session's stored values, and lastFirst must be set. sortAsc is autoboxed, so
	 * Boolean.equals compares values. The start position is not part of the key, so paging through
	 * one result reuses it.
	 */
	public boolean isResultCachedInSession(HttpSession session,
			String queryString, String sortField, boolean sortAsc,
			String filterQuery) {
		return session.getAttribute("lastQuery") != null
				&& session.getAttribute("lastQuery").equals(queryString)
				&& session.getAttribute("lastSortField") != null
				&& session.getAttribute("lastSortField").equals(sortField)
				&& session.getAttribute("lastSortAsc") != null
				&& session.getAttribute("lastSortAsc").equals(sortAsc)
				&& session.getAttribute("lastFilterQuery").equals(filterQuery)
				&& session.getAttribute("lastFirst") != null;
	}

	/**
	 * Only the exact string "true" switches to full hits; any other value returns the passed
	 * default.
	 */
	public boolean getFullRequestParameter(HttpServletRequest request,
			boolean full) {
		if ((request.getParameter("full") != null)
				&& (request.getParameter("full").equals("true"))) {
			full = true;
		}
		return full;
	}

	public boolean getSortDirectionFromRequest(HttpServletRequest request,
			boolean sortAsc) {
		if ((request.getParameter("sortAsc") != null)
				&& (request.getParameter("sortAsc").equals("false"))) {
			sortAsc = true;
		}
		return sortAsc;
	}

	/**
	 * The short names Date and Subject map to SortableDate and SortableSubject, and any other
	 * value passes through unchanged. Without the parameter the passed default is kept.
	 */
	public String getSortFieldFromRequest(HttpServletRequest request,
			String sortField) {
		if (request.getParameter("sort") != null) {
			sortField = request.getParameter("sort");
			if (sortField.equals("Date") || sortField.equals("Subject")) {
				sortField = "Sortable" + sortField;
			}
		}
		return sortField;
	}

	/**
	 * Values below 1 fall back to 1, and so does unparsable text, which is also logged as an
	 * error; "0" and "abc" both give 1.
	 */
	public int getStartRequestParameter(HttpServletRequest request,
			String sessionId) {
		int start;
		if ((request.getParameter("start") != null)) {
			try {
				start = Integer.parseInt(request.getParameter("start"));
				if (start < 1) {
					start = 1;
				}
			} catch (Exception ex) {
				LOGGER.error(sessionId + " Error reading parameter \"start\": " + ex);
				start = 1;
			}
		} else {
			start = 1;
		}
		return start;
	}

	/**
	 * Negative values clamp to 0; a missing or unparsable value gives 20.
	 */
	public int getLimitRequestParameter(HttpServletRequest request,
			String sessionId) {
			int limit;
		if ((request.getParameter("limit") != null)) {
			try {
				limit = Integer.parseInt(request.getParameter("limit"));
				if (limit < 0) {
					limit = 0;
				}
			} catch (Exception ex) {
				LOGGER.error(sessionId
						+ " Error reading parameter \"limit\": " + ex);
				limit = 20;
			}
		} else {
			limit = 20;
		}
		return limit;
	}

	private ISearchResult getResultFromSession(HttpSession session) {
		return (ISearchResult) session.getAttribute("lastResult");
	}

	/**
	 * flushBuffer commits the status and page, so the early return in doProcess sends this
	 * response as it is.
	 */
	private static void badRequest(HttpServletResponse response, String title,
			String content) throws IOException {
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		response.getWriter().print("<html><head>");
		response.getWriter()
		.print("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\"/>");
		response.getWriter().print("<title>" + title + "</title>");
		response.getWriter().print("<h2>HTTP ERROR: 400</h2>");
		response.getWriter().print("<p>" + content + "</p>");
		response.flushBuffer();
	}

	private void logDebug(String msg) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(msg);
		}
	}
}
