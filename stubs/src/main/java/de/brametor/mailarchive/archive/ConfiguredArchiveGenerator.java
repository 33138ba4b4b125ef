/*
 * Stand-in for the archive core's generator of the configured archives: one archive per
 * configured name and folder.
 */
package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.Benno;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfiguredArchiveGenerator implements IArchiveGenerator {

	private final Map<String, String> archives;

	/**
	 * @param readOnly the stand-in never writes to the archives
	 */
	public ConfiguredArchiveGenerator(Benno benno, Map<String, String> archives, boolean readOnly) {
		this.archives = archives;
	}

	@Override
	public List<IArchive> getArchives() {
		final List<IArchive> result = new ArrayList<IArchive>();
		for (Map.Entry<String, String> archive : archives.entrySet()) {
			result.add(new Archive(archive.getKey(), new File(archive.getValue())));
		}
		return result;
	}
}
