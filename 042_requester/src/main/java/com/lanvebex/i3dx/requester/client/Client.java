/*
 * Command-line tool that turns Apache Commons CLI options into one configured HTTP request and
 * sends it one or more times through HTTPRequester. main defines the options, parses them, and
 * builds the requester from the credentials, cookie file, timeouts and proxy. It then creates the
 * request for the chosen method, optionally fetches a CSRF token, attaches a JSON or form body,
 * and adds headers in that order, so later header options replace earlier ones. Each response goes
 * to an HTTPResponseHandlerReader whose callback feeds a DumpObserver set up by the --dump* flags.
 * Requests are sent one after another with a minimum spacing, or in flood mode are started
 * asynchronously and joined before the process exits.
 */
package com.lanvebex.i3dx.requester.client;

import com.lanvebex.i3dx.requester.core.HTTPRequestAsync;
import com.lanvebex.i3dx.requester.core.HTTPRequester;
import com.lanvebex.i3dx.requester.core.HTTPResponseCallback;
import com.lanvebex.i3dx.requester.core.HTTPResponseHandlerReader;
import com.lanvebex.i3dx.requester.core.HTTPResponseWithBody;
import com.lanvebex.i3dx.requester.core.HttpDeleteWithBody;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonParsingException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This client can be used to send HTTP Request and test the
 * {@link HTTPRequester} in command line.
 */
public class Client {

  /**
   * Initializes the logger for this class.
   */
  private final static Logger logger = LoggerFactory.getLogger(Client.class);

  /**
   * This methods prints the usage and details for the client.
   *
   * @param formatter The formatter to be used to pretty print help.
   * @param options The list of options to be printed.
   */
  private static void usage(final HelpFormatter formatter, final Options options) {
    // Build header
    final StringBuilder headerBuilder = new StringBuilder();
    // The header and footer are built on each call and handed to HelpFormatter, which prints the
    // header, then the option table, then the footer.
    headerBuilder.append("\ni3DXRequester Client\n-\n");
    headerBuilder.append("This tool uses the i3DXRequester library to make HTTP requests.\n");
    headerBuilder.append("It can be used to make HTTP requests for all methods (GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS, TRACE).\n");
    headerBuilder.append("It supports 3DPassport authentication.\n");
    headerBuilder.append("Headers and body are customizable, both json and form body media types are supported.\n");
    headerBuilder.append("Please find more detailed documentation below options.\n-\n");
    headerBuilder.append("Options:\n\n");
    // Build footer
    final StringBuilder footerBuilder = new StringBuilder();
    // The footer states defaults that main applies: GET when -m is absent, json when --body-type
    // is absent, one request when -n is absent, and no delay when -d is absent.
    footerBuilder.append("\ni3DXRequester Client documentation\n-\n");
    footerBuilder.append("The only required argument is the target URL (-u).\n");
    footerBuilder.append("You can customize the HTTP method (-m, defaults to GET, case-insensitive).\n");
    footerBuilder.append("For POST, PUT, PATCH and DELETE methods, you can also customize the HTTP request body using the --body* options.\n");
    footerBuilder.append("HTTP body (either inline or from file) are considered to be json by default. ");
    footerBuilder.append("In order to use standard form set --body-type to form.\n");
    footerBuilder.append("HTTP headers can be customized using the --headers* and --header-* options.\n");
    footerBuilder.append("When using a body, the Content-Type header is set automatically for json body-type to application/json; charset=UTF-8 and for form body-type to application/x-www-form-urlencoded; charset=UTF-8. One can overwrite this value if needed.\n");
    footerBuilder.append("When the target URL requires a 3DPassport authentication, it is performed using the given credentials (-l, -p and -c). Authentication will fail if credentials are missing. Credentials given through -c take precedence over -l and -p.\n");
    footerBuilder.append("The default behavior outputs nothing on standard output. One can choose what to print using the --dump* options.\n");
    footerBuilder.append("Sends the request once by default. The request can be sent several times using -n.\n");
    footerBuilder.append("When sending several times the request, a delay (-d) is milliseconds can be set. This is the delay between two HTTP requests.\n");
    footerBuilder.append("(e.g.: with delay 1000, send request n, response is received after 400ms, sleep 600ms, then send request n+1)\n");
    footerBuilder.append("(e.g.: with delay 1000, send request n, response is received after 1200ms, then send request n+1 straight away)\n");
    footerBuilder.append("The --flood flag can be used to send the request n+1 after the waiting delay, even if the request n is not done.\n");

    // Print header, options and footer
    formatter.printHelp("i3DXRequester.jar " + Client.class.getCanonicalName(), headerBuilder.toString(),
        options, footerBuilder.toString(), true);
  }

  /**
   * This method can be used to launch HTTP requests.
   *
   * @see #usage(HelpFormatter, Options)
   * @param args arguments for the request
   */
  public static void main(final String[] args) {
    // Command line options
    final Options options = new Options();

    // Options | PRINT HELP
    options.addOption("h", "help", false, "print this message");

    // Options | AUTHENTICATION
    options.addOption(Option.builder("l").argName("login")
        .hasArg().desc("3DPassport login")
        .longOpt("login")
        .build());
    // -l and -p give the starting login and password. A login or password key in the -c file
    // replaces the matching one after parsing, and a key missing from the file leaves the
    // command-line value in place.
    options.addOption(Option.builder("p").argName("password")
        .hasArg().desc("3DPassport password")
        .longOpt("password")
        .build());
    options.addOption(Option.builder("c").argName("file path")
        .hasArg().desc("3DPassport credentials .properties file (keys are login and password)")
        .longOpt("credentials")
        .build());

    // --cookies has no short form. Its path is passed to the HTTPRequester constructor, and null
    // is passed when the option is absent.
    options.addOption(Option.builder().argName("file path")
        .hasArg().desc("File path to store cookies (for session persistence)")
        .longOpt("cookies")
        .build());
    // Options | REQUEST
    options.addOption(Option.builder("m").argName("method")
        .hasArg().desc("HTTP method (GET [default], POST, PUT, PATCH, DELETE, HEAD, OPTIONS, TRACE)")
        .longOpt("method")
        .build());
    // Because of required(), the parser throws ParseException when -u is missing. The handler at
    // the end of main catches it, prints usage and exits with 1.
    options.addOption(Option.builder("u").argName("url")
        .hasArg().desc("Target URL")
        .longOpt("url").required()
        .build());

    // When this option is non-empty, a GET to this URL is sent before the main request, and its
    // response body supplies the CSRF token header.
    options.addOption(Option.builder("s").argName("url csrf")
        .hasArg().desc("Target URL Csrf")
        .longOpt("urlCsrf")
        .build());
    // Options | REQUEST | HEADERS
    options.addOption(Option.builder().argName("headers")
        .hasArg().desc("HTTP headers in JSON format")
        .longOpt("headers")
        .build());
    options.addOption(Option.builder().argName("file path")
        .hasArg().desc("HTTP headers file in JSON format")
        .longOpt("headers-file")
        .build());
    options.addOption(Option.builder().argName("value")
        .hasArg().desc("HTTP Accept header")
        .longOpt("header-accept")
        .build());
    // Options without hasArg are plain flags, and main only tests whether they are present. This
    // flag sets a fixed media type as the Accept header.
    options.addOption(Option.builder().argName("header-accept-3dcompass")
        .desc("HTTP Accept header for 3DCompass API")
        .longOpt("header-accept-3dcompass")
        .build());
    options.addOption(Option.builder().argName("value")
        .hasArg().desc("HTTP Content-Type header")
        .longOpt("header-content-type")
        .build());
    options.addOption(Option.builder().argName("header-content-type-3dcompass")
        .desc("HTTP Content-Type header for 3DCompass API")
        .longOpt("header-content-type-3dcompass")
        .build());
    // Options | REQUEST | BODY
    options.addOption(Option.builder().argName("body")
        .hasArg().desc("HTTP body")
        .longOpt("body")
        .build());
    options.addOption(Option.builder().argName("file path")
        .hasArg().desc("HTTP body file")
        .longOpt("body-file")
        .build());
    // The value is compared case-sensitively, so only lowercase json and form are recognised. Any
    // other value exits with 1, but only when the method can carry a body.
    options.addOption(Option.builder().argName("value")
        .hasArg().desc("HTTP body type (json [default], form)")
        .longOpt("body-type")
        .build());

    // Options | RESPONSE | DUMP
    options.addOption(Option.builder().argName("dump-headers")
        .desc("dump HTTP response headers")
        .longOpt("dump-headers")
        .build());
    options.addOption(Option.builder().argName("dump-statusline")
        .desc("dump HTTP response status line")
        .longOpt("dump-statusline")
        .build());
    options.addOption(Option.builder().argName("dump-statuscode")
        .desc("dump HTTP response status code")
        .longOpt("dump-statuscode")
        .build());
    options.addOption(Option.builder().argName("dump-body")
        .desc("dump HTTP response body")
        .longOpt("dump-body")
        .build());
    // Like the four dump flags above, --pretty only adds a bit to the mask passed to DumpObserver.
    options.addOption(Option.builder().argName("pretty")
        .desc("pretty print response body if possible")
        .longOpt("pretty")
        .build());

    // Options | HTTP CLIENT CONFIGURATION
    options.addOption(Option.builder().argName("integer")
        .hasArg().desc("HTTP connect timeout")
        .longOpt("timeout-connect")
        .build());
    options.addOption(Option.builder().argName("integer")
        .hasArg().desc("HTTP socket timeout")
        .longOpt("timeout-socket")
        .build());
    options.addOption(Option.builder().argName("integer")
        .hasArg().desc("HTTP pooling timeout")
        .longOpt("timeout-connection-request")
        .build());
    // Accepts host or host:port. A trailing colon is dropped before the value is split at its
    // first colon.
    options.addOption(Option.builder().argName("proxy")
        .hasArg().desc("HTTP proxy")
        .longOpt("proxy")
        .build());

    // NUMBER OF REQUESTS
    options.addOption(Option.builder("n").argName("n")
        .hasArg().desc("number of times the request will be sent")
        .longOpt("number")
        .build());
    // Values below 0 for -d and below 1 for -n are raised to 0 and 1 when they are read.
    options.addOption(Option.builder("d").argName("d")
        .hasArg().desc("delay to wait between two requests in milliseconds")
        .longOpt("delay")
        .build());
    // Without --flood, each send blocks until its response has been handled, and only then is the
    // remaining delay counted.
    options.addOption(Option.builder().argName("flood")
        .desc("when enabled, request n+1 is sent even if response n is not received")
        .longOpt("flood")
        .build());

    // Parses command line
    final CommandLineParser parser = new DefaultParser();
    final HelpFormatter formatter = new HelpFormatter();
    formatter.setWidth(Integer.MAX_VALUE);// Avoid wrapping help message
    try {
      // Every value read below comes from this CommandLine. Any exception thrown after this point
      // that the inner code does not handle falls through to the catch blocks at the end of main.
      final CommandLine line = parser.parse(options, args);

      // Print help
      if (line.hasOption("h")) {
        // Because -u is required, a command line with -h but no -u fails in parse before this
        // check, so usage is printed by the ParseException handler instead.
        usage(formatter, options);
        System.exit(0);
      }

      // Get URL
      final URI url = new URI(line.getOptionValue("url"));

      // Empty strings rather than null are the defaults when no credentials are given.
      String login = line.getOptionValue("login", "");
      String password = line.getOptionValue("password", "");
      if (line.hasOption("credentials")) {
        final Properties credentials = new Properties();
        // Properties.load reads key=value lines. A missing file throws FileNotFoundException, an
        // IOException that the outer handler reports before exiting with 1.
        credentials.load(new FileInputStream(line.getOptionValue("credentials")));
        final String propLogin = credentials.getProperty("login");
        if (propLogin != null) {
          login = propLogin;
        }
        final String propPassword = credentials.getProperty("password");
        if (propPassword != null) {
          password = propPassword;
        }
      }
      // Stays null unless --cookies is given, and is passed to the requester as is.
      String file_name = null;
      if (line.hasOption("cookies")) {
        file_name = line.getOptionValue("cookies");
      }
      // Sets up HTTP requester
      final HTTPRequester requester = new HTTPRequester(login, password, file_name);
      // Each timeout is set only when its option is present, so the requester keeps its own values
      // otherwise.
      if (line.hasOption("timeout-connect")) {
        requester.setConnectTimeout(Integer.parseInt(line.getOptionValue("timeout-connect")));
      }
      if (line.hasOption("timeout-socket")) {
        requester.setSocketTimeout(Integer.parseInt(line.getOptionValue("timeout-socket")));
      }
      if (line.hasOption("timeout-connection-request")) {
        requester.setConnectionRequestTimeout(Integer.parseInt(line.getOptionValue("timeout-connection-request")));
      }
      if (line.hasOption("proxy")) {
        // Example: "host:3128" gives proxy host and port 3128, while "host:" becomes "host" after
        // the trailing colon is stripped, so only the proxy host is set.
        final String option = line.getOptionValue("proxy").replaceAll(":$", "");
        logger.debug("Proxy option {}", option);
        final int semi = option.indexOf(":");
        logger.debug("Proxy length is {} semi pos is {}", option.length(), semi);
        if (semi > -1) {
          requester.setProxy(option.substring(0, semi));
          requester.setProxyPort(Integer.parseInt(option.substring(semi + 1)));
        } else {
          requester.setProxy(option);
        }
      }
    
      // Create request
      HttpRequestBase request = null;
      // The method name is trimmed and lowercased, so " Post " selects POST. The default "get"
      // applies when -m is absent.
      switch (line.getOptionValue("method", "get").trim().toLowerCase()) {
        case "get":
          request = new HttpGet(url);
          break;
        case "post":
          request = new HttpPost(url);
          break;
        case "put":
          request = new HttpPut(url);
          break;
        case "patch":
          request = new HttpPatch(url);
          break;
        case "delete":
          // DELETE uses the project's body-capable request class, so it passes the
          // HttpEntityEnclosingRequestBase check below and can receive a JSON body.
          request = new HttpDeleteWithBody(url);
          break;
        case "head":
          request = new HttpHead(url);
          break;
        case "options":
          request = new HttpOptions(url);
          break;
        case "trace":
          request = new HttpTrace(url);
          break;
        default:
          break;
      }
      // An unrecognised method leaves request null, and the process exits with 1 before the
      // request is used.
      if (request == null) {
        logger.error("Method not supported");
        System.exit(1);
      }
      // The token request runs before the body and headers are built. Its header is therefore set
      // first, and later header options can override it.
      final String urlCsrf = line.getOptionValue("urlCsrf", "");
      if (!urlCsrf.isEmpty()) {
        final HttpRequestBase initCall = new HttpGet(urlCsrf);
        initCall.addHeader("Accept", "application/json");
        // The observer is registered on the callback, but the token is read from the response
        // value returned by request.
        final HTTPResponseObserver<HTTPResponseWithBody> obsInitCall = new HTTPResponseObserver<>();
        final HTTPResponseCallback cbInitCall = new HTTPResponseCallback();
        cbInitCall.addObserver(obsInitCall);
        final HTTPResponseHandlerReader execInitCall = new HTTPResponseHandlerReader(cbInitCall);

        try {
          final HTTPResponseWithBody res = requester.request(initCall, execInitCall);
          final int code = res.getStatusline().getStatusCode();
          final String resb = res.getBody();
          // A non-200 answer from the token URL exits with code 2, which sets this failure apart
          // from the other errors, which exit with 1.
          if (code != HttpStatus.SC_OK) {
            logger.error("Got a code {}", code);
            logger.error("Response is\n{}", resb);
            System.exit(2);
          } else {
            logger.debug("Got a code {}", code);
            logger.debug("Response is\n{}", resb);
          }

          // Braces, spaces, double quotes and the header-name prefix are stripped from the body.
          // For example, a body {"NAME": "abc 123"}, where NAME is the header name, becomes
          // abc123.
          setHeader(request, "X-DS-CSRFTOKEN", res.getBody().replaceAll("}", "").replaceAll("\\{", "")
                  .replaceAll(" ", "").replaceAll("\"", "")
                  .replaceAll("X-DS-CSRFTOKEN:", ""));

        } catch (final IOException e) {
          // An IOException from the token request is only logged, and the main request is still
          // sent without the token header.
          logger.error("Error", e);
        }
      }
      // Only body-capable request types get a body. For GET, HEAD, OPTIONS and TRACE, the body
      // options and --body-type are ignored.
      if (request instanceof HttpEntityEnclosingRequestBase) {
        // Set body
        final String type = line.getOptionValue("body-type", "json");
        switch (type) {
          case "json":
            JsonObject body_json = null;
            try {
              // --body takes precedence over --body-file. When neither is given, body_json stays
              // null and no entity is attached.
              if (line.hasOption("body")) {
                logger.debug("Read inline JSON body");
                try (JsonReader jsonReader = Json.createReader(new StringReader(line.getOptionValue("body")))) {
                  body_json = jsonReader.readObject();
                }
              } else if (line.hasOption("body-file")) {
                logger.debug("Read JSON body from file");
                // A missing body file throws FileNotFoundException, which is not a
                // JsonParsingException and is handled by the outer IOException catch.
                try (JsonReader jsonReader = Json.createReader(new FileReader(line.getOptionValue("body-file")))) {
                  body_json = jsonReader.readObject();
                }
              } 
            } catch (final JsonParsingException e) {
              logger.error("Cannot parse JSON", e);
              logger.warn("JSON is the default body type, if you wan to use standard form data, set body-type to form");
              System.err.println("Cannot parse JSON body: "+e.getMessage());
              System.exit(1);
              return;
            }
            // An empty object {} is still non-null and is sent as the body "{}".
            if (body_json != null) {
              logger.debug("JSON body is {}", body_json.toString());
              switch (request.getRequestLine().getMethod().toLowerCase()) {
                case "post":
                case "put":
                case "patch":
                case "delete":
                  // The entity carries its own application/json UTF-8 content type. Header options
                  // applied later can still set an explicit Content-Type header.
                  final StringEntity entity = new StringEntity(body_json.toString(), ContentType.create("application/json", StandardCharsets.UTF_8));
                  ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
                  break;
                default:
                  logger.warn("Body is not supported for {} method", request.getRequestLine().getMethod());
                  break;
              }
            }
            break;
          case "form":
            // Pairs are collected from the inline --body value, or else from every line of
            // --body-file, each line parsed on its own.
            final List<NameValuePair> pairs = new ArrayList<>();
            if (line.hasOption("body")) {
              logger.debug("body option found");
              addpairs(pairs, line.getOptionValue("body"));
            } else if (line.hasOption("body-file")) {
              logger.debug("body-file option found");
              final BufferedReader bodyReader = new BufferedReader(new FileReader(line.getOptionValue("body-file")));
              String sCurrentLine;
              final StringBuilder body = new StringBuilder();
              // Each line is split into pairs independently, so a file with "a=1" on one line and
              // "b=2" on the next gives the same pairs as the single line "a=1&b=2".
              while ((sCurrentLine = bodyReader.readLine()) != null) {
                logger.debug("Read line: {}", sCurrentLine);
                addpairs(pairs, sCurrentLine);
                body.append(sCurrentLine).append(System.lineSeparator());
              }
            }
            // DELETE is not listed here. A form body on DELETE is therefore dropped with a
            // warning, while a JSON body on DELETE is attached.
            if (!pairs.isEmpty()) {
              switch (request.getRequestLine().getMethod().toLowerCase()) {
                case "post":
                case "put":
                case "patch":
                  ((HttpEntityEnclosingRequestBase) request).setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
                  break;
                default:
                  logger.warn("Body is not supported for {} method", request.getRequestLine().getMethod());
                  break;
              }
            }
            break;
          default:
            // Reached only for body-capable requests whose --body-type is neither json nor form.
            logger.error("Body type not supported");
            System.exit(1);
            return;
        }
      }

      // Add headers
      JsonObject headers_json = null;
      // --headers takes precedence over --headers-file. Only a JSON object is read, and each of
      // its keys becomes a header name.
      if (line.hasOption("headers")) {
        logger.debug("headers option found");
        try (JsonReader jsonReader = Json.createReader(new StringReader(line.getOptionValue("headers")))) {
          headers_json = jsonReader.readObject();
        }
      } else if (line.hasOption("headers-file")) {
        logger.debug("headers-file option found");
        try (JsonReader jsonReader = Json.createReader(new FileReader(line.getOptionValue("headers-file")))) {
          headers_json = jsonReader.readObject();
        }
      }
      if (headers_json != null) {
        logger.debug("Headers to be set are {}", headers_json.toString());
        for (final Map.Entry<String, JsonValue> header : headers_json.entrySet()) {
          if (header.getValue().getValueType().equals(JsonValue.ValueType.STRING)) {
            // addHeader appends, so a header already set, such as the CSRF token, can appear
            // twice. The setHeader calls below instead replace any earlier value.
            request.addHeader(header.getKey(), headers_json.getString(header.getKey()));
            logger.debug("Added header {}: {}", header.getKey(), headers_json.getString(header.getKey()));
          } else {
            logger.warn("Header {} has invalid JSON value type {}", header.getKey(), header.getValue().getValueType());
          }
        }
      }
      // These run after the JSON headers and replace them. Because the fixed-type flags come after
      // the value options, they win when both are given.
      if (line.hasOption("header-accept")) {
        setHeader(request, "Accept", line.getOptionValue("header-accept"));
      }
      if (line.hasOption("header-accept-3dcompass")) {
        setHeader(request, "Accept", "application/vnd.3dcompass+json");
      }
      if (line.hasOption("header-content-type")) {
        setHeader(request, "Content-Type", line.getOptionValue("header-content-type"));
      }
      if (line.hasOption("header-content-type-3dcompass")) {
        setHeader(request, "Content-Type", "application/vnd.3dcompass+json");
      }

      // Set up callback that is used when a response is received
      int dumpFlags = 0;
      // Each dump option ORs its own constant into a single bit mask, so any combination of flags
      // can be passed to DumpObserver.
      if (line.hasOption("dump-statusline")) {
        dumpFlags |= DumpObserver.DUMP_STATUSLINE;
      }
      if (line.hasOption("dump-statuscode")) {
        dumpFlags |= DumpObserver.DUMP_STATUSCODE;
      }
      if (line.hasOption("dump-headers")) {
        dumpFlags |= DumpObserver.DUMP_HEADERS;
      }
      if (line.hasOption("dump-body")) {
        dumpFlags |= DumpObserver.DUMP_BODY;
      }
      if (line.hasOption("pretty")) {
        dumpFlags |= DumpObserver.DUMP_PRETTY;
      }
      
      
      // One callback and one handler are shared by every send in the loop, including the
      // concurrent sends of flood mode.
      final HTTPResponseCallback callback = new HTTPResponseCallback();
      callback.addObserver(new DumpObserver<>(dumpFlags));
      final HTTPResponseHandlerReader handler = new HTTPResponseHandlerReader(callback);
      // Just make the request
      try {
        int number_of_requests = 1;
        if (line.hasOption("number")) {
          // Example: -n 0 or -n -3 still sends once, because of Math.max.
          number_of_requests = Math.max(1, Integer.parseInt(line.getOptionValue("number")));
        }
        int delay = 0;
        if (line.hasOption("delay")) {
          delay = Math.max(0, Integer.parseInt(line.getOptionValue("delay")));
        }
        final boolean flood = line.hasOption("flood");
        if (number_of_requests > 1) {
          logger.debug("Send the requst {} time(s) with a {}ms delay", number_of_requests, delay);
          if (flood) {
            logger.debug("Flood mode is enabled, request (n + 1) is sent {}ms after request n, even if the response has not been received yet", delay);
          } else {
            logger.debug("Flood mode is disabled, requests (n + 1) is sent once request n is done and after at least a delay of {}ms", delay);
          }
        } else {
          logger.debug("Send a single request");
        }
        final List<HTTPRequestAsync> asyncs = new ArrayList<>();
        // The same request object is sent on every iteration. Only its URI is reset each time.
        for (int i = 1; i <= number_of_requests; i++) {
          long duration;
          logger.debug("Execute request #{}", i);
          request.setURI(url);
          if (flood) {
            // In flood mode, duration covers only starting the asynchronous request, so the wait
            // before the next send is close to the full delay.
            final long start = System.currentTimeMillis();
            final HTTPRequestAsync async = requester.async(request, handler);
            async.start();
            asyncs.add(async);
            duration = System.currentTimeMillis() - start;
          } else {
            final long start = System.currentTimeMillis();
            requester.request(request, handler);
            duration = System.currentTimeMillis() - start;
          }
          // No wait follows the last request, and none happens when the delay is 0.
          if (delay > 0 && i < number_of_requests) {
            logger.debug("Request #{} took {}ms, delay is {}ms", i, duration, delay);
            // Example without flood: with delay 500 and a request that took 650 ms, no sleep
            // happens. With the same delay and a request of 120 ms, the loop sleeps 380 ms.
            if (delay > duration) {
              logger.debug("Need to wait an extra {}ms", delay - duration);
              try {
                Thread.sleep(delay - duration);
              } catch (final InterruptedException e) {
                logger.warn("Sleep interrupted", e);
              }
            } else {
              logger.debug("Send #{} straight away", i + 1);
            }
          } else {
            logger.debug("Request #{} took {}ms", i, duration);
          }
        }
        // Joining every started request before System.exit(0) keeps the JVM from stopping while
        // flood responses are still being handled.
        if (flood) {
          for (final HTTPRequestAsync async : asyncs) {
            logger.debug("Join thread {}", async);
            try {
              async.join();
            } catch (final InterruptedException e) {
              logger.warn("Join interrupted", e);
            }
          }
        }
      } catch (final IOException e) {
        logger.error("IOException", e);
        System.err.println("IOException: "+e.getMessage());
        System.exit(1);
      }
      // The process exits with code 0 once sending completes; an IOException during sending is
      // reported on stderr and exits with code 1.
      System.exit(0);

    } catch (final ParseException e) {
      // A missing -u, an unknown option or a missing option argument ends here, and usage is
      // printed so the correct syntax is shown.
      logger.error("ParseException", e);
      System.err.println("ERROR: "+e.getMessage());
      usage(formatter, options);
      System.exit(1);
    } catch (final URISyntaxException e) {
      logger.error("ERROR: Bad URL syntax: {}", e.getMessage());
      System.err.println("ERROR: Bad URL syntax: "+e.getMessage());
      System.exit(1);
    } catch (final IOException e) {
      logger.error("IOException", e);
      System.err.println("EXCEPTION[" + e.getClass().getName() + "] " +e.getMessage());
      System.exit(1);
    }
  }

  /**
   * This method add new NameValuePairs by tokenizing the given line.
   * Note that no URL decoding is done.
   * @param pairs The pairs list to be updated.
   * @param line The form line to be tokenized. Each token is a pair name=value.
   * If the = sign is missing, the value will be null.
   */
  private static void addpairs(final List<NameValuePair> pairs, final String line) {
    // StringTokenizer skips empty tokens. For example, "a=1&&b&c=" gives the pairs (a,"1"),
    // (b,null) and (c,"").
    final StringTokenizer tokenizer = new StringTokenizer(line, "&");
    while (tokenizer.hasMoreTokens()) {
      final String pair = tokenizer.nextToken();
      // The split is at the first equals sign, so "x=y=z" gives the name x and the value "y=z".
      final int equal = pair.indexOf("=");
      if (equal > -1) {
        logger.debug("Add NameValuePair[{}]={}", pair.substring(0, equal), pair.substring(equal + 1));
        pairs.add(new BasicNameValuePair(pair.substring(0, equal), pair.substring(equal + 1)));
      } else {
        logger.debug("Add NameValuePair[{}]={}", pair, null);
        pairs.add(new BasicNameValuePair(pair, null));
      }
    }
  }

  /**
   * Set a header with the given value. Even if the header is set several times,
   * this method ensures that the final header will appear exactly once.
   * @param request The request to be updated
   * @param name header name
   * @param value header value
   */
  private static void setHeader(final HttpRequestBase request, final String name, final String value) {
    // removeHeaders deletes every existing header with this name, so after several calls only the
    // value from the last call remains.
    if (request.containsHeader(name)) {
      logger.debug("Override header {} with value {} (old value was {})", name, value, request.getHeaders(name));
      request.removeHeaders(name);
    }
    request.addHeader(name, value);
  }
}
