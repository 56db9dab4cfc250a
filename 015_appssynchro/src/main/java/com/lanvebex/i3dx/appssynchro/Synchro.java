/*
 * Reads a list of users from a CSV file and sends it to a massive synchronization web service in
 * fixed-size batches ("waves"), then prints one OK/KO line per user. Options are parsed with
 * Apache Commons CLI. The parsed users' dump() lines are joined, Base64-encoded and posted as form
 * fields, with one HTTPRequester reused for every wave. A single SynchroObserver is attached to
 * each wave's callback, so its status and message maps gather results across all waves, and a wave
 * that fails with an IOException has its users recorded as failed in those same maps. The exit
 * code is 0 when no user failed, 2 when at least one did, and 1 for argument, I/O or URL errors.
 */
package com.lanvebex.i3dx.appssynchro;

import com.lanvebex.i3dx.appssynchro.observers.SynchroObserver;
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
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Permits massive synchronization of users from CSV file.
 * 
 */
public class Synchro {

	/**
	 * Prints the help text for the given option set; the final true makes HelpFormatter generate
	 * the usage line from the options themselves.
	 */
	private static void usage(HelpFormatter formatter, Options options) {
		formatter.printHelp(
			"AppsMngtMassiveSynchro.jar " + Synchro.class.getCanonicalName(),
  		"\n\nOptions:",
  		options,
  		"\n\nSynchro operation allows a platform administrator to manage his platform. One must provide valid 3DPassport credentials using login and password options. 3DCompass url must be provided using url option. Platform ID is given using env option and input file using file option. The input file describes the actions to perform on the platform. Each line deals with one user. Lines that begin with # are ignored. Lines must follow the pattern:\n"
  		+ "user;role;agreement;licenses;mail;remove\n"
  		+ "Please refer to documentation for more detailed specifications. "
  		+ "Options tries and delay allow the customization of the maximum number of tries to be done in case of error, and the delay to wait before retrying in milliseconds. "
  		+ "Respective default values are 3 and 3000 (3 seconds). Users are synchronized over services 10 users at a time. This parameter can be customized using wave option. "
  		+ "Once all users have been synchronized to the platform, a status is given for each user that tells whether the synchronization was successful.",
			true);
	}
	
	/**
	 * Parses arguments, reads input file for user to synchronize, requests massive synchronization wave by wave and displays final status for each user.
	 * @param args Arguments
	 */
	public static void main(String[] args) {
		Logger logger = LoggerFactory.getLogger(Synchro.class);
		
		// Options built with required() make parse throw ParseException when they are absent,
		// which leads to the usage text and exit code 1; help is only checked after a successful
		// parse.
		Options options = new Options();
		options.addOption("h", "help", false, "print this message");
		options.addOption(Option.builder("l").argName("login").hasArg().desc("user login").longOpt("login").required().build());
		options.addOption(Option.builder("p").argName("password").hasArg().desc("user password").longOpt("password").required().build());
		// This option has no short name and takes no argument, so it is a long-only flag tested
		// with hasOption.
		options.addOption(Option.builder().argName("dump-response-headers").desc("whether to dump response headers").longOpt("dump-response-headers").build());
		options.addOption(Option.builder("e").argName("id").hasArg().desc("platform environment id").longOpt("env").required().build());
		options.addOption(Option.builder("u").argName("url").hasArg().desc("3DCompass url (e.g.: https://eu1-apps.3dexperience.3ds.com/enovia)").longOpt("url").required().build());
		options.addOption(Option.builder("f").argName("file").hasArg().desc("input file").longOpt("file").required().build());
		options.addOption(Option.builder("t").argName("tries").hasArg().desc("maximum number of tries in case of error (defaults to 3), minimum value allowed is 1").longOpt("tries").build());
		options.addOption(Option.builder("d").argName("delay").hasArg().desc("delay to wait in milliseconds before retrying in case of error (defaults to 3000), minimum value allowed is 0").longOpt("delay").build());
		options.addOption(Option.builder("w").argName("wave").hasArg().desc("number of users synchronized in each wave (defaults to 10), minimum value allowed is 1").longOpt("wave").build());
		options.addOption(Option.builder("c").argName("customMessage").hasArg().desc("Custom message to be sent with batch invite").longOpt("customMessage").build());
		final CommandLineParser parser = new DefaultParser();
		HelpFormatter formatter = new HelpFormatter();
		try {
			CommandLine line = parser.parse(options, args);
			if (line.hasOption("h")) {
				usage(formatter, options);
				// System.exit ends the JVM here, so nothing after the help output runs.
				System.exit(0);
			}
			// Values below 1 fall back to the default, so --wave 0 still gives batches of 10.
			int waveSize = 10;
			if (line.hasOption("wave")) {
				waveSize = Integer.parseInt(line.getOptionValue("wave"));
				if (waveSize < 1) {
					waveSize = 10;
				}
			}
			String inputCsvFileName = line.getOptionValue("file");
			// A read or parse failure surfaces as IOException and reaches the outer catch, which
			// exits with code 1 before any request is sent.
			MassiveSynchroParserCSV parser2 = new MassiveSynchroParserCSV(new MassiveSynchroReaderFile(inputCsvFileName));
			List<MassiveSynchroUser> users = parser2.parse();
			logger.debug("Found {} user(s) to synchronize", users.size());
			String platformId = line.getOptionValue("env");
			String url = Util.build3DCompassUrl(line.getOptionValue("url")) + "massivesynchro/massive";
			String login = line.getOptionValue("login");
			String password = line.getOptionValue("password");
			boolean dumpResponseHeaders = line.hasOption("dump-response-headers");
			// One requester holding the credentials is shared by all waves.
			HTTPRequester requester = new HTTPRequester(login, password, dumpResponseHeaders);
			int numberOfUsers = users.size();
			// For example, 25 users with a wave size of 10 gives ceil(2.5) = 3 waves. With 0 users
			// there are no waves, nothing is printed and the exit code is 0.
			int numberOfWaves = (int) Math.ceil(numberOfUsers / (double) waveSize);
			logger.debug("There are {} user(s) to synchronize with {} user(s) by wave thus a total of {} wave(s)", numberOfUsers, waveSize, numberOfWaves);
			SynchroObserver observer = new SynchroObserver();
			for (int wave = 0; wave < numberOfWaves; ++wave) {
				int idxBeg = waveSize * wave;
				// Bounds are inclusive. For wave 2 of 25 users, idxBeg = 20 and idxEnd = min(29,
				// 24) = 24, so the last wave holds the remaining 5 users.
				int idxEnd = Math.min(waveSize * (wave + 1) - 1, numberOfUsers - 1);
				logger.debug("Wave {} for users [{};{}]", wave, idxBeg, idxEnd);
				List<String> waveUsersId = new ArrayList<>();
				StringBuilder sb = new StringBuilder();
				for (int idx = idxBeg; idx <= idxEnd; ++idx) {
					MassiveSynchroUser user = users.get(idx);
					// Each user becomes one newline-terminated line of the payload, and its id is
					// kept so results can be matched back to it.
					sb.append(user.dump()).append("\n");
					waveUsersId.add(user.getId());
				}
				String sbstr = sb.toString();
				logger.debug("Raw:\n{}", sbstr);
				// The URL-safe variant uses '-' and '_' in place of '+' and '/' and adds no '='
				// padding.
				String base64 = Base64.encodeBase64URLSafeString(sbstr.getBytes());
				logger.debug("Base64: {}", base64);
				HttpPost post = new HttpPost(url);
				post.addHeader("Accept", "text/plain");
				// 3 is only the initial capacity; the optional fields below may add more entries.
				List<NameValuePair> params = new ArrayList<>(3);
				params.add(new BasicNameValuePair("platform", platformId));
				params.add(new BasicNameValuePair("data", base64));
				// Sends the configured wave size, not the number of users in this batch, so for
				// the last wave this field can exceed the actual count.
				params.add(new BasicNameValuePair("wave", Integer.toString(waveSize)));
				if (line.hasOption("customMessage")) {
					String customMessage = line.getOptionValue("customMessage");
					params.add(new BasicNameValuePair("invitationCustomMessage", customMessage));
					logger.debug("Set custom invitation message to {}", customMessage);
				}
				// Tries and delay are forwarded only when given and not negative; otherwise the
				// field is left out of the form.
				if (line.hasOption("tries")) {
					int tries = Integer.parseInt(line.getOptionValue("tries"));
					if (tries >= 0) {
						params.add(new BasicNameValuePair("tries", Integer.toString(tries)));
						logger.debug("Set maximum number of tries to {}", tries);
					}
				}
				if (line.hasOption("delay")) {
					int delay = Integer.parseInt(line.getOptionValue("delay"));
					if (delay >= 0) {
						params.add(new BasicNameValuePair("delay", Integer.toString(delay)));
						logger.debug("Set retry delay to {}ms", delay);
					}
				}
				// The form is sent as an application/x-www-form-urlencoded body encoded in UTF-8.
				post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
				// Each wave gets its own callback that knows that wave's user ids, but all
				// callbacks report to the same observer.
				HTTPResponseCallback callback = new HTTPResponseCallbackSynchro(waveUsersId);
				callback.addObserver(observer);
				HTTPResponseHandlerBasic handler = new HTTPResponseHandlerBasic(callback);
				try {
					requester.request(post, handler);
				}
				catch (IOException ioe) {
					// The exception is caught per wave, so the remaining waves are still sent.
					logger.error("IOException", ioe);
					// Mark every user of the failed wave as not synchronized
					for (String id : waveUsersId) {
						observer.getStatus().put(id, false);
						observer.getMessages().put(id, "EXCEPTION[" + ioe.getClass().getName() + "] " + ioe.getMessage());
					}
				}
			}
			// Any KO entry switches the exit code to 2; an all-OK run keeps 0.
			int exitCode = 0;
			for (Map.Entry<String, Boolean> e : observer.getStatus().entrySet()) {
				String id = e.getKey();
				Boolean status = e.getValue();
				// If no message was stored for an id, string concatenation prints "null" in its
				// place.
				System.out.println((status ? "OK" : "KO") + " " + id + " " + observer.getMessages().get(id));
				if (!status) {
					exitCode = 2;
				}
			}
			System.exit(exitCode);
		}
		catch (ParseException e) {
			// Covers unknown options and missing required ones; the message is printed before the
			// full usage text.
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
