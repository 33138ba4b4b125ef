/*
 * Stand-in for the archive core's application interface: what the shutdown hook and the signal
 * handler call.
 */
package de.brametor.mailarchive;

public interface IBennoApplication {
	public void shutDown();
	public void reload();
	public String getIdentifier();
}
