/*
 * Stand-in for the archive core's system container: merges a configuration file over the
 * defaults.
 */
package de.brametor.mailarchive.archive.container;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.config.BennoConfig;

import java.io.File;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public class SystemContainer {

	public BennoConfig mergeSystemConfigToConfig(File configFile) throws IOException, XMLStreamException {
		return Benno.getPersister().read(configFile, new BennoConfig());
	}
}
