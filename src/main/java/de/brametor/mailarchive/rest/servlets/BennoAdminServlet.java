/*
 * Answers GET and POST alike with status 200 and an HTML page holding the request details that
 * ServletTools builds, with its second argument set to true.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.rest.BennoRest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Shows the details of the request as an HTML page. */
public class BennoAdminServlet extends HttpServlet {

	private final BennoRest bennoRest;
	private final Benno benno;

	public BennoAdminServlet(BennoRest bennoRest, Benno benno) {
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
		// The content type is set before getWriter is called, because the servlet API fixes the
		// writer's character encoding at that call, so the page is written as UTF-8.
		response.setContentType("text/html; charset=UTF-8");
		response.setStatus(HttpServletResponse.SC_OK);
		response.getWriter().print("<html><body>" + ServletTools.getRequestDetails(request, true) + "</body></html>");
	}
}
