/*
 * Reports license and host details as one JSON object for both GET and POST. Expiry and status
 * come from IBennoLicense, file and type from ILicense, and hostname, address, core and REST
 * versions and archive count from BennoRest. The object is written only after every value is in
 * place, so a failing getter leaves an empty body; the error is logged and the status stays 200.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.utils.ILicense;
import de.syrivo.mailarchive.rest.tools.IBennoLicense;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class BennoLicenseServlet extends HttpServlet {

	private final static Logger LOGGER = Logger.getLogger(BennoLicenseServlet.class);
	private final BennoRest bennoRest;
	/**
	 * Two license sources are held: this one supplies expiry and status, while license supplies
	 * the file and type.
	 */
	private final IBennoLicense bennoLicense;
	private final Benno benno;
	private final ILicense license;

	public BennoLicenseServlet(BennoRest bennoRest, Benno benno, ILicense license, IBennoLicense bennoLicense) {
		this.bennoRest = bennoRest;
		this.benno = benno;
		this.license = license;
		this.bennoLicense = bennoLicense;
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

		// Status and type are set before any getter runs, so even a failure returns 200 with the
		// JSON content type.
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("application/json; charset=UTF-8");

		JSONObject result = new JSONObject();

		try {

			result.put("licenseExpires", bennoLicense.getLicenseExpires());
			result.put("licenseFile", license.getFile());
			result.put("licenseStatus", bennoLicense.getLicenseStatus());
			result.put("licenseType", license.getType());

			result.put("myHostname", bennoRest.getMyHostname());
			result.put("myAddress", bennoRest.getMyAddress());

			result.put("coreVersion", bennoRest.getCoreVersion());
			result.put("restVersion", bennoRest.getRestVersion());

			result.put("archiveCount", bennoRest.getNumberArchives());

			result.write(response.getWriter());

		} catch (Exception ex) {
			LOGGER.error("Uncaught Exception", ex);
		}

	}

}
