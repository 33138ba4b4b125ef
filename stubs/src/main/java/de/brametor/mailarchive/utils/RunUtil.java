/*
 * Stand-in for the archive core's run information: version and build time of the jar that holds
 * the core.
 */
package de.brametor.mailarchive.utils;

import de.brametor.mailarchive.Benno;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.jar.JarFile;

public class RunUtil {

	public static String coreVersion() {
		final String version = Benno.class.getPackage().getImplementationVersion();
		return version == null ? "unknown" : version;
	}

	/** @return the jar manifest's time as yyMMddHHmmss, or zeros outside a jar */
	public static String coreBuildTime() {
		try (JarFile jar = new JarFile(new File(Benno.class.getProtectionDomain().getCodeSource().getLocation().toURI()))) {
			return new SimpleDateFormat("yyMMddHHmmss").format(jar.getEntry("META-INF/MANIFEST.MF").getTime());
		} catch (Exception e) {
			return "000000000000";
		}
	}
}
