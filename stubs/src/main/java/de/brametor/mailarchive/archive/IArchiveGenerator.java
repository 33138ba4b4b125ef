/*
 * Stand-in for the archive core's source of archives.
 */
package de.brametor.mailarchive.archive;

import java.util.List;

public interface IArchiveGenerator {
	public List<IArchive> getArchives();
}
