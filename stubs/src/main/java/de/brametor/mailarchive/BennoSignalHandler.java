/*
 * Stand-in for the archive core's signal handler: the named signal makes the application reread
 * its configuration.
 */
package de.brametor.mailarchive;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class BennoSignalHandler implements SignalHandler {

	private final IBennoApplication application;

	public BennoSignalHandler(String signalName, IBennoApplication application) {
		this.application = application;
		Signal.handle(new Signal(signalName), this);
	}

	@Override
	public void handle(Signal signal) {
		application.reload();
	}
}
