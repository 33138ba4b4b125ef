/*
 * Stand-in for the archive core's licence interface.
 */
package de.brametor.mailarchive.utils;

import java.net.UnknownHostException;

/**
 * Licence queries and checks; the checks report failure by throwing LicenseException.
 */
public interface ILicense {
	public String getType();
	public void checkExpire() throws LicenseException;
	public void checkBuild() throws LicenseException;
	public String getHostInfo() throws UnknownHostException;
	public void checkValid(String hostInfo) throws LicenseException;
	public String getFile();
	public String getExpires();
	public void setExpires(String expires);
}
