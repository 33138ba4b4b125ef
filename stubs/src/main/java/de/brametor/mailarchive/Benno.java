/*
 * Stand-in for the archive core's Benno class, which no registry serves: holds the configuration
 * and counts the containers of the configured archives.
 */
package de.brametor.mailarchive;

import de.brametor.mailarchive.archive.ConfiguredArchiveGenerator;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.config.ConfigPersister;
import de.brametor.mailarchive.utils.RunUtil;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.springframework.context.ApplicationContext;

public class Benno {

	private BennoConfig config;

	/**
	 * @param readOnly the stand-in never writes to the archives
	 * @param unused a part of the core the REST service passes as null
	 * @param context the service's Spring context; the stand-in needs no beans from it
	 */
	public Benno(BennoConfig config, boolean readOnly, Object unused, ApplicationContext context) {
		this.config = config;
	}

	public BennoConfig getConfig() {
		return config;
	}

	public void configure(BennoConfig config) {
		this.config = config;
	}

	public int getNumberOfContainer() {
		int count = 0;
		for (IArchive archive : new ConfiguredArchiveGenerator(this, config.getArchiveGenerator(), true).getArchives()) {
			count += archive.getContainerGenerator().getContainers().size();
		}
		return count;
	}

	public String getIdentifier() {
		return "bennocore " + RunUtil.coreVersion();
	}

	/** Logs to the console (standard error) at INFO unless log4j is configured already. */
	public static void configureLogging() {
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout(PatternLayout.TTCC_CONVERSION_PATTERN), ConsoleAppender.SYSTEM_ERR));
			Logger.getRootLogger().setLevel(Level.INFO);
		}
	}

	public static ConfigPersister getPersister() {
		return new ConfigPersister();
	}
}
