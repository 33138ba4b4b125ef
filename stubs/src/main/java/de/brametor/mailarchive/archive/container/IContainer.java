/*
 * Stand-in for the archive core's container interface: a box of mails and their Lucene index.
 */
package de.brametor.mailarchive.archive.container;

import de.brametor.mailarchive.archive.IArchive;

import java.io.File;

import org.apache.lucene.util.Version;

public interface IContainer {
	public String getIdentifier();
	public IArchive getArchive();
	public Box getBox();
	public Version getIndexVersion();
	public File getIndexDirectory();
}
