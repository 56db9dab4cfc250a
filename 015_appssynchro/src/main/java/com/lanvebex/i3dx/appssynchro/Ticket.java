/*
 * Consumes a first-manager ticket by sending one authenticated GET to the environment's
 * addfirstmanager service. The token and the optional tries and delay values go into the query
 * string. The response's HTTP status and body are read back from an HTTPResponseObserver attached
 * to a plain HTTPResponseCallback. Success requires both HTTP 200 and a JSON "code" value of 0
 * found by regex; in every other case an error goes to standard error and the process exits with
 * 1.
 */
package com.lanvebex.i3dx.appssynchro;

import com.lanvebex.i3dx.appssynchro.observers.HTTPResponseObserver;
import com.lanvebex.i3dx.appssynchro.requester.HTTPRequester;
import com.lanvebex.i3dx.appssynchro.requester.HTTPResponseCallback;
import com.lanvebex.i3dx.appssynchro.requester.HTTPResponseHandlerBasic;
import com.lanvebex.i3dx.appssynchro.synchro.Util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Permits addition of first manager.
 * 
 */
public class Ticket {

	/**
	 * Same layout as the synchronization tool's help, with ticket-specific explanatory text.
	 */
	private static void usage(HelpFormatter formatter, Options options) {
		formatter.printHelp(
			"AppsMngtMassiveSynchro.jar " + Ticket.class.getCanonicalName(),
  		"\n\nOptions:",
  		options,
  		"\n\nTicket operation allows a user to consume a first manager platform token. One must provide valid 3DPassport credentials using login and password options. 3DCompass url must be provided using url option. The first manager ticket (or token) is given by option ticket. Options tries and delay allow the customization of the maximum number of tries to be done in case of error, and the delay to wait before retrying in milliseconds. Respective default values are 3 and 3000 (3 seconds). Return code is 0 if the ticket consumption is successful and greater than 0 otherwise. In case of error, an error message is printed to standard error.",
			true);
	}
	
	/**
	 * Calls addfirstmanager web service with provided arguments. Exits with code greater than 0 if an error occurred.
	 * @param args Arguments
	 */
	public static void main(String[] args) {
		Logger logger = LoggerFactory.getLogger(Ticket.class);
		
		Options options = new Options();
		options.addOption("h", "help", false, "print this message");
		options.addOption(Option.builder("l").argName("login").hasArg().desc("user login").longOpt("login").required().build());
		options.addOption(Option.builder("p").argName("password").hasArg().desc("user password").longOpt("password").required().build());
		options.addOption(Option.builder().argName("dump-response-headers").desc("whether to dump response headers").longOpt("dump-response-headers").build());
		options.addOption(Option.builder("u").argName("url").hasArg().desc("3DCompass url (e.g.: https://eu1-apps.3dexperience.3ds.com/enovia)").longOpt("url").required().build());
		// Here -t is the ticket and tries uses -r, unlike the synchronization tool, where -t means
		// tries.
		options.addOption(Option.builder("t").argName("ticket").hasArg().desc("first manager token/ticket").longOpt("ticket").required().build());
		options.addOption(Option.builder("r").argName("tries").hasArg().desc("maximum number of tries in case of error (defaults to 3), minimum value allowed is 1").longOpt("tries").build());
		options.addOption(Option.builder("d").argName("delay").hasArg().desc("delay to wait in milliseconds before retrying in case of error (defaults to 3000), minimum value allowed is 0").longOpt("delay").build());
		final CommandLineParser parser = new DefaultParser();
		HelpFormatter formatter = new HelpFormatter();
		try {
			CommandLine line = parser.parse(options, args);
			if (line.hasOption("h")) {
				usage(formatter, options);
				System.exit(0);
			}
			String ticket = line.getOptionValue("ticket");
			// The token is appended as given, and any tries and delay values are then added with
			// '&'. For example, --tries 5 --delay 1000 yields
			// "...addfirstmanager?token=T&tries=5&delay=1000".
			String url = Util.build3DCompassUrl(line.getOptionValue("url")) + "environment/addfirstmanager?token=" + ticket;
			if (line.hasOption("tries")) {
				int tries = Integer.parseInt(line.getOptionValue("tries"));
				if (tries >= 0) {
					url += "&tries=" + tries;
					logger.debug("Set maximum number of tries to {}", tries);
				}
			}
			if (line.hasOption("delay")) {
				int delay = Integer.parseInt(line.getOptionValue("delay"));
				if (delay >= 0) {
					url += "&delay=" + delay;
					logger.debug("Set retry delay to {}ms", delay);
				}
			}
			HttpGet get = new HttpGet(url);
			get.addHeader("Accept", "application/json");
			String login = line.getOptionValue("login");
			String password = line.getOptionValue("password");
			boolean dumpResponseHeaders = line.hasOption("dump-response-headers");
			HTTPRequester requester = new HTTPRequester(login, password, dumpResponseHeaders);
			logger.info("Consume ticket " + ticket);
			logger.info("Manager is " + login);
			// The full URL, including the token, is logged at info level.
			logger.info("Url is " + url);
			HTTPResponseObserver observer = new HTTPResponseObserver();
			HTTPResponseCallback responseCallback = new HTTPResponseCallback();
			responseCallback.addObserver(observer);
			HTTPResponseHandlerBasic handler = new HTTPResponseHandlerBasic(responseCallback);
			// The observer is read right after this call, so the code relies on the response being
			// delivered to it before request returns.
			requester.request(get, handler);

			int code = observer.getCode();
			String response = observer.getBody();
			// Any status other than 200 is a failure, whatever the body contains; only the code
			// goes to standard error.
			if (code != HttpStatus.SC_OK) {
				logger.error("Got a code {}", code);
				logger.error("Response is\n{}", response);
				System.err.println("HTTP CODE " + code);
				System.exit(1);
			}
			else {
				logger.debug("Got a code {}", code);
				logger.debug("Response is\n{}", response);
				
				// Only a single digit after "code": is captured; whitespace around the colon is
				// allowed. A multi-digit code therefore never matches and leaves
				// ticketCode at -1. The dot crosses line breaks, so a body that spans
				// several lines is matched too.
				Pattern rCode = Pattern.compile(".*\"code\"\\s*:\\s*(\\d).*", Pattern.DOTALL);
				Matcher mCode = rCode.matcher(response);
				// This pattern has no DOTALL flag, so it matches only a body without line breaks.
				// It also needs "message":" written with no spaces, and it captures up to the next
				// quote. For example, {"code":1,"message":"Bad token"} gives ticketCode 1 and
				// ticketMessage "Bad token".
				Pattern rMessage = Pattern.compile(".*\"message\":\"([^\"]+)\".*");
				Matcher mMessage = rMessage.matcher(response);

				// -1 marks "no code found"; because it differs from 0, a missing code is handled
				// as an error.
				int ticketCode = -1;
				String ticketMessage = null;
				if (mCode.matches()) {
					try {
						ticketCode = Integer.parseInt(mCode.group(1));
					}
					catch (NumberFormatException nfe) {
						logger.error("Unable to parse code", nfe);
					}
				}
				if (mMessage.matches()) {
					ticketMessage = mMessage.group(1);
				}
				// Only a parsed code of exactly 0 counts as success; both -1 and any other digit
				// fall through to the error branch.
				if (ticketCode == 0) {
					logger.debug("Ticket consumption success");
					System.exit(0);
				}
				else {
					logger.error("Ticket consumption error");
					if (ticketMessage != null) {
						logger.error(ticketMessage);
						System.err.println("ERROR: " + ticketMessage);
					}
					else {
						logger.error("No error message");
						// Without a matched message, standard error gets only a bare "ERROR".
						System.err.println("ERROR");
					}
					System.exit(1);
				}
			}
		}
		catch (ParseException e) {
			// Unknown or missing required options end here, with the parser's message followed by
			// the usage text.
			System.err.println("ERROR: " + e.getMessage());
			usage(formatter, options);
			System.exit(1);
		}
		catch (IOException ioe) {
			logger.error("IOException", ioe);
			System.err.println("EXCEPTION[" + ioe.getClass().getName() + "] " + ioe.getMessage());
			System.exit(1);
		}
		catch (URISyntaxException e) {
			logger.error("ERROR: Bad URL syntax: {}", e.getMessage());
			System.err.println("ERROR: Bad URL syntax: " + e.getMessage());
			System.exit(1);
		}
	}
	
}
