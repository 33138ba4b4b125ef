/*
 * Stand-in for the archive core's container: a folder of an archive, with the mails under repo/
 * and their Lucene index under index/.
 */
package de.brametor.mailarchive.archive.container;

import de.brametor.mailarchive.archive.IArchive;

import java.io.File;

import org.apache.lucene.util.Version;

public class Container implements IContainer {

	private final IArchive archive;
	private final File folder;

	public Container(IArchive archive, File folder) {
		this.archive = archive;
		this.folder = folder;
	}

	@Override
	public String getIdentifier() {
		return folder.getName();
	}

	@Override
	public IArchive getArchive() {
		return archive;
	}

	@Override
	public Box getBox() {
		return new Box(new File(folder, "repo"));
	}

	@Override
	public Version getIndexVersion() {
		return Version.LUCENE_36;
	}

	@Override
	public File getIndexDirectory() {
		return new File(folder, "index");
	}
}
