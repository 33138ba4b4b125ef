/*
 * Stand-in for the archive core's exception for an unknown container name.
 */
package de.brametor.mailarchive.archive.container;

public class ContainerNotFoundException extends Exception {

	public ContainerNotFoundException(String name) {
		super("Container " + name + " not found");
	}
}
