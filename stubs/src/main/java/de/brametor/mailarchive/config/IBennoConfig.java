/*
 * Stand-in for the archive core's configuration interface.
 */
package de.brametor.mailarchive.config;

import java.util.Map;

public interface IBennoConfig {
	public BennoRestConfig getBennoRestConfig();

	/** @return the configured archives: name to folder */
	public Map<String, String> getArchiveGenerator();
}
