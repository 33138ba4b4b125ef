/*
 * Works out a license status string when it is constructed and lets callers refine it afterwards.
 * The constructor reads a fixed license file and leaves licenseStatus at its initial value,
 * LICENSE_NOT_AVAILABLE, LICENSE_VALID, LICENSE_HOSTINFO_ERROR or a LicenseException message.
 * bennoTestPeriodCheck grants a test period counted from the index's first timestamp whenever the
 * status is not LICENSE_VALID. bennoPluginTestPeriodCheck then combines the stored status with an
 * optional plugin expiry in Unix seconds and may write an HTML error page to the response. The
 * status field is shared mutable state, so the order of these checks decides what callers see.
 */
package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.search.IEmailIndex;
import de.brametor.mailarchive.utils.Clock;
import de.brametor.mailarchive.utils.ILicense;
import de.brametor.mailarchive.utils.License;
import de.brametor.mailarchive.utils.LicenseException;
import de.brametor.mailarchive.utils.RunUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.lucene.index.CorruptIndexException;

public class BennoLicense implements IBennoLicense {

	private String bennoLicenseFile = "/etc/benno/benno.lic";
	/**
	 * Keeps this initial value when the outer catch in bennoLicenseCheck handles the failure, for
	 * example when the License object cannot be created.
	 */
	private String  licenseStatus = "LICENSE_NO_STATUS";
	/**
	 * Test period length in days, added to the first index date; it is public, static and mutable,
	 * so a change affects every later check.
	 */
	public static Integer TESTTIME = 60;
	/**
	 * Plugin expiry as Unix time in seconds; 0 means no plugin period is set, and a negative value
	 * is rejected as incorrect.
	 */
	private Long pluginTesttime=0L;
	private ILicense bennoLicense;
	private static final Logger LOGGER = Logger.getLogger(BennoRest.class);

	public BennoLicense() {
		// Runs the file check at construction, so licenseStatus has already been decided before
		// any getter can be called.
		bennoLicenseCheck();
	}
    
	 
    //check license-file
    private void bennoLicenseCheck() {
    	//check license file
    	try {
    		// Exceptions from here and from the inner catch clauses reach only the outer catch,
    		// which logs them and leaves licenseStatus unchanged.
    		bennoLicense = new License(bennoLicenseFile);
    		try {
				String licenseType;
				licenseType = bennoLicense.getType();
				// LICENSE_NOT_AVAILABLE is copied into licenseStatus as is and skips every further
				// check.
				if(licenseType.equals("LICENSE_NOT_AVAILABLE")) {
					LOGGER.warn("License not available.");
					licenseStatus=licenseType;
				} else {
					// Evaluation licenses are checked with checkExpire and all other types with
					// checkBuild; a LicenseException from either of them or from checkValid ends
					// in the inner catch.
					if (bennoLicense.getType().equals("Evaluation"))
						bennoLicense.checkExpire();
					else
						bennoLicense.checkBuild();

					//-- Get hostinfo from system
					String hostInfo = bennoLicense.getHostInfo();
					//-- Validate the license against the hostinfo
					bennoLicense.checkValid(hostInfo);

					//check for loopback address or missing fqdn
					InetAddress iaddr=InetAddress.getLocalHost();
					String hostname=iaddr.getCanonicalHostName();
					String address=iaddr.getHostAddress();
					boolean error=false;
					if (hostname.indexOf(".")==-1) 
						new LicenseException("Hostname \"" + hostname + "\" not fully qualified");
					if (address.startsWith("127.")) 
						new LicenseException("Loopback address detected for hostname \"" + hostname + "\": " + address);
					LOGGER.info("License in " + bennoLicenseFile + " is valid");
					// This is the only place where the file check itself sets LICENSE_VALID.
					licenseStatus="LICENSE_VALID";
				}
    		} catch (UnknownHostException ex) {
				// The status is set before the throw; the new LicenseException is not caught by
				// the sibling catch but by the outer catch(Exception), so LICENSE_HOSTINFO_ERROR
				// remains.
				LOGGER.error("Cannot get hostname", ex);
				licenseStatus="LICENSE_HOSTINFO_ERROR";
				throw new LicenseException("LICENSE_HOSTINFO_ERROR");
			} catch (LicenseException ex) {
				LOGGER.error("Benno MailArchive build "  + RunUtil.coreBuildTime());
				LOGGER.error("License error: " + ex.getMessage());
				// The exception message itself becomes the status, so callers compare against
				// whatever text the license checks supplied.
				licenseStatus=ex.getMessage();
			}
    	}
    	catch(Exception ex) {
    		LOGGER.error("Cannot check license file: " + ex.getMessage());
    	}
    }
   
  	/*
  	 *  check the bennoTestPeriod if the license is not valid, and set licenseStatus to: LICENSE_VALID_TESTPERIOD or INVALID
  	 *  @param IEmailIndex
  	 */
	public void bennoTestPeriodCheck(IEmailIndex index) throws CorruptIndexException, IOException, ParseException {

		// Any status other than LICENSE_VALID, including the initial one or an error message, is
		// replaced here by LICENSE_VALID_TESTPERIOD or INVALID.
		if (!licenseStatus.equals("LICENSE_VALID")) {
			Calendar endOfTestPeriod = endOfTestPeriod(index);
			// The current time comes from the Clock provider, not directly from the system clock.
			if(endOfTestPeriod.after(Clock.getProvider().getCalendarInstance())) {
				// The end date is stored as yyyy-MM-dd through setLicenseExpires, which does
				// nothing if no License object exists.
				String expireDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(endOfTestPeriod.getTime());

				setLicenseExpires(expireDate);
				setLicenseStatus("LICENSE_VALID_TESTPERIOD");
			} else {
				// The compared text is getFirstIndexDate's fallback timestamp plus 60 days as
				// Date.toString prints it in CET; with TESTTIME at 60, this singles out an index
				// for which that fallback was used.
				if(endOfTestPeriod.getTime().toString().equals("Wed Mar 01 00:00:00 CET 2000")) {
					LOGGER.warn("No index entries found. Please import some emails.");
				} else {
					LOGGER.warn("The test period has expired at "  + endOfTestPeriod.getTime().toString());
					LOGGER.warn("LICENSE NOT VALID");
				}
				setLicenseStatus("INVALID");
			}
		}
	}
	/*
  	 * check the license status and, if a plugin test time is set, the plugin test period; returns the resulting status
  	 * @param IEmailIndex
  	 */
	public String bennoPluginTestPeriodCheck(IEmailIndex index, HttpServletResponse response) throws CorruptIndexException, IOException, ParseException {

		// Only INVALID returns early; LICENSE_VALID_TESTPERIOD and any other non-valid status go
		// on to the plugin check.
		if (!getLicenseStatus().equals("LICENSE_VALID")) {
			if (getLicenseStatus().equals("LICENSE_VALID_TESTPERIOD")) {
				setLicenseExpires(getLicenseStatus());
			} else if(getLicenseStatus().equals("INVALID")) {
				LOGGER.warn("The test period has expired at "  + getLicenseStatus());
				LOGGER.warn("LICENSE NOT VALID");
				return getLicenseStatus();
			}
		}
		// With no plugin expiry (0), the stored status is returned unchanged. Otherwise the plugin
		// result is returned without being stored, so even a LICENSE_VALID status is reported as
		// LICENSE_VALID_TESTPERIOD while an unexpired plugin expiry is set.
		if (pluginTesttime != 0) {
			return calcLicensePluginStatus(response);
		} else {
			return getLicenseStatus();
		}
	}

	/**
	 * Uses System.currentTimeMillis rather than the Clock provider. It writes an HTML error page
	 * with status 405 once the expiry has passed, and with 406 for a value of zero or below. For
	 * example, pluginTesttime 1000 with the clock at 1001 seconds gives INVALID.
	 */
	private String calcLicensePluginStatus(HttpServletResponse response) throws CorruptIndexException, IOException, ParseException {
		// Seconds are turned into milliseconds only for the log and page text.
		Date date = new Date(pluginTesttime * 1000L);

		if(pluginTesttime > 0) {
			Long UnixTimeNow = System.currentTimeMillis() / 1000L;
			// Equal seconds still count as within the period; only a strictly later time ends it.
			if(UnixTimeNow > pluginTesttime) {
				LOGGER.error("The test period (plugin) has expired at "  + date.toString());
				LOGGER.error("LICENSE NOT VALID");
				badRequest(response, "The test period (plugin) has expired at "  + date.toString(), "The test period (plugin) has expired at "  + date.toString(),405);

				return "INVALID";
			}
		} else if (pluginTesttime <= 0){
			LOGGER.error("The test period (plugin) is incorrect");
			LOGGER.error("LICENSE NOT VALID");

			badRequest(response, "The test period (plugin) is incorrect!", "The test period (plugin) is incorrect",406);
			return "INVALID";
		}
		return "LICENSE_VALID_TESTPERIOD";		
	}
	
	/**
	 * Calendar.add counts TESTTIME calendar days in the default time zone, so month and leap-day
	 * boundaries are handled by Calendar.
	 */
	private Calendar endOfTestPeriod(IEmailIndex index) throws CorruptIndexException, IOException, ParseException {
		Date indexStart=index.getFirstIndexDate();
		Calendar endOfTestTime=Calendar.getInstance();
		endOfTestTime.setTime(indexStart);
		endOfTestTime.add(Calendar.DATE, TESTTIME);
		return endOfTestTime;
	}
	
	/**
	 * Sets the status code, writes a short HTML page and commits the response with flushBuffer,
	 * after which the caller can no longer change status or headers.
	 */
	static public void badRequest(HttpServletResponse response, String title, String content, Integer errorCode) throws IOException {
		response.setStatus(errorCode);
		response.getWriter().print("<html><head>");
		response.getWriter().print("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\"/>");
		response.getWriter().print("<title>"+title+"</title>");
		response.getWriter().print("<h2>HTTP ERROR: "+errorCode+"</h2>");
		response.getWriter().print("<p>"+content+"</p>");
		response.flushBuffer();
	}
  	
  	   /* GETTER/SETTER */

	/*
  	 * return the status of the license
  	 * @return String
  	 */
	public String getLicenseStatus() {
		return licenseStatus;
	}
	public void setLicenseStatus(String licenseStatus) {
		this.licenseStatus = licenseStatus;
	}

	
	/*
  	 * return the expiration date of the license
  	 * @return String
  	 */
	public String getLicenseExpires() {
		return bennoLicense.getExpires();
	}
	public Long getPluginLicenseExpires() {
		return pluginTesttime;
	}  
	/*
  	 * set the end of the plugin test period (unix time in seconds)
  	 * @param Long
  	 */
	public void setPluginLicenseExpires(Long pluginLicenseStatus) {
		this.pluginTesttime = pluginLicenseStatus;
	}

	/*
  	 * set the expiration date of the license
  	 * @param String
  	 */
	public void setLicenseExpires(String expireDate) {
		// When the license file could not be loaded in the constructor, the expiry is not recorded
		// anywhere.
		if(this.bennoLicense != null) {
			bennoLicense.setExpires(expireDate);
		}
	}

    
}
