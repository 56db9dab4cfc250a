/*
 * Parses dash-prefixed command-line options into a name-to-value map and checks that url, login,
 * password and outputdir are present. It then posts them as a form to the url through
 * PostRequester and logs the reply body. The flags h, help and ? print usage and exit, and v or
 * verbose turns on request tracing. Any other dash option takes the next argument as its value.
 * The process exits with -1 when a required option is missing and with 0 once the request has been
 * tried.
 */
package com.lanvebex.i3dx.monitorserver;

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

public class MonitorMain
{

  private static final String format = "yyyy-MM-dd HH:mm:ss.SSS";
  private static final SimpleDateFormat df = new SimpleDateFormat(format);

  public static synchronized void log(String s) {
    System.out.println("[" + df.format(Calendar.getInstance().getTime()) + "] " + "MonitorMain" + " - " + s);
  }

  public static synchronized void main(String [] Args)
  {
    // Parse "command line" arguments
    boolean verbose = false;
    // The group captures everything after the first dash, so "-url" yields "url" but "--url"
    // yields "-url", which matches no known option name.
    Pattern pattern = Pattern.compile("^-(.*)$");
    Map<String,String> arguments = new HashMap<String, String>();

    for(int i = 0; i < Args.length; i++) {

      String a = Args[i];

      Matcher matcher = pattern.matcher(a);
      // With the ^ and $ anchors, find() acts as a full match. An argument that does not start
      // with a dash falls to the else branch and is only logged.
      if (matcher.find()) {
        // Found an argument

        String name = matcher.group(1);

        if (name.equals("h") ||
            name.equals("help") ||
            name.equals("?")) {
          // help
          log(usage());
          System.exit(0);
          return;
        }
        else if (name.equals("v") || name.equals("verbose")) {
          // verbose
          log("Enable verbose mode");
          verbose = true;
        }
        else {
          // Really an argument, we must retrieve its value
          i++;
          if (i<Args.length) {
            String value = Args[i];
            // An empty value is dropped silently, so the option still counts as missing in the
            // check below. A repeated option overwrites its earlier value.
            if (value != null && !value.isEmpty()) {
              // OK, store it for later use
              arguments.put(name, value);
              if (! name.equals("password")) {
                // Do not display password
                log("Found argument " + name + " with value " + value);
              }
            }
          }
          else {
            log("Missing value for argument " + name);
          }
        }
      }
      else {
        log("Argument " + a + " is not a valid command");
      }
    }

    // Do we have the minimal required stuff
    String server = arguments.get("url");
    String login = arguments.get("login");
    String password = arguments.get("password");
    String outputdir = arguments.get("outputdir");
    String monitor = arguments.get("monitorContext");
    // check
    if (server == null || server.isEmpty() ||
      login == null || login.isEmpty() ||
      password == null || password.isEmpty() ||
      outputdir == null || outputdir.isEmpty())
    {
      log("Arguments -url, -login, -password  and -outputdir are required");
      log(usage());
      System.exit(-1);
      return;
    }
    // Only the text "true", in any case, enables the feature. toString() later sends "true" or
    // "false" as the doMonitorContext field.
    Boolean monitorContext = false;
    if (monitor != null && monitor.equalsIgnoreCase("true")) {
      monitorContext = true;
      log("monitorContext argument detected: feature is activated");
    }

    // Create request
    PostRequester requester = new PostRequester(verbose);

    Header[] specificHeaders = {
      new BasicHeader("Accept-Language", "en-US,en"),
      new BasicHeader("Accept", "application/json")
    };


    // The login and password go into the form body here and are also passed separately to
    // http_post for the CAS step.
    ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
    params.add(new BasicNameValuePair("userid", login));
    params.add(new BasicNameValuePair("password", password));
    params.add(new BasicNameValuePair("outputdir", outputdir));
    params.add(new BasicNameValuePair("doMonitorContext", monitorContext.toString()));
  
    // Submit the request
    try {
      String body = requester.http_post(server, login, password, specificHeaders, params);
      log("Response from server");
      log(body);
    }
    catch (Exception e) {
      log("Exception while sending request");
      // The exception is caught so the run still logs DONE and exits with status 0 even when the
      // request failed.
      e.printStackTrace(System.out);
    }
    log("DONE");
    System.exit(0);
  }

  private static String usage() {
    StringBuilder sb = new StringBuilder();
    sb.append("MonitorMain usage\n");
    sb.append("Arguments\n");
    sb.append("  -url        : url to call\n");
    sb.append("  -login      : login for CAS Authentication\n");
    sb.append("  -password   : password for CAS Authentication\n");
    sb.append("  -outputdir  : output directory\n");
    sb.append("  -monitorContext : true to do monitorContext (optional)\n");
    sb.append("  -v          : verbose mode\n");
    sb.append("  -(h|help|?) : display this help message\n");
    return sb.toString();
  }
}
