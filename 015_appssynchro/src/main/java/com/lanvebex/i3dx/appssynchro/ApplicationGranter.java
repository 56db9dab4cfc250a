/*
 * Grants users to, or removes them from, one custom application through a single form POST. main
 * reads the input file, splits each line on commas, and gathers the names in a set, so duplicates
 * across lines are sent once and order is not kept. The names are joined into one comma-separated
 * "users" field and posted to app/api/custom/{action}/{env}/{id}. No CSRF token is requested
 * before the POST. Exit status is 0 on a 200 reply and 1 on any other reply, option error or I/O
 * error.
 */
package com.lanvebex.i3dx.appssynchro;

import com.lanvebex.i3dx.appssynchro.observers.HTTPResponseObserver;
import com.lanvebex.i3dx.appssynchro.requester.HTTPRequester;
import com.lanvebex.i3dx.appssynchro.requester.HTTPResponseCallback;
import com.lanvebex.i3dx.appssynchro.requester.HTTPResponseHandlerBasic;
import com.lanvebex.i3dx.appssynchro.synchro.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationGranter {
	/**
	 * Same layout as in the other tool: the options are listed after the header and the
	 * description is printed as the footer.
	 */
	private static void usage(HelpFormatter formatter, Options options) {
		formatter.printHelp("AppsMngtMassiveSynchro.jar " + ApplicationGranter.class.getCanonicalName(),
				"\n\nOptions:", options,
				"\n\nApplicationGranter operation provides features to grant users to and remove users from a given additional application. One must provide valid 3DPassport credentials using login and password options. 3DCompass url must be provided using url option. The provided file may contain one or several lines, each line is a coma-separated value of users to grane/remove. Users are granted/removed according to the value of argument action.", true);
	}

	public static void main(String[] args) {
		final Logger log = LoggerFactory.getLogger(Synchro.class);

		final Options options = new Options();
		options.addOption("h", "help", false, "print this message");
		// OptionBuilder holds static state, so each option's calls must end with create() before
		// the next begins. Every option except help and the header-dump flag is required, so a
		// missing one causes ParseException and exit 1.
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
		OptionBuilder.withArgName("env");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("platform environment id");
		OptionBuilder.withLongOpt("env");
		OptionBuilder.isRequired();
		options.addOption(OptionBuilder.create("e"));
		OptionBuilder.withArgName("url");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("3DCompass url (e.g.: https://apps.platform.example/enovia)");
		OptionBuilder.withLongOpt("url");
		OptionBuilder.isRequired();
		options.addOption(OptionBuilder.create("u"));
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("input file");
		OptionBuilder.withLongOpt("file");
		OptionBuilder.isRequired();
		options.addOption(OptionBuilder.create("f"));
		OptionBuilder.withArgName("id");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("application id");
		OptionBuilder.withLongOpt("id");
		OptionBuilder.isRequired();
		options.addOption(OptionBuilder.create("i"));
		OptionBuilder.withArgName("action");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("action (grant g, remove r)");
		OptionBuilder.withLongOpt("action");
		OptionBuilder.isRequired();
		options.addOption(OptionBuilder.create("a"));

		final CommandLineParser parser = new DefaultParser();
		final HelpFormatter formatter = new HelpFormatter();
		CommandLine line = null;
		try {
			line = parser.parse(options, args);
			if (line.hasOption("h")) {
				usage(formatter, options);
				System.exit(0);
			}

			final String filePath = line.getOptionValue("file");
			final Set<String> users = new HashSet<String>();

			// FileReader uses the platform default charset. A missing file throws
			// FileNotFoundException, an IOException, which exits 1. StringTokenizer skips empty
			// tokens, so "a,,b" yields a and b, but spaces are kept, so " a" and "a" are different
			// names.
			try (BufferedReader reader = new BufferedReader(new FileReader(new File(filePath)))) {
				String readerLine = null;
				while ((readerLine = reader.readLine()) != null) {
					final StringTokenizer strTonkens = new StringTokenizer(readerLine, ",");
					while (strTonkens.hasMoreTokens()) {
						String user = strTonkens.nextToken();
						if (user != null && !user.isEmpty()) {
							users.add(user);
						}
					}
				}
			}

			final String env = line.getOptionValue("env");
			final String id = line.getOptionValue("id");
			final String action = line.getOptionValue("action");
			String url = Util.build3DCompassUrl(line.getOptionValue("url"));
			// Action, env and id are put into the path exactly as given. For action "grant", env
			// "E1" and id "42", the path ends app/api/custom/grant/E1/42.
			url += "app/api/custom/" + action + "/" + env + "/" + id;
			final String login = line.getOptionValue("login");
			final String password = line.getOptionValue("password");
			final boolean dumpHeaders = line.hasOption("dump-response-headers");

			final HTTPRequester requester = new HTTPRequester(login, password, dumpHeaders);

			final HttpPost post = new HttpPost(url);
			post.addHeader("Accept", "application/json");

			// Each name is appended with a trailing comma, and the last comma is then cut off. For
			// {a, b} the builder holds "a,b,", lastIndexOf gives 3 and setLength(3) leaves "a,b".
			// An empty file leaves the builder empty, so an empty users field is sent.
			final StringBuilder usersBuilder = new StringBuilder();
			for (String user : users) {
				usersBuilder.append(user).append(",");
			}
			if (usersBuilder.lastIndexOf(",") > 0)
				usersBuilder.setLength(usersBuilder.lastIndexOf(","));

			final List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("users", usersBuilder.toString()));

			// The single users field is sent as a UTF-8 form-encoded body.
			post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

			final HTTPResponseObserver observer = new HTTPResponseObserver();
			final HTTPResponseCallback callback = new HTTPResponseCallback();
			callback.addObserver(observer);
			final HTTPResponseHandlerBasic handler = new HTTPResponseHandlerBasic(callback);
			requester.request(post, handler);

			final int code = observer.getCode();
			final String body = observer.getBody();

			// Unlike the other tool, a non-200 reply exits with 1, the same status as option and
			// I/O errors.
			if (code != 200) {
				log.error("Got a code {}", code);
				log.error("Response is\n{}", body);
				System.err.println("HTTP CODE " + code);
				System.exit(1);
			} else {
				log.debug("Got a code {}", code);
				log.debug("Response is\n{}", body);
				System.out.println(body);
			}

			System.exit(0);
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
