/*
 * Declares the licence checks that the search servlets run against a container's index, and the
 * status and expiry strings used for reporting. The plugin check answers a string, which
 * BennoPluginSearchServlet compares with "INVALID".
 */
package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.search.IEmailIndex;

import java.io.IOException;
import java.text.ParseException;

import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.index.CorruptIndexException;

/**
 * Licence state of the REST service, including its test periods.
 */
public interface IBennoLicense {
	public void bennoTestPeriodCheck(IEmailIndex index) throws CorruptIndexException, IOException, ParseException;
	public String bennoPluginTestPeriodCheck(IEmailIndex index, HttpServletResponse response) throws CorruptIndexException, IOException, ParseException;
	public String getLicenseStatus();
	public String getLicenseExpires();
}
