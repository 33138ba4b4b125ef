/*
 * Stand-in for the archive core's archive: a folder whose subfolders are its containers.
 */
package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.archive.container.Container;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.archive.container.IContainerGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Archive implements IArchive, IContainerGenerator {

	private final String name;
	private final File directory;

	public Archive(String name, File directory) {
		this.name = name;
		this.directory = directory;
	}

	@Override
	public String getIdentifier() {
		return name;
	}

	@Override
	public IContainerGenerator getContainerGenerator() {
		return this;
	}

	@Override
	public List<IContainer> getContainers() {
		final List<IContainer> containers = new ArrayList<IContainer>();
		final File[] folders = directory.listFiles(File::isDirectory);
		if (folders != null) {
			Arrays.sort(folders);
			for (File folder : folders) {
				containers.add(new Container(this, folder));
			}
		}
		return containers;
	}

	@Override
	public IContainer getContainer(String name) throws ContainerNotFoundException {
		for (IContainer container : getContainers()) {
			if (container.getIdentifier().equals(name)) {
				return container;
			}
		}
		throw new ContainerNotFoundException(name);
	}
}
