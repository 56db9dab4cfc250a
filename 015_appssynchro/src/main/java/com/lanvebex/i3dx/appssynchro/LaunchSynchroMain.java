/*
 * Command-line entry point: it parses dash-prefixed options into a map, checks the options the
 * chosen operation needs, and hands off to LaunchUserSynchro for addUsers, consumeTicket or
 * status. The exit code reports the outcome. It is 0 for help or a true result, and 1 for a
 * missing or unknown argument, a false result or any exception. Messages always print through the
 * static log with a timestamp, whatever -v says.
 */
package com.lanvebex.i3dx.appssynchro;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LaunchSynchroMain {

    private static final String format = "yyyy-MM-dd HH:mm:ss.SSS";
    private final static SimpleDateFormat df = new SimpleDateFormat(format);
	
	
    /**
     * Synchronized so the shared static SimpleDateFormat, which is not thread-safe, is used by one
     * thread at a time.
     */
    public synchronized static void log(String message) {
        System.out.println("[" + df.format(Calendar.getInstance().getTime()) + "] LaunchSynchroMain - " + message);
    }

	
	public static void main(String[] args) {
		
		boolean verbose = false;
		boolean casv = false;
		
		String argName;
		// Any argument that starts with a dash is an option, and its name is the rest; a bare "-"
		// gives an empty name that then takes a value.
		Pattern p = Pattern.compile("^-(.*)$");
		Matcher m;

		Map<String, String> user_args = new HashMap<String, String>();
		
		for (int i = 0; i < args.length; i++) {
			argName = args[i];
			
			m = p.matcher(argName);
			if (m.find()) {
				argName = m.group(1);
	        	// Help exits at once with status 0, so the arguments after it are never parsed.
	        	if (argName.equals("h") || argName.equals("help") || argName.equals("?")) {
	        		log(usage());
	        		System.exit(0);
	        		return;
	        	}
	        	else if (argName.equals("v") || argName.equals("verbose")) {
	        		verbose = true;
	        	}
	        	else if (argName.equals("casv") || argName.equals("casverbose")) {
	        		casv = true;
	        	}
	        	else {
	        		// all other parameters need a value
	        		i++;
	        		// The increment above takes the next argument as the value whatever it looks
	        		// like. So -login -v stores -v as the login, and -v is not read as a flag. A
	        		// trailing option with no value is only logged.
	        		if (i < args.length) {
	        			// Build a map
	        			String val = args[i];
	        			// Empty values are dropped, and a repeated option keeps its last value
	        			// because put replaces it.
	        			if (val != null && !val.isEmpty())
	        				user_args.put(argName, val);
	        		}
	        		else {
	        			log("Missing value for argument " + argName);
	        		}
	        	}
			}
			else {
				// A stray argument without a dash is logged and skipped; parsing goes on.
				log("Argument " + argName + " is not a valid command");
			}
		}
			
		
		
		// op and serverURL are required for every operation and are checked before the
		// LaunchUserSynchro instance is built.
		String op = user_args.get("op");
		if (op == null || op.isEmpty()) {
			log("Argument -op is required");
			log(usage());
			System.exit(1);
			return;
		}

		
		String serverURL = user_args.get("serverURL");
		if (serverURL == null || serverURL.isEmpty()) {
			log("Argument -serverURL is required");
			log(usage());
			System.exit(1);
			return;
		}

		
		try {
			LaunchUserSynchro synchro = new LaunchUserSynchro(verbose, casv);
			
			// admin says: "I want to synchro users"
			if (op.equals("addUsers")) {
				String filename = user_args.get("file");
				String srvFile = user_args.get("srvFile");
				String login = user_args.get("login");
				String password = user_args.get("pwd");
				
				if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
					log("Error: addUsers requires arguments login and pwd");
					log(usage());
					System.exit(1);
					return;
				}
				
				// At least one of file and srvFile must be set; when both are, both are passed on.
				if ((filename == null || filename.isEmpty()) && (srvFile == null || srvFile.isEmpty())) {
					log("Error: addUsers requires argument file or srvFile");
					log(usage());
					System.exit(1);
					return;
				}
				
				boolean forceSynchro;
				// Only "true" in any letter case or "1" forces synchro; "yes" or any other value
				// counts as false.
				String force = user_args.get("synchro");
				if (force == null)
					forceSynchro = false;
				else
					forceSynchro = (force.equalsIgnoreCase("true") || force.equals("1"));

				// services defaults to 31 = 1+2+4+8+16, every flag listed in the usage text. The
				// other defaults are 3 tries and a delay of 10*1000 = 10000.
				int services = 31;
				int nbTries = 3;
				int tryDelay = 10*1000;//10 seconds
				String serviceINT = user_args.get("services");
				String nbTriesINT = user_args.get("tries");
				String tryDelayINT = user_args.get("delay");
				// A value that is not an integer is logged and the default is kept, so -tries x
				// leaves 3; any integer, including 0 or a negative one, is taken as given.
				if(serviceINT != null && !serviceINT.isEmpty()) {
					try{
						services = Integer.parseInt(serviceINT);
					}catch(NumberFormatException e){
						log("Number format exception while parsing services argument: " + serviceINT );
					}
				}
				if(nbTriesINT != null && !nbTriesINT.isEmpty()) {
					try{
						nbTries = Integer.parseInt(nbTriesINT);
					}catch(NumberFormatException e){
						log("Number format exception while parsing tries argument: " + nbTriesINT );
					}
				}
				if(tryDelayINT != null && !tryDelayINT.isEmpty()) {
					try{
						tryDelay = Integer.parseInt(tryDelayINT);
					}catch(NumberFormatException e){
						log("Number format exception while parsing delay argument: " + tryDelayINT );
					}
				}
				boolean ok = synchro.runUserSynchro(serverURL, filename, login, password,srvFile, forceSynchro, services,nbTries,tryDelay);
				if (ok)
					System.exit(0);
				else
					System.exit(1);
			}
			// admin says: "I want to consume an existing ticket"
			else if (op.equals("consumeTicket")) {
				String token = user_args.get("token");
				String firstAdmin = user_args.get("login");
				// login takes precedence, and user is read only when login is absent or empty.
				if (firstAdmin == null || firstAdmin.isEmpty())
					firstAdmin = user_args.get("user");
				
				// pwd and envid are optional for consumeTicket and are passed as null when absent.
				if (token == null || token.isEmpty() || firstAdmin == null || firstAdmin.isEmpty()) {
					log("Error: consumeTicket requires argument token and login/user");
					log(usage());
					System.exit(1);
					return;
				}

				String env = user_args.get("envid");
				String sso = user_args.get("pwd");
				boolean ok = synchro.runConsumeTicket(serverURL, token, firstAdmin, sso, env);
				if (ok)
					System.exit(0);
				else
					System.exit(1);
			}
			// admin says: "I want to get status of a login synchro"
			else if (op.equals("status")) {
				String env = user_args.get("envid");
				String login = user_args.get("login");
				String password = user_args.get("pwd");
				
				if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
					log("Error: status requires arguments login and pwd");
					log(usage());
					System.exit(1);
					return;
				}

				// Unlike consumeTicket, status also requires envid.
				if (env == null || env.isEmpty()) {
					log("Error: status requires argument envid");
					log(usage());
					System.exit(1);
					return;
				}

				boolean ok = synchro.runStatus(serverURL, env, login, password);
				if (ok)
					System.exit(0);
				else
					System.exit(1);
			}
			else {
				log("Error: unknown operation " + op);
				log(usage());
				System.exit(1);
				return;
			}
			
		}
		catch(Exception e ) {
			// Any exception from building LaunchUserSynchro or from an operation prints its stack
			// trace to standard output and exits with 1.
			e.printStackTrace(System.out);
			System.exit(1);
		}
		
	}
    

	/**
	 * Builds the help text that is logged for -h and after argument errors.
	 */
	private static String usage()
	{

		StringBuilder usage = new StringBuilder();
		usage.append("LaunchSynchroMain usage:\n");
		usage.append("Arguments\n");
		usage.append("---------\n");
		usage.append("  -serverURL  : full server url (ex: http://myserverhost:7080/ematrix)\n");
		usage.append("  -op         : operation: consumeTicket or addUsers or status\n");
		usage.append("  -file       : path of the file to execute\n");
		usage.append("  -token      : token to pass if op=consumeTicket\n");
		usage.append("  -user       : first manager trigram if op=consumeTicket\n");
		usage.append("  -login      : admin user login if op=addUsers\n");
		usage.append("  -pwd        : admin user password if op=addUsers\n");
		usage.append("  -envid      : environment id if op=status\n");
		usage.append("  -synchro    : true to force user synchro\n");
		usage.append("  -services   : flag for selecting services to synchro (enovia = 1, swym = 2, rtc = 4, 6wtag = 8, ifwe = 16) all services is 31 (default)\n");
		usage.append("  -v          : verbose mode\n");
		usage.append("  -casv       : CAS verbose mode\n");
		usage.append("  -(h|help|?) : display this help message\n");
		usage.append("\n");
		usage.append("Status codes\n");
		usage.append("------------\n");
		usage.append("For each user, a status is returned\n");
		usage.append("    0 : synchronization is successfully started\n");
		usage.append("    1 : there is nothing to synchronize for this user\n");
		usage.append("   -1 : MyApps Error\n");
		usage.append("   -2 : Environment does not exist\n");
		usage.append("   -3 : Access denied\n");
		usage.append("   -4 : DSPassport failed to provide user infos\n");
		usage.append("   -5 : A synchronization is pending for this user\n");
		usage.append("   -6 : An exception occured\n");
		usage.append("   -7 : Parameters are not valid\n");
		usage.append("   -8 : Unknown error\n");

		return usage.toString();
	}
    	
}
