/*
 * Stand-in for the archive core's shutdown hook: a thread that shuts the application down.
 */
package de.brametor.mailarchive;

public class BennoShutdownInterceptor extends Thread {

	private final IBennoApplication application;

	public BennoShutdownInterceptor(IBennoApplication application) {
		this.application = application;
	}

	@Override
	public void run() {
		application.shutDown();
	}
}
