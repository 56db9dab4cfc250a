/*
 * A command-line entry point that sends one authenticated POST to a given URL and prints the
 * reply. main parses -key value pairs and the -v and -h flags, and checks that url, login and
 * password are present. It appends the optional platform and serverId query parameters and hands
 * the call to AuthenticatedRequester with JSON Accept headers. An exception from the request is
 * printed rather than rethrown, and the process still exits with status 0.
 */
package com.lanvebex.i3dx.warmup.tagger;

import com.lanvebex.i3dx.warmup.AuthenticatedRequester;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class TaggerWarmup {
    private static final String format="yyyy-MM-dd HH:mm:ss.SSS"; 
    private static final SimpleDateFormat df = new SimpleDateFormat(format);
    /**
     * Prints whether or not verbose is set, unlike the requester's log, which verbose controls.
     */
    public static synchronized void log(String message) {
        System.out.println("[" + df.format(Calendar.getInstance().getTime())  + "] TaggerWarmup - " + message);
    }
    
    public static synchronized void main(String[] args) {
        boolean verbose = false;
        // Any argument starting with a dash is a key. The group holds the name without the dash,
        // so -url gives url.
        Pattern p = Pattern.compile("^-(.*)$");
        Map<String, String> arguments = new HashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            Matcher m = p.matcher(arg);
            if (m.find()) {
                String key = m.group(1);
                if (key.equals("h") || key.equals("help") || key.equals("?")) {
                    // print help
                    log(usage());
                    System.exit(0);
                    return;
                } else if (key.equals("v") || key.equals("verbose")) {
                    log("Enable verbose mode");
                    verbose = true;
                } else {
                    // Any other key takes the next argument as its value, so -url X stores url=X.
                    // An empty value is dropped, and a value may itself start with a dash because
                    // it is never matched against the pattern. A repeated key keeps its last
                    // value.
                    i += 1;
                    if (i < args.length) {
                        String value = args[i];
                        if (value != null && !value.isEmpty()) {
                            arguments.put(key, value);
                            // The password value is never written to the log.
                            log("Found argument " + key + (key.equals("password") ? "" : " with value " + value));
                        }
                    } else {
                        log("Missing value for argument " + key);
                    }
                }
            } else {
                log("Argument " + arg + " is not a valid command");
            }
        }
        
        String url = arguments.get("url");
        String login = arguments.get("login");
        String password = arguments.get("password");
        String platform = arguments.get("platform");
        String serverId = arguments.get("serverId");
        // An empty password passes this check; only a missing one fails it.
        if (url == null || url.isEmpty() || login == null || login.isEmpty() || password == null) {
            // print help
            log("Arguments -url, -login and -password are required");
            log(usage());
            System.exit(-1);
            return;
        }
        
        AuthenticatedRequester requester = new AuthenticatedRequester(verbose);
        
        Header[] headers = new Header[] { 
                new BasicHeader("Accept-Language", "en-US,en"),
                new BasicHeader("Accept", "application/json")};
        
        try {
            // The parameters are joined with &, so the url is expected to carry a query already: a
            // url ending in ?a=1 with -platform P ends in ?a=1&platform=P. Values are appended
            // without encoding.
            if (platform != null && !platform.isEmpty()) {
                url += "&platform=" + platform;
            } else {
                log("platform argument is NULL or EMPTY");
            }
            if (serverId != null && !serverId.isEmpty()) {
                url += "&serverId=" + serverId;
            } else {
                log("serverId argument is NULL or EMPTY");
            }
            // This is a POST with no body. The requester follows redirects and the CAS login, and
            // returns the 200 body.
            String res = requester.http(AuthenticatedRequester.Method.POST, url, login, password, headers);
            log("Response from Tagger");
            log(res);
        } catch(Exception e) {
            log("Exception while sending request");
            e.printStackTrace(System.out);
        }
        
        log("DONE");
        
        // The exit status is 0 even after a caught exception. Only missing required arguments give
        // -1.
        System.exit(0);
    }
    
    /**
     * This help text is printed for -h, -help or -? and when a required argument is missing.
     */
    private static String usage() {
        StringBuilder buf = new StringBuilder();
        buf.append("TaggerWarmup usage").append("\n");
        buf.append("Arguments").append("\n");
        buf.append("  -url        : url to call").append("\n");
        buf.append("  -login      : login for CAS Authentication").append("\n");
        buf.append("  -password   : password for CAS Authentication").append("\n");
        buf.append("  -platform   : platform for launching the warmup").append("\n");
        buf.append("  -serverId   : serverId for loadbalancer").append("\n");
        buf.append("  -v          : verbose mode").append("\n");
        buf.append("  -(h|help|?) : display this help message").append("\n");
        return buf.toString();
    }
}
