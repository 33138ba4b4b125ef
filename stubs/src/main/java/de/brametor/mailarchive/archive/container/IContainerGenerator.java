/*
 * Stand-in for the archive core's source of the containers of an archive.
 */
package de.brametor.mailarchive.archive.container;

import java.util.List;

public interface IContainerGenerator {
	public IContainer getContainer(String name) throws ContainerNotFoundException;
	public List<IContainer> getContainers();
}
