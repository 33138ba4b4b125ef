/*
 * Stand-in for the archive core's licence. It verifies nothing and so passes nothing: every check
 * fails, and the REST service runs in its own test period.
 */
package de.brametor.mailarchive.utils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class License implements ILicense {

	private final String file;
	private String expires;

	public License(String file) {
		this.file = file;
	}

	@Override
	public String getType() {
		return new File(file).exists() ? "LICENSE_NOT_VERIFIED" : "LICENSE_NOT_AVAILABLE";
	}

	@Override
	public void checkExpire() throws LicenseException {
		throw new LicenseException("LICENSE_NOT_VERIFIED");
	}

	@Override
	public void checkBuild() throws LicenseException {
		throw new LicenseException("LICENSE_NOT_VERIFIED");
	}

	@Override
	public String getHostInfo() throws UnknownHostException {
		return InetAddress.getLocalHost().getCanonicalHostName();
	}

	@Override
	public void checkValid(String hostInfo) throws LicenseException {
		throw new LicenseException("LICENSE_NOT_VERIFIED");
	}

	@Override
	public String getFile() {
		return file;
	}

	@Override
	public String getExpires() {
		return expires;
	}

	@Override
	public void setExpires(String expires) {
		this.expires = expires;
	}
}
