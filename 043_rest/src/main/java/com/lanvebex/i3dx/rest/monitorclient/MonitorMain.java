/*
 * Parses command-line arguments of the form "-name value" into a map, checks that url, login and
 * outputdir are present, and posts login, password, outputdir and the monitorContext flag as a
 * form to the url through PostRequester. PostRequester follows same-host 302 redirects and hands
 * other-host redirects to the CAS handler class named here. The server's response body is logged,
 * and the process exits with 0 whether or not the request succeeded; it exits with -1 only when
 * required arguments are missing.
 */
package com.lanvebex.i3dx.rest.monitorclient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Main class for monitor client application : send request to server and can monitor context
 *
 */
public class MonitorMain {

	private static final String format = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final SimpleDateFormat df = new SimpleDateFormat(format);
	private static final String CAShandlerClass = "com.lanvebex.i3dx.authentication.casclient.CASClient";
	private static final XLogger _log = XLoggerFactory.getXLogger(MonitorMain.class);

	/**
	 * Log message with date information.
	 */
	public static void log(final String message)
	{
		_log.debug("[{}] MonitorMain - {}", df.format(Calendar.getInstance()
				.getTime()), message);
	}

	/**
	 * Main entry point. Arguments -url, -login, -password and -outputdir are
	 * required, see usage().
	 */
	public static void main(String[] args) 
	{	
		Boolean verboseOption = false;
		// Matches any argument starting with a dash; group 1 is the name without it, so "-url"
		// gives "url".
		Pattern cmdLinePattern = Pattern.compile("^-(.*)$");
		Map<String, String> options = new HashMap<String, String>();
		for (int index = 0; index < args.length; index++)
		{
			String currentArg = args[index];
			Matcher matcher = cmdLinePattern.matcher(currentArg);
			if (matcher.find())
			{
				String currentCmd = matcher.group(1);
				if (currentCmd.equals("h")
						|| currentCmd.equals("help")
						|| currentCmd.equals("?"))
				{
					log(usage());
					System.exit(0);
				}
				else if (currentCmd.equals("v") || currentCmd.equals("verbose"))
				{
					log("Enable verbose mode");
					verboseOption = true;
				}
				else
				{
					// Every other option consumes the following argument as its value, so "-login
					// bob" stores login=bob and skips "bob", even if that value itself starts with
					// a dash. An empty value is not stored, and a repeated option keeps its last
					// value.
					++index;
					if (index < args.length)
					{
						String nextArg = args[index];
						if (nextArg != null && !nextArg.isEmpty()) 
						{
							options.put(currentCmd, nextArg);
							// The password value is kept out of the log.
							if (!currentCmd.equals("password")) log("Found argument " + currentCmd + " with value " + nextArg);
						}
					}
					else
					{
						log("Missing value for argument " + currentCmd);
					}
				}
			}
			else
			{
				log("Argument " + currentArg + " is not a valid command");
			}
		}

		String urlOption = options.get("url");
		String loginOption = options.get("login");
		// Defaults to an empty string, so the null test below never fails for it and a run without
		// -password still proceeds with an empty password.
		String passwordOption = options.getOrDefault("password", "");
		String outputdirOption = options.get("outputdir");		
		String monitorContextOption = options.get("monitorContext");

		if (urlOption == null || urlOption.isEmpty() || loginOption == null || loginOption.isEmpty()
				|| passwordOption == null || outputdirOption == null || outputdirOption.isEmpty() ) 
		{
			log("Arguments -url, -login, -password  and -outputdir are required");
			log(usage());
			System.exit(-1);
		} 
		
		Boolean doMonitorContext = false;
		// Any value other than "true", in any case, leaves the feature off.
		if (monitorContextOption != null && monitorContextOption.equalsIgnoreCase("true"))
		{
			doMonitorContext = true;
			log("monitorContext argument detected: feature is activated");
		}
		
		// Built outside the try, so a CAS handler class that cannot be loaded ends main with the
		// constructor's IllegalArgumentException.
		PostRequester post = new PostRequester(verboseOption, CAShandlerClass);

		Header[] headers =
			{ 		
				new BasicHeader("Accept-Language", "en-US,en"),
				new BasicHeader("Accept", "application/json")
			};
		
		ArrayList<BasicNameValuePair> parametersBody = new ArrayList<>();
		parametersBody.add(new BasicNameValuePair("userid", loginOption));
		parametersBody.add(new BasicNameValuePair("password", passwordOption));
		parametersBody.add(new BasicNameValuePair("outputdir", outputdirOption));
		// Sent as the text "true" or "false".
		parametersBody.add(new BasicNameValuePair("doMonitorContext", doMonitorContext.toString()));
		
		try
		{			
			// execute the POST		
			String response = post.http_post(urlOption,loginOption, passwordOption,headers,parametersBody);
			
			log("Response from server");
			log(response);
		}
		catch (Exception e) 
		{
			log("Exception while sending request");
			_log.catching(e);
		}	
		
		log("DONE");
		// Reached after a caught exception too, so exit code 0 alone does not mean the server
		// answered 200.
		System.exit(0);

	}
	
	private static String usage()
	{
		StringBuilder usageBld = new StringBuilder();
		usageBld.append("MonitorMain usage\n")
		.append("Arguments\n")
		.append("  -url        : url to call\n")
		.append("  -login      : login for CAS Authentication\n")
		.append("  -password   : password for CAS Authentication\n")
		.append("  -outputdir  : output directory\n")
		.append("  -monitorContext : true to do monitorContext (optional)\n")
		.append("  -v          : verbose mode\n")
		.append("  -(h|help|?) : display this help message\n");
		return usageBld.toString();
	}
}
