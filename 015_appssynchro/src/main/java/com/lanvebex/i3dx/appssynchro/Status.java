/*
 * Command-line entry point that fetches the massive-synchronization status of one platform
 * environment from 3DCompass and prints it. Parsed options supply the credentials, base url and
 * platform id; a single GET is sent synchronously through HTTPRequester, and an
 * HTTPResponseObserver registered on a plain HTTPResponseCallback captures the response code and
 * body. A 200 prints the body to standard output, while any other code, bad arguments, an
 * IOException or a URISyntaxException ends the process with exit status 1.
 */
package com.lanvebex.i3dx.appssynchro;

import com.lanvebex.i3dx.appssynchro.observers.HTTPResponseObserver;
import com.lanvebex.i3dx.appssynchro.requester.HTTPRequester;
import com.lanvebex.i3dx.appssynchro.requester.HTTPResponseCallback;
import com.lanvebex.i3dx.appssynchro.requester.HTTPResponseHandlerBasic;
import com.lanvebex.i3dx.appssynchro.synchro.Util;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Status {
	/**
	 * Prints the syntax line, option table and footer; used for -h and after a ParseException.
	 */
	private static void usage(final HelpFormatter formatter, final Options options) {
		formatter.printHelp("AppsMngtMassiveSynchro.jar "+Status.class.getCanonicalName(),
				"\n\nOptions:", options, "\n\nStatus operation returns a status of a platform environment. " + 
						"One must provide valid 3DPassport credentials using login and password options. " + 
						"3DCompass url must be provided using url option. " + 
						"Platform ID is given using env option and input file using file option. " + 
						"The platform status is printed to standard output.", true);
	}

	public static void main(String[] args) {
		// configure logger
		final Logger logger = LoggerFactory.getLogger(Status.class);
		// configure arguments
		final Options options = new Options();
		options.addOption("h", "help", false, "print this message");
		OptionBuilder.withArgName("login");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("user login");
		OptionBuilder.withLongOpt("login");
		OptionBuilder.isRequired();
		options.addOption(OptionBuilder.create("l"));
		OptionBuilder.withArgName("password");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("user password");
		OptionBuilder.withLongOpt("password");
		OptionBuilder.isRequired();
		options.addOption(OptionBuilder.create("p"));
		OptionBuilder.withArgName("dump-response-headers");
		OptionBuilder.withDescription("whether to dump response headers");
		OptionBuilder.withLongOpt("dump-response-headers");
		options.addOption(OptionBuilder.create());
		OptionBuilder.withArgName("id");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("platform environment id");
		OptionBuilder.withLongOpt("env");
		// The platform id is mandatory here because it is the only query parameter of the status
		// request.
		OptionBuilder.isRequired();
		options.addOption(OptionBuilder.create("e"));
		OptionBuilder.withArgName("url");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("3DCompass url (e.g.: https://eu1-apps.3dexperience.3ds.com/enovia)");
		OptionBuilder.withLongOpt("url");
		OptionBuilder.isRequired();
		options.addOption(OptionBuilder.create("u"));
		// parse arguments
		final CommandLineParser parser = new DefaultParser();
		final HelpFormatter formatter = new HelpFormatter();
		try {
			// Missing required options make parse throw, so -h alone also ends in the
			// usage-and-exit-1 branch.
			final CommandLine line = parser.parse(options, args);
			if (line.hasOption("h")) {
				usage(formatter, options);
				System.exit(0);
			}
			// build HTTP request url
			final String platformId = line.getOptionValue("env");
			// The platform id is appended to the query string as given.
			final String url = Util.build3DCompassUrl(line.getOptionValue("url"))+"massivesynchro/status?platform="+platformId;
			final HttpGet get = new HttpGet(url);
			get.addHeader("Accept", "text/plain");
			// get credentials
			final String login = line.getOptionValue("login");
			final String password = line.getOptionValue("password");
			// build HTTP requester
			final boolean dumpHeaders = line.hasOption("dump-response-headers");
			final HTTPRequester requester = new HTTPRequester(login, password, dumpHeaders);
			// build logs
			logger.info("Status for platform "+platformId);
			logger.info("Manager is "+login);
			logger.info("Url is "+url);
			// send request
			final HTTPResponseObserver observer = new HTTPResponseObserver();
			// A plain callback is enough here because only the code and body are needed, and the
			// observer records both.
			final HTTPResponseCallback callback = new HTTPResponseCallback();
			callback.addObserver(observer);
			// request returns only after the handler has run, so the observer already holds the
			// code and body when they are read below.
			requester.request(get, new HTTPResponseHandlerBasic(callback));
			// test expected code
			final int code = observer.getCode();
			final String body = observer.getBody();
			// Any code other than 200 is treated as failure: the body goes to the log, only the
			// code goes to stderr, and the process exits with 1.
			if(code!=HttpStatus.SC_OK) {
				logger.error("Got a code {}", code);
				logger.error("Response is\n{}", body);
				System.err.println("HTTP CODE "+code);
				System.exit(1);
			}
			else {
				logger.debug("Got a code {}", code);
				logger.debug("Response is\n{}", body);
				// On success the body is the program's only standard output.
				System.out.println(body);
			}
		} catch (final ParseException e) {
			// show usage and quit
			System.err.println("ERROR: "+e.getMessage());
			usage(formatter, options);
			System.exit(1);
		} catch (final IOException e) {
			// show exception and quit
			logger.error("IOException", e);
			System.err.println("EXCEPTION["+e.getClass().getName()+"] "+e.getMessage());
			System.exit(1);
		} catch (final URISyntaxException e) {
			// show bad url syntax and quit
			logger.error("ERROR: Bad URL syntax: {}", e.getMessage());
			System.err.println("ERROR: Bad URL syntax: "+e.getMessage());
			System.exit(1);
		}
	}
}
