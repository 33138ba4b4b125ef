/*
 * Starts the mail archive REST daemon. It parses the command line, reads a merged configuration,
 * builds a Benno instance, then runs an embedded Jetty server that guards a set of servlets with
 * HTTP basic auth using a shared secret. Instance fields are filled by getBenno (host, versions,
 * config, licenses, port) and read later by runJetty. The servlets get this object and read host
 * and version info through its getters. Calls must run in order: getBenno, then start, then
 * runJetty, which blocks; reload and shutDown act on the same instance afterwards.
 */
package de.brametor.mailarchive.rest;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.BennoShutdownInterceptor;
import de.brametor.mailarchive.BennoSignalHandler;
import de.brametor.mailarchive.IBennoApplication;
import de.brametor.mailarchive.archive.container.SystemContainer;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.config.IBennoConfig;
import de.brametor.mailarchive.rest.servlets.BennoAdminServlet;
import de.brametor.mailarchive.rest.servlets.BennoAttachmentServlet;
import de.brametor.mailarchive.rest.servlets.BennoEmlTestServlet;
import de.brametor.mailarchive.rest.servlets.BennoLicenseServlet;
import de.brametor.mailarchive.rest.servlets.BennoLogoutServlet;
import de.brametor.mailarchive.rest.servlets.BennoMailServlet;
import de.brametor.mailarchive.rest.servlets.BennoPluginSearchServlet;
import de.brametor.mailarchive.rest.servlets.BennoSearchServlet;
import de.brametor.mailarchive.rest.servlets.BennoStatsServlet;
import de.brametor.mailarchive.utils.CommandLineUtil;
import de.brametor.mailarchive.utils.ILicense;
import de.brametor.mailarchive.utils.License;
import de.brametor.mailarchive.utils.RunUtil;
import de.syrivo.mailarchive.rest.tools.BennoLicense;
import de.syrivo.mailarchive.rest.tools.IBennoLicense;
import de.syrivo.mailarchive.rest.tools.LoggingOutputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.http.security.Constraint;
import org.eclipse.jetty.http.security.Credential;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Retrieve mail per REST.
 */
public class BennoRest implements IBennoApplication {

    private static final Logger LOGGER = Logger.getLogger(BennoRest.class);

    /**
     * Core archive instance created in getBenno or injected by setBenno, and handed to every
     * servlet.
     */
    private transient Benno benno;
    /**
     * Path to jetty configuration
     */
    private String jettyConfig = "/etc/benno/jetty.xml";
    /**
     * Path to benno configfile
     */
    private String bennoConfigFile = "/etc/benno/benno.xml";
    /**
     * Path to benno licensefile
     */
    private String bennoLicenseFile = "/etc/benno/benno.lic";

    /**
     * Host and version strings shown by the host-info option and exposed to servlets through the
     * getters; they stay empty until getBenno runs.
     */
    private String myHostname = "";
    private String myAddress = "";
    private String coreBuildTime = "";
    private String coreVersion = "";
    private String restBuildTime = "";
    private String restVersion = "";
    private Integer numberArchives = 0;
    private ILicense bennoLicense;
    private IBennoLicense bennoLicenseRest;
    private IBennoConfig bennoConfig;
    /**
     * Maps license type names to allowed container counts; only the port constructor fills it, so
     * with the no-arg constructor no limit warning can be printed.
     */
    Map <String,Integer> containerLimit = new HashMap<String, Integer>();
    
    /**
     * Zero means runJetty builds the server from the jetty XML file; any other value gets a plain
     * connector on this port instead.
     */
    private int restPort = 0;
    
    /**
     * Set by getBenno from the command line and read again on every reload.
     */
    private File configFile;

    /**
     * main routine with full server setup.
     */
    public static void main(final String[] args) throws Exception {

        // Logging is configured first so that getBenno's startup messages reach the log; any
        // Throwable is printed and logged rather than rethrown.
        try {
            Benno.configureLogging();

            BennoRest rest = new BennoRest();

            // The server starts only if a config was read and Benno was built; start comes before
            // runJetty because runJetty blocks in join.
            if (rest.getBenno(args, false)) {
                rest.start();
                rest.runJetty();
            }

        } catch (final Throwable ex) {
            System.err.println(ex.toString());
            LOGGER.fatal(ex.toString());
        }
    }
    
    /**
     * Stores the port and fills the per-license container limits used by checkNumberOfContainer.
     */
    public BennoRest(final int restPort) {
    	super();
    	this.containerLimit.put("Small-Business-Edition", 1);
    	this.containerLimit.put("Standard-Business-Edition", 3);
    	this.containerLimit.put("Evaluation", 5);
    	this.containerLimit.put("NFR", 3);
    	this.containerLimit.put("FREE-FOR-PERSONAL-USE", 1);
    	
    	this.restPort = restPort;
    }

    /**
     * Leaves the port at 0 and the limit map empty, which is the path main uses.
     */
    public BennoRest() {
        super();
    }

    /**
     * @param benno the benno to set
     */
    public void setBenno(final Benno benno) {
        this.benno = benno;
        // The config is taken from the injected Benno so that runJetty's password file lookup and
        // getBennoConfig see it.
        bennoConfig = benno.getConfig();

    }

    /**
     * Parses the command line, records host and version info and builds the Benno instance. The
     * help, host-info, print-config and default-config options, and a missing config file, end the
     * JVM from here.
     * Returns true only when a config was read and Benno was created.
     */
    private boolean getBenno(final String[] args, final boolean readOnly) throws Exception {
        boolean success = false;
        BennoConfig config = null;

        final PosixParser parser = new PosixParser();
        final Options options = new Options();
        // OptionBuilder keeps static state; each create call builds the option from the calls
        // before it and resets the builder, so each run of calls must end in create.
        OptionBuilder.withArgName("PORT");
        OptionBuilder.withLongOpt("port");
        OptionBuilder.withDescription("start rest interface on port PORT");
        OptionBuilder.hasArg();
        OptionBuilder.withType(Integer.class);
        options.addOption(OptionBuilder.create("p"));
        OptionBuilder.withArgName("CONFIGFILE");
        OptionBuilder.withLongOpt("config");
        OptionBuilder.withDescription("use configuraton from CONFIGFILE");
        OptionBuilder.hasArg();
        OptionBuilder.withType(String.class);
        options.addOption(OptionBuilder.create("c"));
        OptionBuilder.withLongOpt("help");
        OptionBuilder.withDescription("print this description");
        options.addOption(OptionBuilder.create("h"));
        OptionBuilder.withLongOpt("print-config");
        OptionBuilder.withDescription("print out actual configuration");
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("host-info");
        OptionBuilder.withDescription("print out current host info");
        options.addOption(OptionBuilder.create());
        
        OptionBuilder.withLongOpt("default-config");
        OptionBuilder.withDescription("print out default configuration");
        options.addOption(OptionBuilder.create());

        try {

            // The local host lookup runs before any option is checked, so even help fails with the
            // hostname message if the host cannot be resolved.
            final InetAddress iaddr = InetAddress.getLocalHost();

            final String hostname = iaddr.getCanonicalHostName();
            // Check for fully-qualified hostname
            if (hostname.indexOf(".") == -1) {
                // The error prefix is kept in the stored value so that host-info and the servlets
                // show the problem.
                myHostname = "ERR_FQDN: " + hostname;
            } else {
                myHostname = hostname;
            }
            // Check for loopback address
            final String address = iaddr.getHostAddress();

            if (address.startsWith("127.")) {
                myAddress = "ERR_LOOPBACK: " + address;
            } else {
                myAddress = address;
            }
            // Versions are built before parsing so host-info can print them, each in the form
            // version (build time).
            coreVersion = RunUtil.coreVersion() + " (" + RunUtil.coreBuildTime() + ")";
            restVersion = restVersion() + " (" + restBuildTime() + ")";
            LOGGER.info("Starting bennorest: " + restVersion + " / bennocore: " + coreVersion);

            // The true flag stops parsing at the first unknown argument instead of raising an
            // error.
            final CommandLine cmdl = parser.parse(options, args, true);

            // Help, host-info and default-config are handled before any config file is needed, and
            // each ends the JVM.
            if (cmdl.hasOption("h")) {
                final HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("java -jar bennorest.jar", options);
                Runtime.getRuntime().exit(0);
            } else if (cmdl.hasOption("host-info")) {
                boolean error = false;
                if (myHostname.indexOf(".") == -1) {
                    System.out.println("ERROR: Hostname not fully qualified: " + myHostname);
                    LOGGER.error("No fully-qualified hostname found: " + myHostname);
                    error = true;
                }
                if (myAddress.startsWith("127.")) {
                    System.out.println("ERROR: Loopback address detected for hostname \"" + myHostname + "\": "
                            + myAddress);
                    LOGGER.error("IP address points to loopback device: " + myAddress);
                    error = true;
                }

                if (error) {
                    Runtime.getRuntime().exit(1);
                }
                System.out.println("Host-Info: " + myAddress + "/" + myHostname);
                System.out.println("bennorest: " + restVersion);
                System.out.println("bennocore: " + coreVersion);
                Runtime.getRuntime().exit(0);
            } else if (cmdl.hasOption("default-config")) {
                Benno.getPersister().write(new BennoConfig(), System.out);
                Runtime.getRuntime().exit(0);
            } else {

                // A missing config file ends the JVM with status 99.
                configFile = CommandLineUtil.findConfigFile(cmdl);

                if (configFile == null) {
                    System.err.println("No configfile found, exiting");
                    LOGGER.fatal("No configfile found, exiting");
                    Runtime.getRuntime().exit(99);
                }

                // The merged configuration is written to the debug log before any option can end
                // the run.
                config = readConfiguration();
                final StringWriter writer = new StringWriter();
                Benno.getPersister().write(config, writer);
                LOGGER.debug(writer.toString());

                if (cmdl.hasOption("p")) {
                    // A port given here overrides the zero default, so runJetty skips the jetty
                    // XML file.
                    restPort = (Integer) cmdl.getParsedOptionValue("p");
                }

                // Prints the merged config, not the raw file, and exits with status 0.
                if (cmdl.hasOption("print-config")) {
                    Benno.getPersister().write(config, System.out);
                    Runtime.getRuntime().exit(0);
                }

            }
        } catch (final UnknownHostException exp) {
            // Config stays null, so the method returns false and main starts nothing.
            final String message = "Cannot determine local hostname. Please check hostname configuration.";
            System.err.println(message);
            LOGGER.fatal(message);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Error starting REST daemon. ", exp);
            }
        } catch (final XMLStreamException exp) {
            final String message = "Cannot parse config file: " + exp;
            System.err.println(message);

            LOGGER.fatal(message);
            config = null;
        } catch (final Exception exp) {
            // Any other failure prints the usage text, 80 columns wide, with the exception message
            // as footer, and clears the config.
            final HelpFormatter formatter = new HelpFormatter();
            final StringWriter sWriter = new StringWriter();
            final PrintWriter writer = new PrintWriter(sWriter);

            formatter.printHelp(writer, 80, "benno " + Benno.class.getPackage().getImplementationVersion(),
                    "Commandline usage:", options, 1, 1, "Unexpected exception:" + exp.getMessage(), true);

            writer.flush();
            final String message = sWriter.toString();
            System.err.println(message);

            LOGGER.fatal(message);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Error starting REST daemon. ", exp);
            }
            config = null;
        }

        if (config != null) {

            /* instatiate benno */
            // The Spring context is loaded from the classpath, not from the config directory.
            benno = new Benno(config, true, null, new ClassPathXmlApplicationContext("/spring/applicationContext.xml"));
            // Stored as the interface type so reload and runJetty read the same object the Benno
            // instance got.
            bennoConfig = config;
            if (benno != null) {
                success = true;
                if (config.getBennoRestConfig() != null) {
                    jettyConfig = config.getBennoRestConfig().getJettyConfig();
                }
            }

        }
        // Both license objects are built even when startup failed, from the fixed default license
        // path.
        bennoLicenseRest= new BennoLicense();
        bennoLicense = new License(bennoLicenseFile);

        return success;
    }

    /**
     * SystemContainer merges system settings into the parsed config file; configFile must already
     * be set, as getBenno and reload ensure.
     */
    private BennoConfig readConfiguration() throws Exception {
        final SystemContainer systemContainer = new SystemContainer();
        return systemContainer.mergeSystemConfigToConfig(configFile);

    }

    /**
     * Set by runJetty and used by stop to shut the server down.
     */
    private transient Server jetty = null;

    public void runJetty() {
        // Runs with the Benno and license objects that getBenno prepared.
        runJetty(benno, bennoLicense, bennoLicenseRest);
    }
    
    public void runJetty(
            final Benno benno,
            final ILicense license,
            final IBennoLicense bennoLicenseRest) {

        LOGGER.info("Starting Jetty server from file " + jettyConfig);
        try {
            if (restPort == 0) {
                try (FileInputStream jettyXml = new FileInputStream(new File(jettyConfig))) {
                    final XmlConfiguration configuration = new XmlConfiguration(jettyXml);
                    jetty = (Server) configuration.configure();
                }
            } else {
                jetty = new Server();
                final SelectChannelConnector connector = new SelectChannelConnector();
                connector.setPort(restPort);
                jetty.addConnector(connector);
            }
            // One root context with session support holds every servlet and the security handler.
            final ServletContextHandler bennoContext = new ServletContextHandler(ServletContextHandler.SESSIONS);

            bennoContext.setContextPath("/");
            jetty.setHandler(bennoContext);
            // Runs before stdout and stderr are redirected, so its warning still goes to the
            // console.
            this.checkNumberOfContainer(license);
            String secret = null;
            String passwdFilename = "/etc/benno/rest.secret";
            try {
                // The password file named in the rest config wins; only a missing file falls back
                // to the shared secret in the main config, while other read errors reach the outer
                // catch and exit 255.
                passwdFilename = bennoConfig.getBennoRestConfig().getPasswdFile();
                final File passwdFile = new File(passwdFilename);
                LOGGER.info("Read shared secret from " + passwdFilename);

                // Only the first line of the password file is used, with surrounding whitespace
                // trimmed; an empty file gives an empty secret.
                try (BufferedReader reader = new BufferedReader(new FileReader(passwdFile))) {
                    final String line = reader.readLine();
                    secret = line == null ? "" : line.trim();
                }

            } catch (final FileNotFoundException ex) {
                LOGGER.warn("Password file " + passwdFilename + " not found. Read from main configfile.");
                secret = bennoConfig.getBennoRestConfig().getSharedSecret();
            }
            // The literal notset and any secret under 8 characters both end the JVM with status
            // 254, so a 7-character secret such as abc1234 stops startup.
            if (secret.equals("notset")) {
                LOGGER.fatal(" Shared secret not set. Exit.");
                System.err.println("Shared secret not set. Exit.");
                Runtime.getRuntime().exit(254);
            }
            if (secret.length() < 8) {
                LOGGER.fatal(" Shared secret shorter than 8 chars. Exit.");
                System.err.println("Shared secret shorter than 8 chars. Exit.");
                Runtime.getRuntime().exit(254);
            }

            // One user, benno2, whose password is the shared secret, guards every path in the
            // context.
            bennoContext.setSecurityHandler(basicAuth("benno2", secret, "benno"));

            // Each servlet gets this object so it can read host, version and config data through
            // the getters.
            bennoContext.addServlet(new ServletHolder(new BennoSearchServlet(
                    this,
                    benno,
                    bennoLicenseRest)), "/search/*");
            bennoContext.addServlet(new ServletHolder(new BennoMailServlet(
                    this,
                    benno)), "/mail/*");
            bennoContext.addServlet(new ServletHolder(new BennoAttachmentServlet(
                    this,
                    benno)), "/attachment/*");
            bennoContext.addServlet(new ServletHolder(new BennoLogoutServlet(
                    this,
                    benno)), "/logout/*");
            bennoContext.addServlet(new ServletHolder(new BennoLicenseServlet(
                    this,
                    benno,
                    license,
                    bennoLicenseRest)), "/license/*");
            bennoContext.addServlet(new ServletHolder(new BennoEmlTestServlet(
                    this,
                    benno,
                    license)), "/testeml/*");
            bennoContext.addServlet(new ServletHolder(new BennoAdminServlet(
                    this,
                    benno)), "/admin/*");
            bennoContext.addServlet(new ServletHolder(new BennoStatsServlet(
                    this,
                    benno)), "/stats/*");
            // The plugin search servlet gets its plugin name as a string and is mounted under the
            // path of the same name.
            bennoContext.addServlet(new ServletHolder(new BennoPluginSearchServlet(
                    this,
                    benno,
                    license,
                    "kopano",
                    bennoLicenseRest)), "/kopano/*");

            // From here on, anything written to System.out or System.err goes to the logger at
            // INFO level.
            final PrintStream logStream = new PrintStream(new LoggingOutputStream(LOGGER, Level.INFO));
            System.setOut(logStream);
            System.setErr(logStream);

            jetty.start();
            // join blocks the calling thread until the server stops, so runJetty returns only
            // after stop.
            jetty.join();

        } catch (final Exception ex) {
            // grab any exception
            LOGGER.fatal("Could not open Jetty from file " + jettyConfig, ex);
            // Any setup or start failure, including a bad jetty XML file, ends the JVM with status
            // 255.
            System.exit(255);
        }
    }

    /**
     * Called through shutDown; a failure while stopping is logged and not rethrown.
     */
    void stop() {
        try {
            jetty.stop();
        } catch (final Exception ex) {
            LOGGER.error("Error closing Jetty", ex);
        }
    }
    
    public void start() {
        // Registers a shutdown hook and a HUP signal handler on this instance; both are set up
        // before runJetty blocks.
        Runtime.getRuntime().addShutdownHook(new BennoShutdownInterceptor(this));
        new BennoSignalHandler("HUP", this);        
    }

    public void shutDown() {
		stop();
	}

	/**
	 * Rereads the same config file and reconfigures Benno; if reading fails, the field keeps the
	 * old config and the error is only logged.
	 */
	public void reload() {
        try {
                final BennoConfig newConfig = readConfiguration();
                bennoConfig = newConfig;
                benno.configure(newConfig);
        } catch (final Exception e) {
            LOGGER.error(e);
        }
		
	}

	public String getIdentifier() {
		// Adds the Benno identifier after a space when Benno exists, otherwise returns just
		// Bennorest.
		return "Bennorest" + (benno == null ? "" : " " + benno.getIdentifier());
	}
	/**
	 * @return the bennoConfig
	 */
	public IBennoConfig getBennoConfig() {
		return bennoConfig;
	}
	/**
	 * Checking if you have more indexes that you allow for starting/running Benno.
	 * 
	 * */
	public Integer checkNumberOfContainer(final ILicense license) {
	    	    
	    // Compares the container count with the limit for the license type and only prints a
	    // warning on stderr; it always returns 0 and never stops startup. With NFR, limit 3, a
	    // warning appears only when the count exceeds 4, so 5 or more containers.
	    final String licenseType = license.getType();
	    	    
	    // Stored so getNumberArchives can report the count.
	    numberArchives = benno.getNumberOfContainer();
	    final String message = "You have more container than allowed. Please upgrade your license.";
	    for (Map.Entry<String, Integer> cpContainerLimit : this.containerLimit.entrySet()) {
	    if (cpContainerLimit.getKey().equals(licenseType)) {
	    	if (cpContainerLimit.getValue()+1 < numberArchives) {
	    		System.err.println(message);
	    	}}
 	    
		    
	   }
	    return 0;
	}
	/**
	 * Builds a constraint handler that requires the user role on every path, with one user whose
	 * credential comes from the plain password; the realm argument only names the login service.
	 */
	private static final SecurityHandler basicAuth(final String username, final String password,
            final String realm) {

		HashLoginService loginService = new HashLoginService();
		loginService.putUser(username, Credential.getCredential(password), new String[] {"user"});
		loginService.setName(realm);

		Constraint constraint = new Constraint();
		constraint.setName("BASIC");
		constraint.setRoles(new String[] {"user"});
		constraint.setAuthenticate(true);

		ConstraintMapping cm = new ConstraintMapping();
		cm.setConstraint(constraint);
		cm.setPathSpec("/*");

		ConstraintSecurityHandler csh = new ConstraintSecurityHandler();
		csh.setAuthenticator(new BasicAuthenticator());
		csh.setRealmName("myrealm");
		csh.addConstraintMapping(cm);
		csh.setLoginService(loginService);

		return csh;
	}

	public String getMyHostname() {
		return this.myHostname;
	}

	public String getMyAddress() {
		return this.myAddress;
	}

	public String getCoreVersion() {
		return this.coreVersion;
	}

	public String getRestVersion() {
		return this.restVersion;
	}

	/**
	 * Reports 0 until checkNumberOfContainer has run.
	 */
	public String getNumberArchives() {
		return this.numberArchives.toString();
	}
	
	/**
	 * Reads the timestamp of the manifest entry in the jar that holds this class and formats it as
	 * twelve digits: two-digit year, month, day, hour, minute and second. If the class is not
	 * loaded from a jar, the cast or lookup fails and twelve zeros are returned.
	 */
	public String restBuildTime() {
        String buildTime;
		try {
			final String restClass = "de/brametor/mailarchive/rest/BennoRest.class";
			final JarURLConnection jarConnection = (JarURLConnection)ClassLoader.getSystemResource(restClass).openConnection();
			final long buildTS = jarConnection.getJarFile().getEntry("META-INF/MANIFEST.MF").getTime();
			final SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
			buildTime = formatter.format(buildTS);
		}
		catch (final Exception e) {
			LOGGER.error("Cannot read bennocore build time");
			LOGGER.error(e);
			buildTime = "000000000000";
		}
		return buildTime;
	}
	/**
	 * Returns the Implementation-Version from the manifest of the jar that holds this class, or
	 * 2.0.0 if reading it throws.
	 */
	public String restVersion() {
        String restVersion;
		try {
			final String restClass = "de/brametor/mailarchive/rest/BennoRest.class";
			final JarURLConnection jarConnection = (JarURLConnection)ClassLoader.getSystemResource(restClass).openConnection();
			final Manifest manifest = jarConnection.getManifest();
			restVersion = manifest.getMainAttributes().getValue("Implementation-Version");
		}
		catch (final Exception e) {
			LOGGER.error("Cannot read bennorest version");
			LOGGER.error(e);
			restVersion = "2.0.0";
		}
		return restVersion;
	}

}
