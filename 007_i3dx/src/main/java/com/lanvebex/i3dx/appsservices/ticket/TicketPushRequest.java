/*
 * Sends one ticket push as an HTTP form POST on its own thread, retrying while the endpoint
 * answers with code 1 and tries remain. run() builds a fresh request for each try with
 * buildRequest(), which form-encodes the data map and adds hash headers. It hands that request to
 * the client with the handler from buildResponseHandler() and a context holding this object under
 * "request". TicketPushRequestInterceptor and TicketPushRequestRetryHandler read that attribute to
 * call recordSendTime() and setStatus(). status is therefore the shared outcome: it starts as "ko
 * pending" and each stage overwrites it with an "ok ..." or "ko ..." text.
 */
package com.lanvebex.i3dx.appsservices.ticket;

import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsservices.util.HashUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.stream.JsonParsingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TicketPushRequest extends Thread {

  private final CloseableHttpClient client;
  private final String uri;
  private final TicketPushData data;
  
  /**
   * Outcome text read through getStatus(); the response handler, the retry handler and run()'s
   * IOException catch all write it, and the last write wins.
   */
  private String status;
  /**
   * Upper bound on tries in run(): with maxTries 3 the loop sends at most three requests and
   * breaks when tryNumber reaches 4; zero or less sends nothing and leaves status as "ko pending".
   */
  private int maxTries;
  /**
   * Milliseconds slept before every try after the first; zero or less retries immediately.
   */
  private int retryDelay;
  private final String service;
  /**
   * Epoch milliseconds at the last recordSendTime() call, or 0 until the interceptor first calls
   * it.
   */
  private long start;
  
  public String id() {
    return this.id;
  }
  
  public void recordSendTime() {
    start = Calendar.getInstance().getTimeInMillis();
    pcs.lap("send");
  }
  
  /**
   * Measured from the last send recorded by the interceptor; while start is still 0 this returns
   * the whole current epoch time in milliseconds.
   */
  public long getRequestDuration() {
    return Calendar.getInstance().getTimeInMillis()-start;
  }

  public String getService() {
    return service;
  }

  public String getUri() {
    return uri;
  }
  
  public String getStatus() {
    return this.status;
  }
  public void setStatus(String status) {
    this.status = status;
  }

  /**
   * Hash-based label used in every log line; it is separate from Thread.getId(), which toString()
   * also prints.
   */
  private final String id;
  private final PCS pcs;
  public PCS getPcs() {
    return this.pcs;
  }


  public TicketPushRequest(CloseableHttpClient client, String service, String uri, TicketPushData data,
      int maxTries, int retryDelay) {
    
    final Logger logger = LoggerFactory.getLogger(TicketPushRequest.class);
    logger.debug("Construct TicketPushRequest for service {} {}", service, uri);
    
    this.maxTries = maxTries;
    this.retryDelay = retryDelay;
    this.start = 0l;

    // Define a unique ID for this request
    // Using HashUtil.sha1Timestamp(uri)
    String id;
    try {
      id = HashUtil.sha1Timestamp(uri);
    } catch (NoSuchAlgorithmException e) {
      // Falls back to one fixed label, so every request built while SHA-1 is unavailable shares
      // the same id.
      id = "pushRequestID";
      logger.error("Cannot compute sha1Timestamp", e);
    }
    this.id = id;
    
    this.client = client;
    this.service = service;
    this.uri = uri;
    this.data = data;

    // Default status value
    this.status = "ko pending";

    // Construct perf calc sw for this push
    this.pcs = new PCS("ticket "+service).start();

    logger.info("[TicketPushRequest {}] Service {} {}", this.id, this.service, this.uri);
  }
  
  
  // Build http request : set endpoint and create data to be transmitted
  
  private HttpPost buildRequest() throws IOException {
    final Logger logger = LoggerFactory.getLogger(TicketPushRequest.class);

    // Set endpoint
    HttpPost request = new HttpPost(uri);
    request.addHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.getMimeType());

    // Set Body data (all the push parameters)
    final Map<String, String> json = data.get();
    // Each map entry becomes one form field, so the map's iteration order decides the field order
    // and with it the exact body that h1 hashes.
    final List<NameValuePair> formData =
        json.entrySet().stream().<NameValuePair>map(e -> new BasicNameValuePair(e.getKey(), e.getValue())).toList();
    request.setEntity(new UrlEncodedFormEntity(formData, StandardCharsets.UTF_8));
    logger.debug("[TicketPushRequest {}] Set BODY of request for service {} {}", this.id, this.service,
        this.uri);
    
    try {
      // Hash headers: whole body, ev6ott and driveott
      final String h1 = HashUtil.synchroSecurity(EntityUtils.toString(request.getEntity(), StandardCharsets.UTF_8));
      // If the "ev6ott" or "driveott" key is absent, null is passed to synchroSecurity, and
      // anything it throws is wrapped below.
      final String pe = HashUtil.synchroSecurity(json.get("ev6ott"));
      final String de = HashUtil.synchroSecurity(json.get("driveott"));
      request.addHeader("X-3DCOMPASS", h1);
      logger.debug("[TicketPushRequest {}] Set X-3DCOMPASS header", this.id);
      request.addHeader("X-3DCOMPASS-EV6", pe);
      logger.debug("[TicketPushRequest {}] Set X-3DCOMPASS-EV6 header", this.id);
      request.addHeader("X-3DCOMPASS-DRIVE", de);
      logger.debug("[TicketPushRequest {}] Set X-3DCOMPASS-DRIVE header", this.id);
      return request;      
    } catch (Exception e) {
      // Any hashing failure surfaces as an IOException, which run() catches, so the push ends with
      // a "ko IOException(...)" status and nothing is sent.
      throw new IOException("Cannot build request hash", e);
    }
  }
    
  
  // Handler : handle the storage and the parsing of the response

  private ResponseHandler<Integer> buildResponseHandler() {
    final Logger logger = LoggerFactory.getLogger(TicketPushRequest.class);

    return new ResponseHandler<Integer>() {
      @Override
      public Integer handleResponse(HttpResponse httpResponse) throws ClientProtocolException, IOException {
        logger.debug("[TicketPushRequest {}] Handle response {} for service {} {}", id,
            httpResponse.getStatusLine(), service, uri);
        pcs.lap("handle begin");
        final int statusCode = httpResponse.getStatusLine().getStatusCode();
        
        // A non-200 code returns null without touching status; run() treats null as final and
        // stops without another try.
        if (statusCode != 200) {
          logger.debug("[TicketPushRequest {}] code {} status should have been updated in ServiceUnavailableRetryStrategy",id,
              statusCode);
          pcs.lap("handle end");
          return null;
        }

        logger.info("[TicketPushRequest {}] RESPONSE Code {} after {}ms for request for service {} {}", id, statusCode,
            getRequestDuration(), service, uri);

        HttpEntity entity = httpResponse.getEntity();
        if (entity == null) {
          logger.error("[TicketPushRequest {}] Code 200 but entity is null", id);
          setStatus("ko HTTP 200 but response is empty (entity is null)");
          // ClientProtocolException is an IOException, so it propagates out of client.execute into
          // run()'s catch, which overwrites this status with its own "ko IOException(...)" text.
          throw new ClientProtocolException("Response contains no content");
        }
        
        logger.debug("[TicketPushRequest {}] Read HTTP response body for service {} {}", id, service, uri);
        
        /*
         * Read bytes of the HTTP response (with correct charset decoding)
         **/
        InputStream content = entity.getContent();
        Charset charset = ContentType.getOrDefault(entity).getCharset();
        StringWriter writer = new StringWriter();
        IOUtils.copy(content, writer, charset);
        String jsonStr = writer.toString();

        /*
         * Parse the JSON to get the code and msg fields.
         */
        logger.debug("[TicketPushRequest {}] Parse JSON response body for service {} {}", id, service, uri);
        logger.debug("[TicketPushRequest {}] For service {} body is\n{}",id, service, jsonStr);
        // These values are replaced below: a body without "code" yields -1, giving status "ko code
        // -1 ", and a body that is not valid JSON yields 99.
        String msg = "";
        int code = 0;
        try (final JsonReader jsonReader = Json.createReader(new StringReader(jsonStr))) {
          final JsonObject jsonObj = jsonReader.readObject();
          code = jsonObj.getInt("code", -1);
          msg = jsonObj.getString("msg", "");
        } catch (JsonParsingException e) {
          logger.error("Unable to parse JSON response: {}", e.getMessage());
          code = 99;
          msg = "3DCompass: Response is not a valid JSON object";
        }
        logger.debug("[TicketPushRequest {}] Response is code {} msg '{}' for service {} {}", id, code, msg, service, uri);
        // Code 0 counts as success; the code is also returned so run() can decide: 1 triggers
        // another try, and any other value ends the loop.
        if (code == 0) {
          setStatus("ok " + msg);
        } else {
          setStatus("ko code " + code + " " + msg);
        }
        
        pcs.lap("handle end");
        return Integer.valueOf(code);
      }
    };
  }
  
  
  // Send request (after multiple tries if necessary)

  @Override
  public void run() {

    final Logger logger = LoggerFactory.getLogger(TicketPushRequest.class);

    ResponseHandler<Integer> responseHandler = buildResponseHandler();

    try {
      logger.debug("[TicketPushRequest {}] Run for service {} {}", id, service, uri);
      int tryNumber = 0;
      // The loop ends only by break, when tries run out, the response is null (non-200) or the
      // code is not 1; an IOException from buildRequest or execute leaves through the catch
      // instead.
      while (true) {
        tryNumber += 1;

        if (tryNumber > maxTries) {
          logger.error("[TicketPushRequest {}] Maximum tries ({}) reached for service {} {}", id, maxTries, service, uri);
          break;
        }

        // Do the retry sleep
        if (tryNumber > 1) {
          if (retryDelay > 0) {
            try {
              logger.debug("[TicketPushRequest {}] Sleep {}ms before retrying push to service {} {}", id, retryDelay,
                  service, uri);
              // If the sleep is interrupted, it is cut short and the next try is still sent.
              sleep(retryDelay);
            } catch (InterruptedException e) {
              logger.warn("[TicketPushRequest {}] Sleep Interrupted for service {} {}", id, service, uri);
              logger.warn("InterruptedException", e);
            }
          } else {
            logger.debug("[TicketPushRequest {}] Retry with no delay to service {} {}", id, retryDelay, service, uri);
          }
        }

        logger.debug("[TicketPushRequest {}] Try number {}/{} for service {} {}", id, tryNumber, maxTries, service, uri);

        // Store the current object in the context.
        // Can be recovered later in HttpRequestInterceptor
        final HttpClientContext context = HttpClientContext.create();
        context.setAttribute("request", this);

        // Rebuilt on every try, so the body and hash headers are recomputed from data.get() each
        // time.
        HttpPost request = buildRequest();
        
        logger.info("[TicketPushRequest {}] Send push request for service {} to {}", id, service, uri);
        Integer pushResponse = client.execute(request, responseHandler, context);

        if (pushResponse == null) {
          logger.error("[TicketPushRequest {}] PushResponse is null for service {} {}", id, service, uri);
          break;
        }

        if (pushResponse.intValue() != 1) {
          logger.debug("[TicketPushRequest {}] PushResponse code {} no retry needed for service {} {}", id, pushResponse, service, uri);
          break;
        }
        logger.error("[TicketPushRequest {}] PushResponse code 1 retry is needed for service {} {}", id, service, uri);
      }

    } catch (IOException e) {
      logger.error("Error while running TicketPushRequest", e);
      setStatus("ko IOException(" + e.getClass().getName() + ") " + e.getMessage() + "(" + uri + ")");
    }
    
    // Runs after every exit path, including the IOException catch, and closes the timing with an
    // "end" lap.
    pcs.lap("end").log();
  }
  
  @Override
  public String toString() {
    // getName() and getId() are the Thread's own name and thread id, printed beside the hash-based
    // id.
    return String.format("[TicketPushRequest %s] %s %s %d %s", this.id, this.service, this.getName(), this.getId(), this.uri);
  }


  
}
