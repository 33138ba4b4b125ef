/*
 * Stand-in for the archive core's archive interface.
 */
package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.archive.container.IContainerGenerator;

public interface IArchive {
	public String getIdentifier();
	public IContainerGenerator getContainerGenerator();
}
