/*
 * Command-line tool that creates, updates, deletes or lists custom applications, or lists the
 * users of one, through a single HTTP call to the given service URL. main parses the options, maps
 * the operation text to an Operation, and checks the option set that operation needs. It then
 * builds the matching request: GET for listing, and POST, PUT or DELETE with a form body for
 * changes. Before sending it, a GET to security/csrf must return 200, because its body is turned
 * into the X-DS-CSRFTOKEN header of the main request. Exit status is 1 for option, validation, I/O
 * or URL errors, 2 for a failed token call and 4 for a failed main call.
 */
package com.lanvebex.i3dx.appssynchro;

import com.lanvebex.i3dx.appssynchro.observers.HTTPResponseObserver;
import com.lanvebex.i3dx.appssynchro.requester.HTTPRequester;
import com.lanvebex.i3dx.appssynchro.requester.HTTPResponseCallback;
import com.lanvebex.i3dx.appssynchro.requester.HTTPResponseHandlerBasic;
import com.lanvebex.i3dx.appssynchro.requester.HttpDeleteWithBody;
import com.lanvebex.i3dx.appssynchro.synchro.Util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides basic application features: create, update, delete, fetch list of
 * applications or of users granted to an application.
 */
public class Application {

	/**
	 * The possible operations that can be executed on applications.
	 */
	private enum Operation {
		/**
		 * Each value selects a validation rule set, an HTTP method and a path in main; on the
		 * command line Users is only reachable by the full word "users", while the others also
		 * accept one letter.
		 */
		Get, Users, Create, Update, Delete
	}

	/**
	 * The final true makes HelpFormatter generate the one-line usage summary from the options; the
	 * long text is printed as the footer after the option list.
	 */
	private static void usage(HelpFormatter formatter, Options options) {
		formatter.printHelp("AppsMngtMassiveSynchro.jar " + Application.class.getCanonicalName(), "\n\nOptions:",
				options,
				"\n\nApplication operation provides features to manage additional applications. One must provide valid 3DPassport credentials using login and password options. 3DCompass url must be provided using url option. Using this operation, one can create, update and delete additional applications. It is also possible to fetch the list of additional applications and users granted to a given additional application.",
				true);
	}

	public static void main(String[] args) {
		final Logger log = LoggerFactory.getLogger(Application.class);
		final Options options = new Options();
		options.addOption("h", "help", false, "print this message");
		options.addOption(
				Option.builder("l").argName("login").hasArg().desc("user login").longOpt("login").required().build());
		options.addOption(Option.builder("p").argName("password").hasArg().desc("user password").longOpt("password")
				.required().build());
		// OptionBuilder keeps its settings in static state until create() is called, so each group
		// of with/has/is calls must end with its own create() before the next option starts. This
		// option has no hasArg, so it is a plain flag, and create() with no name makes it
		// long-only.
		OptionBuilder.withArgName("dump-response-headers");
		OptionBuilder.withDescription("whether to dump response headers");
		OptionBuilder.withLongOpt("dump-response-headers");
		options.addOption(OptionBuilder.create());
		OptionBuilder.withArgName("url");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("3DCompass url (e.g.: https://apps.platform.example/enovia)");
		OptionBuilder.withLongOpt("url");
		OptionBuilder.isRequired();
		// Options marked isRequired make parser.parse throw ParseException when absent, which
		// lands in the catch that prints the error and usage and exits 1.
		options.addOption(OptionBuilder.create("u"));
		OptionBuilder.withArgName("operation");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("operation (get g, users, create c, update u or delete d)");
		OptionBuilder.withLongOpt("operation");
		OptionBuilder.isRequired();
		options.addOption(OptionBuilder.create("o"));
		OptionBuilder.withArgName("id");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("application id (for update or delete)");
		OptionBuilder.withLongOpt("id");
		options.addOption(OptionBuilder.create("i"));
		OptionBuilder.withArgName("env");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("platform environment id");
		OptionBuilder.withLongOpt("env");
		options.addOption(OptionBuilder.create("e"));
		OptionBuilder.withArgName("shortname");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("shortname");
		OptionBuilder.withLongOpt("shortname");
		options.addOption(OptionBuilder.create("s"));
		OptionBuilder.withArgName("longname");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("longname");
		OptionBuilder.withLongOpt("longname");
		options.addOption(OptionBuilder.create("n"));
		OptionBuilder.withArgName("type");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("type (Web, Native or Widget)");
		OptionBuilder.withLongOpt("type");
		options.addOption(OptionBuilder.create("t"));
		OptionBuilder.withArgName("quadrant");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("quadrant (North, East, South, West)");
		OptionBuilder.withLongOpt("quadrant");
		options.addOption(OptionBuilder.create("q"));
		OptionBuilder.withArgName("visibility");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("visibility (Public, Private)");
		OptionBuilder.withLongOpt("visibility");
		options.addOption(OptionBuilder.create("v"));
		OptionBuilder.withArgName("icon");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("icon url");
		OptionBuilder.withLongOpt("icon");
		options.addOption(OptionBuilder.create("y"));
		OptionBuilder.withArgName("launchinfos");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("launchinfos (Web app url, Native app ID or Widget config url)");
		OptionBuilder.withLongOpt("launchinfos");
		options.addOption(OptionBuilder.create("x"));
		OptionBuilder.withArgName("config");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("config (only for Widget apps)");
		OptionBuilder.withLongOpt("config");
		// Here -c means config; the one-letter operation aliases such as c for create are values
		// of -o, not options.
		options.addOption(OptionBuilder.create("c"));

		final CommandLineParser parser = new DefaultParser();
		final HelpFormatter formatter = new HelpFormatter();
		CommandLine line = null;
		try {
			line = parser.parse(options, args);
			if (line.hasOption("h")) {
				usage(formatter, options);
				// Help is checked only after parse has succeeded, so -h on its own still fails the
				// required-option check and ends in the ParseException branch with exit 1.
				System.exit(0);
			}

			// Get operation
			final String operationValue = line.getOptionValue("operation");
			Operation operation = Operation.Get;
			// The option is required and takes an argument, so this mainly catches an explicit
			// empty value such as -o "".
			if (operationValue == null || operationValue.isEmpty()) {
				System.err.println("Operation argument value missing");
				usage(formatter, options);
				System.exit(1);
			}
			// The value is lowercased before matching, so "DELETE" and "D" both give Delete; text
			// matching no case leaves operation at its initial Get.
			switch (operationValue.toLowerCase()) {
			case "get":
			case "g":
				operation = Operation.Get;
				break;
			case "users":
				operation = Operation.Users;
				break;
			case "create":
			case "c":
				operation = Operation.Create;
				break;
			case "update":
			case "u":
				operation = Operation.Update;
				break;
			case "delete":
			case "d":
				operation = Operation.Delete;
				break;
			}

			// Get parameters
			final String compassUrl = Util.build3DCompassUrl(line.getOptionValue("url"));
			final String csrfCompassUrl = Util.build3DCompassUrl(line.getOptionValue("url"));
			// Optional values default to "" rather than null, so the checks below can call isEmpty
			// and length directly.
			final String id = line.getOptionValue("id", "");
			final String env = line.getOptionValue("env", "");
			final String shortName = line.getOptionValue("shortname", "");
			final String longName = line.getOptionValue("longname", "");
			final String type = line.getOptionValue("type", "");
			final String quadrant = line.getOptionValue("quadrant", "");
			final String visibility = line.getOptionValue("visibility", "");
			final String icon = line.getOptionValue("icon", "");
			final String launchInfos = line.getOptionValue("launchinfos", "");
			final String config = line.getOptionValue("config", "");

			// Check parameters
			switch (operation) {
			case Get:
				if (env.isEmpty()) {
					System.err.println("platform cannot be empty");
					usage(formatter, options);
					System.exit(1);
				}
				break;
			case Users:
				if (env.isEmpty()) {
					System.err.println("platform cannot be empty");
					usage(formatter, options);
					System.exit(1);
				}
				if (id.isEmpty()) {
					System.err.println("id cannot be empty");
					usage(formatter, options);
					System.exit(1);
				}
				break;
			case Create:
				if (env.isEmpty()) {
					System.err.println("platform cannot be empty");
					usage(formatter, options);
					System.exit(1);
				}
				// Length is counted in chars: "ab" exits, "abc" passes; an omitted shortname is ""
				// and also exits.
				if (shortName.length() < 3) {
					System.err.println("shortname minimum size is 3 characters");
					usage(formatter, options);
					System.exit(1);
				}
				if (icon.isEmpty()) {
					System.err.println("icon cannot be empty");
					usage(formatter, options);
					System.exit(1);
				}
				if (launchInfos.isEmpty()) {
					System.err.println("launchinfos cannot be empty");
					usage(formatter, options);
					System.exit(1);
				}
				// The match ignores case, so "WEB" passes; an omitted type is "", which matches
				// nothing and exits.
				if (!type.equalsIgnoreCase("web") && !type.equalsIgnoreCase("native")
						&& !type.equalsIgnoreCase("widget")) {
					System.err.println("type must be Web, Native or Widget");
					usage(formatter, options);
					System.exit(1);
				}
				// Besides the four directions named in the message, "play" is also accepted.
				if (!quadrant.equalsIgnoreCase("north") && !quadrant.equalsIgnoreCase("east")
						&& !quadrant.equalsIgnoreCase("south") && !quadrant.equalsIgnoreCase("west")
						&& !quadrant.equalsIgnoreCase("play")) {
					System.err.println("quadrant must be North, East, South or West");
					usage(formatter, options);
					System.exit(1);
				}
				if (!visibility.equalsIgnoreCase("public") && !visibility.equalsIgnoreCase("private")) {
					System.err.println("visibility must be Public or Private");
					usage(formatter, options);
					System.exit(1);
				}
				break;
			case Update:
				if (id.isEmpty()) {
					System.err.println("id cannot be empty");
					usage(formatter, options);
					System.exit(1);
				}
				if (env.isEmpty()) {
					System.err.println("platform cannot be empty");
					usage(formatter, options);
					System.exit(1);
				}
				if (shortName.length() < 3) {
					System.err.println("shortname minimum size is 3 characters");
					usage(formatter, options);
					System.exit(1);
				}
				if (icon.isEmpty()) {
					System.err.println("icon cannot be empty");
					usage(formatter, options);
					System.exit(1);
				}
				if (launchInfos.isEmpty()) {
					System.err.println("launchinfos cannot be empty");
					usage(formatter, options);
					System.exit(1);
				}
				if (!quadrant.equalsIgnoreCase("north") && !quadrant.equalsIgnoreCase("east")
						&& !quadrant.equalsIgnoreCase("south") && !quadrant.equalsIgnoreCase("west")
						&& !quadrant.equalsIgnoreCase("play")) {
					System.err.println("quadrant must be North, East, South or West");
					usage(formatter, options);
					System.exit(1);
				}
				if (!visibility.equalsIgnoreCase("public") && !visibility.equalsIgnoreCase("private")) {
					System.err.println("visibility must be Public or Private");
					usage(formatter, options);
					System.exit(1);
				}
				break;
			case Delete:
				if (id.isEmpty()) {
					System.err.println("id cannot be empty");
					usage(formatter, options);
					System.exit(1);
				}
				break;

			}

			// Build HTTP request
			HttpRequestBase request = null;
			// The appended paths start without a slash, so they are joined directly to the built
			// base URL. For Get with env "E1" and id "42", the path ends app/api/custom/E1/42, and
			// without id it ends app/api/custom/E1. Create, Update and Delete all target
			// app/custom and differ only by method.
			switch (operation) {
			case Get:
				String getUrl = compassUrl + "app/api/custom/" + env;
				if (id != null && !id.isEmpty())
					getUrl += "/" + id;
				request = new HttpGet(getUrl);
				break;
			case Users:
				request = new HttpGet(compassUrl + "app/api/custom/users/" + env + "/" + id);
				break;
			case Create:
				request = new HttpPost(compassUrl + "app/custom");
				break;
			case Update:
				request = new HttpPut(compassUrl + "app/custom");
				break;
			case Delete:
				// HttpDeleteWithBody is used because the delete sends the id in a form body, and
				// the stock HttpDelete in HttpClient cannot carry an entity.
				request = new HttpDeleteWithBody(compassUrl + "app/custom");
				break;
			}
			if (request == null) {
				System.err.println("request is null");
				System.exit(1);
			}

			// Set accept header
			request.addHeader("Accept", "application/json");

			// Set params
			final List<NameValuePair> params = new ArrayList<NameValuePair>();

			// update or delete id param
			if (operation.equals(Operation.Update) || operation.equals(Operation.Delete)) {
				if (id == null || id.isEmpty()) {
					System.err.println("id is required for this operation");
					usage(formatter, options);
					System.exit(1);
				}
				params.add(new BasicNameValuePair("id", id));
			}

			// create or update params
			if (operation.equals(Operation.Create) || operation.equals(Operation.Update)) {
				params.add(new BasicNameValuePair("displayname", shortName));
				params.add(new BasicNameValuePair("tooltip", longName));
				params.add(new BasicNameValuePair("icon", icon));
				params.add(new BasicNameValuePair("type", type));
				params.add(new BasicNameValuePair("quadrant", quadrant));
				params.add(new BasicNameValuePair("visibility", visibility));
				params.add(new BasicNameValuePair("platforms", env));
				params.add(new BasicNameValuePair("launchinfos", launchInfos));
				// Set config parameter
				if (line.hasOption("config"))
					params.add(new BasicNameValuePair("config", config));
			}

			// The casts match the concrete classes created in the earlier switch for the same
			// operation. Get and Users get no body, so params, which is empty for them, is not
			// sent; Delete's body holds only the id.
			switch (operation) {
			case Create:
				((HttpPost) request).setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
				break;
			case Update:
				((HttpPut) request).setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
				break;
			case Delete:
				((HttpDeleteWithBody) request).setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
				break;
			}

			// Set requester
			final String login = line.getOptionValue("login");
			final String password = line.getOptionValue("password");
			final boolean dumpHeaders = line.hasOption("dump-response-headers");
			final HTTPRequester requester = new HTTPRequester(login, password, dumpHeaders);

			// Set response handler
			final HTTPResponseObserver observer = new HTTPResponseObserver();
			final HTTPResponseCallback callback = new HTTPResponseCallback();
			callback.addObserver(observer);
			final HTTPResponseHandlerBasic handler = new HTTPResponseHandlerBasic(callback);

			// CSRF Token activation
			HttpRequestBase csrf = new HttpGet(csrfCompassUrl + "security/csrf");
			csrf.addHeader("Accept", "application/json");
			requester.request(csrf, handler);

			final int csrfCode = observer.getCode();
			final String csrfBody = observer.getBody();

			if (csrfCode != 200) {
				log.error("Got a code {}", csrfCode);
				log.error("Response is\n{}", csrfBody);
				System.err.println("HTTP CODE " + csrfCode);
				System.exit(2);
			} else {
				log.debug("Got a code {}", csrfCode);
				log.debug("Response is\n{}", csrfBody);
				System.out.println(csrfBody);
			}
			// end CSRF Token activation


			// Set request csrf
			String csrfToken = csrfBody.replaceAll("}", "");
			csrfToken = csrfToken.replaceAll("\\{", "");
			csrfToken = csrfToken.replaceAll(" ", "");
			csrfToken = csrfToken.replaceAll("\"", "");
			csrfToken = csrfToken.replaceAll("X-DS-CSRFTOKEN:", "");
			// setHeader replaces any earlier header of the same name instead of adding a second
			// one.
			request.setHeader("X-DS-CSRFTOKEN", csrfToken);

			System.out.println(csrfToken);
			// Do request
			requester.request(request, handler);

			// Only 200 counts as success; any other status, including other 2xx codes, logs the
			// body and exits 4. On success the response body is printed to stdout and main returns
			// normally.
			final int code = observer.getCode();
			final String body = observer.getBody();

			if (code != 200) {
				log.error("Got a code {}", code);
				log.error("Response is\n{}", body);
				System.err.println("HTTP CODE " + code);
				System.exit(4);
			} else {
				log.debug("Got a code {}", code);
				log.debug("Response is\n{}", body);
				System.out.println(body);
			}

		} catch (ParseException pe) {
			System.err.println("ERROR: " + pe.getMessage());
			usage(formatter, options);
			System.exit(1);
		} catch (IOException ioe) {
			log.error("IOException", ioe);
			System.err.println("EXCEPTION[" + ioe.getClass().getName() + "] " + ioe.getMessage());
			System.exit(1);
		} catch (URISyntaxException use) {
			log.error("ERROR: Bad URL syntax: {}", use.getMessage());
			System.err.println("ERROR: Bad URL syntax: " + use.getMessage());
			System.exit(1);
		}

	}

}
