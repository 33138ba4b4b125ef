/*
 * Runs BennoRest.main in a child JVM on the test's own class path, so calls that end the JVM end
 * only the child. Each test checks the exit code and the merged stdout and stderr captured in a
 * temporary file. The tests cover help and config printing, configs that are missing, malformed or
 * carry a weak shared secret, and a live server that rereads its config on a hangup signal and
 * stops Jetty when the process is destroyed.
 */
package de.brametor.mailarchive.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brametor.mailarchive.index.MailImport;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command line jobs, which end the JVM: each runs BennoRest.main in a child process. */
public class BennoRestCommandLineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int exitCode;
	private String output;
	private File outputFile;

	private Process start(String... args) throws Exception {
		// The first four slots hold the java binary, -cp, the class path and the main class; the
		// test's arguments are copied in from index 4.
		final String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = BennoRest.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		outputFile = tmp.newFile();
		// Each start gets a fresh output file, so the output read afterwards belongs only to this
		// process.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(outputFile).start();
	}

	private void run(String... args) throws Exception {
		final Process process = start(args);
		// A child still running after 60 seconds is killed, so the following waitFor does not
		// hang, and a stuck child fails the assertions instead.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		exitCode = process.waitFor();
		output = Files.readString(outputFile.toPath());
	}

	private int searchStatus(int port, String container) throws Exception {
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port
				+ "/search/?query=lunch&filterQuery=*:*&archive=" + container).openConnection();
		connection.setRequestProperty("Authorization", BennoRestTest.AUTH);
		return connection.getResponseCode();
	}

	private File config(String content) throws Exception {
		final File config = tmp.newFile();
		Files.writeString(config.toPath(), content);
		return config;
	}

	private File config(String secret, boolean wellFormed) throws Exception {
		// With wellFormed false the closing </benno> tag is left off, so the XML cannot be parsed;
		// passwdFile names a file that is never created.
		return config("<benno><archive name=\"A\" path=\"" + tmp.newFolder() + "\"/><rest passwdFile=\"" + tmp.getRoot()
				+ "/missing.secret\" sharedSecret=\"" + secret + "\"/>" + (wellFormed ? "</benno>" : ""));
	}

	@Test
	public void helpAndConfigurationsPrintAndExit() throws Exception {
		run("--help");
		assertEquals(0, exitCode);
		assertTrue(output.contains("--default-config"));
		run("-c", config("long-enough-secret", true).getPath(), "--print-config");
		assertEquals(0, exitCode);
		assertTrue(output.contains("<archive name=\"A\"") && output.contains("sharedSecret=\"long-enough-secret\""));
		run("--default-config");
		assertEquals(0, exitCode);
		assertTrue(output.contains("<rest jettyConfig=\"/etc/benno/jetty.xml\" passwdFile=\"/etc/benno/rest.secret\" sharedSecret=\"notset\""));
	}

	@Test
	public void missingOrMalformedConfigDoesNotStart() throws Exception {
		run("-c", tmp.getRoot() + "/missing.xml");
		assertEquals(99, exitCode);
		assertTrue(output.contains("No configfile found"));
		// No exit code is asserted for this run; it must report the parse failure and never reach
		// the Jetty start.
		run("-c", config("long-enough-secret", false).getPath(), "-p", "1");
		assertTrue(output.contains("Cannot parse config file"));
		assertTrue(!output.contains("Starting Jetty"));
	}

	@Test
	public void unsetOrShortSecretExits254() throws Exception {
		run("-c", config("notset", true).getPath(), "-p", "1");
		assertEquals(254, exitCode);
		assertTrue(output.contains("Shared secret not set. Exit."));
		run("-c", config("short", true).getPath(), "-p", "1");
		assertEquals(254, exitCode);
		assertTrue(output.contains("Shared secret shorter than 8 chars. Exit."));
	}

	@Test
	public void hangupRereadsConfigAndTermStopsJetty() throws Exception {
		final File second = tmp.newFolder();
		final File mail = tmp.newFile();
		Files.writeString(mail.toPath(), BennoRestTest.PLAIN);
		MailImport.main(new String[] {new File(second, "later").getPath(), mail.getPath()});
		final File config = config("test-secret-123", true);
		final int port;
		// Binding port 0 lets the OS pick a free port, which is released again so the child can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final Process process = start("-c", config.getPath(), "-p", Integer.toString(port));
		int status = 0;
		// Polls up to 100 times, 100 ms apart, until the server answers at all; a failed
		// connection leaves status at 0.
		for (int i = 0; i < 100 && status == 0; i++) {
			try {
				status = searchStatus(port, "later");
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		// Before the hangup only archive A is configured, so the container in the second folder is
		// unknown and the search answers 404.
		assertEquals(404, status);
		Files.writeString(config.toPath(), Files.readString(config.toPath())
				.replace("<rest", "<archive name=\"B\" path=\"" + second + "\"/><rest"));
		// kill -HUP makes the child reread the config, which now also names archive B; the loop
		// then polls for up to about five seconds until the search answers 200.
		new ProcessBuilder("kill", "-HUP", Long.toString(process.pid())).start().waitFor();
		for (int i = 0; i < 50 && status != 200; i++) {
			Thread.sleep(100);
			status = searchStatus(port, "later");
		}
		assertEquals(200, status);
		process.destroy();
		process.waitFor(60, TimeUnit.SECONDS);
		// Destroying the child must let Jetty log that its servlet context stopped.
		assertTrue(Files.readString(outputFile.toPath()).contains("stopped o.e.j.s.ServletContextHandler"));
	}
}
