/*
 * Stand-in for the archive core's REST settings, with the defaults the REST service names.
 */
package de.brametor.mailarchive.config;

public class BennoRestConfig {

	String jettyConfig = "/etc/benno/jetty.xml";
	String passwdFile = "/etc/benno/rest.secret";
	String sharedSecret = "notset";
	long indexCacheTTL = 60000;

	public String getJettyConfig() {
		return jettyConfig;
	}

	public String getPasswdFile() {
		return passwdFile;
	}

	public String getSharedSecret() {
		return sharedSecret;
	}

	public long getIndexCacheTTL() {
		return indexCacheTTL;
	}
}
