/*
 * Command-line entry point that pushes users read from a CSV file to the 3DCompass massive
 * synchronization endpoint in batches ("waves") without waiting for each batch to finish. The user
 * list is sliced into consecutive waves, and each wave becomes one form-encoded POST whose data
 * field is the URL-safe Base64 of the users' dumped lines. The first wave runs on the calling
 * thread and every later wave on its own started HTTPRequestAsync, all of which are joined at the
 * end. One SynchroObserver is shared by every wave's callback, so its status and message maps
 * gather results across waves and are printed only after all requests have been joined.
 */
package com.lanvebex.i3dx.appssynchro;

import com.lanvebex.i3dx.appssynchro.observers.SynchroObserver;
import com.lanvebex.i3dx.appssynchro.requester.HTTPRequestAsync;
import com.lanvebex.i3dx.appssynchro.requester.HTTPRequester;
import com.lanvebex.i3dx.appssynchro.requester.HTTPResponseCallback;
import com.lanvebex.i3dx.appssynchro.requester.HTTPResponseHandlerBasic;
import com.lanvebex.i3dx.appssynchro.synchro.HTTPResponseCallbackSynchro;
import com.lanvebex.i3dx.appssynchro.synchro.MassiveSynchroParserCSV;
import com.lanvebex.i3dx.appssynchro.synchro.MassiveSynchroReaderFile;
import com.lanvebex.i3dx.appssynchro.synchro.MassiveSynchroUser;
import com.lanvebex.i3dx.appssynchro.synchro.Util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Flooder {
	/**
	 * Prints the syntax line, the option table and the footer text; called for -h and after a
	 * ParseException.
	 */
	private static void usage(final HelpFormatter formatter, final Options options) {
		formatter.printHelp("AppsMngtMassiveSynchro.jar "+Flooder.class.getCanonicalName(),
				"\n\nOptions:", options, "\n\nFlooder operation is similar to Synchro operation except that is does not wait for a request to end before sending the next one. "
						+ "All requests are send sequentially in concurrent threads thus increasing speed but maximizing server load. "
						+ "The maximum number of concurrent requests can be customized using concurrent option and defaults to 100.", true);
	}

	/**
	 * OptionBuilder is a deprecated commons-cli API, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	public static void main(String[] args) {
		// configure logger
		final Logger logger = LoggerFactory.getLogger(Flooder.class);
		// configure arguments
		final Options options = new Options();
		options.addOption("h", "help", false, "print this message");
		// OptionBuilder keeps its settings in static state until create() builds the option and
		// resets that state, so each group of calls must sit directly before its own create() and
		// groups must not be interleaved.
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
		// create() without a short name gives a long-only option, and without hasArg() it is a
		// plain flag.
		options.addOption(OptionBuilder.create());
		OptionBuilder.withArgName("id");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("platform environment id");
		OptionBuilder.withLongOpt("env");
		options.addOption(OptionBuilder.create("e"));
		OptionBuilder.withArgName("url");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("3DCompass url (e.g.: https://eu1-apps.3dexperience.3ds.com/enovia)");
		OptionBuilder.withLongOpt("url");
		OptionBuilder.isRequired();
		options.addOption(OptionBuilder.create("u"));
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("input file");
		OptionBuilder.withLongOpt("file");
		OptionBuilder.isRequired();
		options.addOption(OptionBuilder.create("f"));
		OptionBuilder.withArgName("tries");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("maximum number of tries in case of error (defaults to 3), minimum value allowed is 1");
		OptionBuilder.withLongOpt("tries");
		options.addOption(OptionBuilder.create("t"));
		OptionBuilder.withArgName("delay");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("delay to wait in milliseconds before retrying in case of error (defaults to 3000), minimum value allowed is 0");
		OptionBuilder.withLongOpt("delay");
		options.addOption(OptionBuilder.create("d"));
		OptionBuilder.withArgName("wave");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("number of users synchronized in each wave (defaults to 10), minimum value allowed is 1");
		OptionBuilder.withLongOpt("wave");
		options.addOption(OptionBuilder.create("w"));
		OptionBuilder.withArgName("concurrent");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("maximum number of concurrent requests (defaults to 100), minimum value allowed is 1");
		OptionBuilder.withLongOpt("concurrent");
		options.addOption(OptionBuilder.create("c"));
		OptionBuilder.withArgName("flooderdelay");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("delay to wait in milliseconds between each flooder request sent (defaults to 0)");
		OptionBuilder.withLongOpt("flooderdelay");
		options.addOption(OptionBuilder.create("z"));
		// parse arguments
		final CommandLineParser parser = new DefaultParser();
		final HelpFormatter formatter = new HelpFormatter();
		try {
			// Missing required options (login, password, url, file) make parse throw
			// ParseException, so -h given alone still ends in the catch below, which prints usage
			// and exits with 1.
			final CommandLine line = parser.parse(options, args);
			if (line.hasOption("h")) {
				usage(formatter, options);
				System.exit(0);
			}
			// parse other options
			// default wave = 10
			int wave = 10;
			if (line.hasOption("wave")) {
				// A non-numeric value makes parseInt throw NumberFormatException, which no catch
				// in this method handles.
				wave = Integer.parseInt(line.getOptionValue("wave"));
			}
			// default concurrent = keep the requester's connection limits
			int concurrent = 0;
			if (line.hasOption("concurrent")) {
				concurrent = Integer.parseInt(line.getOptionValue("concurrent"));
			}
			// default flooder delay = 0
			int flooderDelay = 0;
			if (line.hasOption("flooderdelay")) {
				flooderDelay = Integer.parseInt(line.getOptionValue("flooderdelay"));
			}
			// read input file & parse users
			final String fileName = line.getOptionValue("file");
			// All users are parsed before any request is sent; read failures surface as the
			// IOException handled below.
			final List<MassiveSynchroUser> users = new MassiveSynchroParserCSV(new MassiveSynchroReaderFile(fileName)).parse();
			logger.debug("Found {} user(s) to synchronize", users.size());
			// build HTTP request url
			final String platformId = line.getOptionValue("env");
			final String url = Util.build3DCompassUrl(line.getOptionValue("url"))+"massivesynchro/massive";
			// get credentials
			final String login = line.getOptionValue("login");
			final String password = line.getOptionValue("password");
			// build HTTP requester
			final boolean dumpHeaders = line.hasOption("dump-response-headers");
			final HTTPRequester requester = new HTTPRequester(login, password, dumpHeaders);
			// At 0 or below the manager's own limits stay as they are. For example, 50 gives 50
			// connections per route and 100 in total, and since every request targets the same
			// url, the per-route limit is the one that caps parallel requests.
			if(concurrent>0) {
				requester.getManager().setDefaultMaxPerRoute(concurrent);
				requester.getManager().setMaxTotal(concurrent*2);
				logger.debug("Set maximum concurrent requests to {}", concurrent);
			}
			// split into waves of users
			final int userCount = users.size();
			// With 25 users and a wave of 10 this is ceil(2.5) = 3 waves; with no users it is 0,
			// so no request is sent and nothing is printed.
			final int waveCount = (int) Math.ceil(((double)userCount)/wave);
			logger.debug("There are {} user(s) to synchronize with {} user(s) by wave thus a total of {} wave(s)", userCount, wave, waveCount);
			// build callback
			final SynchroObserver observer = new SynchroObserver();
			final List<HTTPRequestAsync> asyncRequests = new ArrayList<HTTPRequestAsync>();
			// process waves
			for(int waveIndex = 0; waveIndex<waveCount; waveIndex++) {
				final int firstIndex = wave*waveIndex;
				// Clamps the last wave to the end of the list: for wave index 2 of 25 users,
				// min(29, 24) gives users 20 to 24.
				final int lastIndex = Math.min(wave*(waveIndex+1)-1, userCount-1);
				logger.debug("Wave {} for users [{};{}]", waveIndex, firstIndex, lastIndex);
				// build raw string
				final List<String> userIds = new ArrayList<String>();
				final StringBuilder builder = new StringBuilder();
				for(int index = firstIndex; index<=lastIndex; index++) {
					final MassiveSynchroUser user = users.get(index);
					// One newline-terminated line per user, with ids collected in the same order
					// for the callback.
					builder.append(user.dump()).append("\n");
					userIds.add(user.getId());
				}
				final String raw = builder.toString();
				logger.debug("Raw:\n{}", raw);
				// build Base64 string
				final String encoded = Base64.encodeBase64URLSafeString(raw.getBytes());
				logger.debug("Base64: {}", encoded);
				// build HTTP request
				final HttpPost post = new HttpPost(url);
				// add headers
				post.addHeader("Accept", "text/plain");
				// add parameters
				final List<NameValuePair> params = new ArrayList<NameValuePair>(3);
				params.add(new BasicNameValuePair("platform", platformId));
				params.add(new BasicNameValuePair("data", encoded));
				// Sends the configured wave size, not the number of users in this wave, which can
				// be smaller for the last one.
				params.add(new BasicNameValuePair("wave", Integer.toString(wave)));
				if (line.hasOption("tries")) {
					final int triesValue = Integer.parseInt(line.getOptionValue("tries"));
					// Negative values leave the parameter out of the request; these options are
					// re-read for every wave.
					if(triesValue>=0) {
						params.add(new BasicNameValuePair("tries", Integer.toString(triesValue)));
						logger.debug("Set maximum number of tries to {}", triesValue);
					}
				}
				if (line.hasOption("delay")) {
					final int delayValue = Integer.parseInt(line.getOptionValue("delay"));
					if(delayValue>=0) {
						params.add(new BasicNameValuePair("delay", Integer.toString(delayValue)));
						logger.debug("Set retry delay to {}ms", delayValue);
					}
				}
				post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
				// send request
				final HTTPResponseCallback callback = new HTTPResponseCallbackSynchro(userIds);
				callback.addObserver(observer);
				final HTTPResponseHandlerBasic handler = new HTTPResponseHandlerBasic(callback);
				// send first call synchronously, the others asynchronously
				if(waveIndex == 0) {
					requester.request(post, handler);
				}
				else {
					final HTTPRequestAsync async = requester.async(post, handler);
					asyncRequests.add(async);
					async.start();
				}
				// wait before next request
				if(flooderDelay>0) {
					logger.debug("FlooderDelay: Wait {}ms before next request", flooderDelay);
					try {
						Thread.sleep(flooderDelay);
					} catch (final InterruptedException e) {
						logger.warn("Sleep has been interrupted", e);
					}
				}
			}
			logger.debug("Join all async requests");
			// Joins in start order; the first wave is not in this list because it already finished
			// synchronously, and an interrupted join is logged before moving to the next one.
			for(final HTTPRequestAsync async : asyncRequests) {
				try {
					logger.debug("Join {}", async.toString());
					async.join();
					logger.debug("Joined {}", async.toString());
				} catch (final InterruptedException e) {
					logger.warn("InterruptedException", e);
				}
			}
			// Prints one OK or KO line per status entry, followed by its key and the message
			// stored under that key.
			for(final Map.Entry<String, Boolean> entry : observer.getStatus().entrySet()) {
				final String key = entry.getKey();
				final Boolean value = entry.getValue();
				System.out.println((value?"OK":"KO")+" "+key+" "+observer.getMessages().get(key));
			}
		} catch (final ParseException e) {
			// Bad or missing options print the error and usage, then exit with status 1.
			System.err.println("ERROR: "+e.getMessage());
			usage(formatter, options);
			System.exit(1);
		} catch (final IOException e) {
			logger.error("IOException", e);
			System.err.println("EXCEPTION["+e.getClass().getName()+"] "+e.getMessage());
			System.exit(1);
		} catch (final URISyntaxException e) {
			logger.error("ERROR: Bad URL syntax: {}", e.getMessage());
			System.err.println("ERROR: Bad URL syntax: "+e.getMessage());
			System.exit(1);
		}
	}
}
