/*
 * Stand-in for the archive core's command line helper: finds the configuration file.
 */
package de.brametor.mailarchive.utils;

import java.io.File;

import org.apache.commons.cli.CommandLine;

public class CommandLineUtil {

	/** @return the -c file where it exists, else /etc/benno/benno.xml where it exists, else null */
	public static File findConfigFile(CommandLine cmdl) {
		if (cmdl.hasOption("c") && new File(cmdl.getOptionValue("c")).exists()) {
			return new File(cmdl.getOptionValue("c"));
		}
		final File defaultFile = new File("/etc/benno/benno.xml");
		return defaultFile.exists() ? defaultFile : null;
	}
}
