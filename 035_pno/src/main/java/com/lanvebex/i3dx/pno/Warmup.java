/*
 * Command-line warm-up client that turns dash-prefixed options into a map, builds request headers
 * and form fields from them, then sends one POST through a requester class loaded by name via
 * reflection. The requester is constructed with the verbose flag and the CAS client class name,
 * and its http_post method receives the URL, credentials, headers and fields. The response is
 * logged and printed. The process exits with 0 on success, 1 on any exception, and 0 right away
 * when help is requested.
 */
package com.lanvebex.i3dx.pno;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Warmup to send a post request to server
 */

public class Warmup {
   private static final String CASHANDLERCLASS = "com.lanvebex.i3dx.authentication.casclient.CASClient" ;
   private static final String POSTREQUESTERCLASS = "com.lanvebex.i3dx.rest.monitorclient.PostRequester" ;
   private static final String POSTREQUESTERMETHOD = "http_post" ;
   private static final String format = "yyyy-MM-dd HH:mm:ss.SSS";
   /**
    * SimpleDateFormat keeps mutable state and is shared by all callers, which is why log is
    * synchronized.
    */
   private static final SimpleDateFormat df = new SimpleDateFormat(format);
   private static final Logger _log = LoggerFactory.getLogger(Warmup.class);

   public static synchronized void log (final String message) {
      _log.debug("[{}] Warmup - {}", df.format(Calendar.getInstance().getTime()), message) ;
   }

   public static void main(String[] args) {

      boolean verbose = false ;
      int rc = 0 ;
      // Check arguments
      final Pattern pcmdline = Pattern.compile("^-(.*)$") ;
      Map<String, String> cmdlineargs = new HashMap<String, String>() ;
      for (int i=0; i<args.length; i++) {
         String cmdline = args[i] ;
         Matcher m = pcmdline.matcher(cmdline) ;
         // Arguments without a leading dash are reported and skipped; a lone "-" matches with an
         // empty name and is then treated as an option that takes a value.
         if ( m.find() ) {
            String cmdName = m.group(1) ;
            if ( cmdName.equals("h") || cmdName.equals("help") || cmdName.equals("?") ) {
               log(usage()); System.exit(0) ; return ;
            }
            if ( cmdName.equals("v") || cmdName.equals("verbose") ) {
               log("Enable verbose mode");
               verbose=true ;
               continue ;
            }
            // Every option other than help and verbose takes the next argument as its value, even
            // one starting with a dash. For example, "-url X -v" stores url=X and then enables
            // verbose mode. A later duplicate overwrites the earlier value, and an empty value is
            // not stored.
            i++ ; if ( i < args.length ) {
               String value = args[i] ;
               if ( value != null && ! value.isEmpty() ) {
                  cmdlineargs.put(cmdName, value) ;
                  // The password value is kept out of the log.
                  if ( ! cmdName.equals("pwd") ) {
                     log("Found argument " + cmdName + " with value " + value) ;
                  }
               }
            }
            else {
               log("Missing value for argument " + cmdName) ;
            }
         }
         else {
            log("Argument " + cmdline + " is not a valid command") ;
         }
      }

      // Get options for request
      String url = cmdlineargs.get("url") ;
      String userid = cmdlineargs.get("userid") ;
      // Only pwd has a default; an absent url, userid, ctx, tenant or serverId stays null and is
      // passed on as null.
      String pwd = cmdlineargs.getOrDefault("pwd","") ;
      String ctx = cmdlineargs.get("ctx") ;
      String tenant = cmdlineargs.get("tenant") ;
      String serverId = cmdlineargs.get("serverId") ;
      // Build header
      Header[] hdr = new Header[3] ;
      hdr[0] = new BasicHeader("Accept-Language", "en-US,en") ;
      hdr[1] = new BasicHeader("Accept", "application/json") ;
      // String concatenation turns a missing serverId into the text "SERVERID=null".
      hdr[2] = new BasicHeader("Cookie", "SERVERID=" + serverId) ;
      // Build body post
      ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
      nvps.add(new BasicNameValuePair("userid", userid)) ;
      nvps.add(new BasicNameValuePair("pwd", pwd)) ;
      nvps.add(new BasicNameValuePair("ctx", ctx)) ;
      nvps.add(new BasicNameValuePair("tenant", tenant)) ;
      // Execute the request
      try {
         // Use introspection to call com.lanvebex.i3dx.rest.monitorclient.PostRequester class
         Class<?> classPostRequester= Class.forName(POSTREQUESTERCLASS);

         // Instantiate class com.lanvebex.i3dx.rest.monitorclient.PostRequester
         Constructor<?> ctor_PostRequester = classPostRequester.getDeclaredConstructor(boolean.class, String.class);
         // The requester must declare a constructor taking exactly (boolean, String); verbose is
         // boxed to Boolean for the reflective call.
         Object objPostRequester = ctor_PostRequester.newInstance( verbose, CASHANDLERCLASS);

         // Call method "http_post" in class com.lanvebex.i3dx.rest.monitorclient.PostRequester
         Method PostMethod = classPostRequester.getMethod(POSTREQUESTERMETHOD, String.class, String.class, String.class, hdr.getClass(), ArrayList.class);
         String response = (String) PostMethod.invoke(objPostRequester, url, userid, pwd, hdr, nvps);

         log("response from server: " + response) ;
         System.out.println("response from server: " + response) ;
      } catch (Exception ex) {
         // Errors thrown inside http_post arrive wrapped in InvocationTargetException, whose own
         // message may be null, so the stack trace printed next carries the real cause.
         log("Exception while sending request: " + ex.getMessage()) ;
         System.err.println("Exception while sending request: " + ex.getMessage()) ;
         ex.printStackTrace();
         rc = 1 ;
      }

      _log.info("Warmup DONE with rc=" + rc) ;
      System.out.println("Warmup DONE with rc=" + rc) ;
      // The exit code reports success or failure to the calling script.
      System.exit(rc) ;
   }

   //------------------------------------------------------------------------------------------
   // Command's Arguments ...
   //------------------------------------------------------------------------------------------
   private static String usage () {
      StringBuilder message = new StringBuilder() ;
      message.append("Warmup usage\n") ;
      message.append("Arguments\n") ;
      message.append("  -url        : url to call\n") ;
      message.append("  -userid     : login for CAS Authentication\n") ;
      message.append("  -pwd        : password for CAS Authentication\n") ;
      message.append("  -ctx        : security context\n") ;
      message.append("  -tenant     : tenant\n") ;
      message.append("  -serverId   : serverId for loadbalancer\n") ;
      message.append("  -v          : verbose mode\n") ;
      message.append("  -(h|help|?) : display this help message\n") ;
      return message.toString() ;
   }
}
