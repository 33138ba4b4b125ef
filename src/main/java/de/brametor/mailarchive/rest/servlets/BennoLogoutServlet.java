/*
 * Ends the caller's HTTP session, if there is one, and answers GET and POST alike with status 200
 * and the JSON object {"logout":true}, whether or not a session existed.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.rest.BennoRest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** Ends the caller's session and with it the search result cached there. */
public class BennoLogoutServlet extends HttpServlet {

	private final BennoRest bennoRest;
	private final Benno benno;

	public BennoLogoutServlet(BennoRest bennoRest, Benno benno) {
		this.bennoRest = bennoRest;
		this.benno = benno;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doProccess(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doProccess(request, response);
	}

	protected void doProccess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// getSession(false) looks up an existing session without creating one, so a caller without
		// a session is not handed a new session and cookie just to log out.
		final HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
		response.setContentType("application/json; charset=UTF-8");
		response.setStatus(HttpServletResponse.SC_OK);
		response.getWriter().print("{\"logout\":true}");
	}
}
