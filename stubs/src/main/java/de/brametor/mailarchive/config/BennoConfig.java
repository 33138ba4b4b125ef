/*
 * Stand-in for the archive core's configuration: the archives (name and folder) and the REST
 * settings, with their defaults.
 */
package de.brametor.mailarchive.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class BennoConfig implements IBennoConfig {

	final Map<String, String> archives = new LinkedHashMap<String, String>();
	final BennoRestConfig rest = new BennoRestConfig();

	@Override
	public BennoRestConfig getBennoRestConfig() {
		return rest;
	}

	@Override
	public Map<String, String> getArchiveGenerator() {
		return archives;
	}
}
