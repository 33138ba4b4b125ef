/*
 * Guards a plugin's search path with licence checks and then hands the request to the ordinary
 * search of BennoSearchServlet. It opens a Lucene index on the container named by the archive
 * parameter and runs the general test-period check, then the plugin check. Only an answer other
 * than "INVALID" lets the search run. An unknown container skips the checks, so the inherited
 * search reports it, and any other failure ends the request with status 503.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.search.IEmailIndex;
import de.brametor.mailarchive.search.lucene.LuceneEmailIndex;
import de.brametor.mailarchive.utils.ILicense;
import de.syrivo.mailarchive.rest.tools.BennoLicense;
import de.syrivo.mailarchive.rest.tools.IBennoLicense;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/** The search of a plugin, answered only while the plugin's licence or test period holds. */
public class BennoPluginSearchServlet extends BennoSearchServlet {
	private static final Logger LOGGER = Logger.getLogger(BennoPluginSearchServlet.class);
	private final Benno benno;
	private final ILicense license;
	private final String pluginName;
	private final IBennoLicense bennoLicense;

	public BennoPluginSearchServlet(BennoRest bennoRest, Benno benno, ILicense license, String pluginName, IBennoLicense bennoLicense) {
		super(bennoRest, benno, bennoLicense);
		this.benno = benno;
		this.license = license;
		this.pluginName = pluginName;
		this.bennoLicense = bennoLicense;
	}

	@Override
	protected void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		final String searchArchive = request.getParameter("archive");
		try {
			final IEmailIndex index = new LuceneEmailIndex(ServletTools.getContainer(searchArchive, benno), searchArchive);
			bennoLicense.bennoTestPeriodCheck(index);
			// If either check throws, control lands in the generic handler below, so a failing
			// licence check gives 503, not 405; the result of the general test-period check is not
			// examined here.
			if (bennoLicense.bennoPluginTestPeriodCheck(index, response).equals("INVALID")) {
				LOGGER.warn("No " + pluginName + " search: license " + license.getType() + " not valid");
				// the plugin check has written its own error page where it found the fault
				if (!response.isCommitted()) {
					BennoLicense.badRequest(response, "License not valid", "No valid license for plugin " + pluginName, 405);
				}
				return;
			}
		} catch (ContainerNotFoundException e) {
			// answered by the search below
		} catch (Exception e) {
			// Only the status is set and no body is written; the cause is logged as fatal.
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			LOGGER.fatal("Uncaught Exception", e);
			return;
		}
		super.doProcess(request, response);
	}
}
