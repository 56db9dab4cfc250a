/*
 * Sends a form-encoded POST and follows 302 redirects by hand, returning the body of the final 200
 * response. When a redirect points to another host, the CASAuthentication object takes over.
 * Automatic redirect handling is disabled when the client is built, so the loop in http_post sees
 * every 302. Each pass rebuilds the request with the same headers and form fields, which resends
 * the POST body to each new URI. One HttpClient and one CASAuthentication per instance are reused
 * across redirect steps and calls.
 */
package com.lanvebex.i3dx.monitorserver;

import com.lanvebex.i3dx.warmup.CASAuthentication;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class PostRequester
{

  private HttpClient client;
  private CASAuthentication cas;
  private boolean verbose = false;
  private final String format = "yyyy-MM-dd HH:mm:ss.SSS";
  private final SimpleDateFormat df = new SimpleDateFormat(format);

  public PostRequester() {
    this(false);
  }

  /**
   * The verbose flag goes to CASAuthentication as well and gates every log call in this class.
   */
  public PostRequester(boolean verbose) {
    client = HttpClientBuilder.create()
      .disableRedirectHandling()
      .build();
    cas = new CASAuthentication(verbose);
    this.verbose = verbose;
  }

  private void log(String s) {
    if (verbose) {
      System.out.println("[" + df.format(Calendar.getInstance().getTime()) + "] " + "PostRequester" + " - " + s);
    }
  }

  public String http_post(String server, String login, String password, Header[] specificHeaders, ArrayList<BasicNameValuePair> params)
      throws
      Exception {
    // First request to server
    URI uri = new URI(server);
    HttpResponse response = null;
    int responseCode;
    // The loop ends only on a response whose status is not 302, or when an exception is thrown.
    while (true) {
      HttpPost request = new HttpPost(uri);

      // Headers
      request.setHeaders(specificHeaders);

      // Request body
      UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
      request.setEntity(entity);

      // Request line dump
      log(request.getRequestLine().toString());

      // Header dump
      log("Headers dump:");
      Header[] headers = request.getAllHeaders();
      for (Header h: headers) {
        log(h.getName() + ": " + h.getValue());
      }

      // Http parameters dump, password value masked
      log("BasicNameValuePair dump:");
      for (BasicNameValuePair p: params) {
        // Only a field named exactly "password" is masked, and the mask applies only to this log
        // output.
        log(p.getName() + ": " + ("password".equals(p.getName()) ? "****" : p.getValue()));
      }

      response = client.execute(request);
      log(response.getStatusLine().toString());
      responseCode = response.getStatusLine().getStatusCode();
      // Follow redirect
      if (responseCode == 302) {
        Header h = response.getFirstHeader("Location");
        String location = null;
        // The assignment inside the condition sets location only when the header exists, and
        // short-circuiting stops before isEmpty() on a null value.
        if (h == null || (location = h.getValue()) == null || location.isEmpty()) {
          // 302 with no redirect URL
          EntityUtils.consume(response.getEntity());
          throw new Exception("Got a code 302 but Location header is EMPTY");
        }
        // Resolving against the current URI turns a relative Location such as "/next" into an
        // absolute URI with the current scheme and host, so the host comparison below works.
        URI locationUri = uri.resolve(new URI(location));
        // Compares hosts only, not scheme or port. A relative Location is resolved against the
        // current URI first.
        if (! locationUri.getHost().equals(uri.getHost())) {
          // Redirection is to a different host, if differs, it is to CAS for Authentication purpose
          String cas_redirect_url = cas.authenticate(locationUri, login, password);
          if (cas_redirect_url != null && ! cas_redirect_url.isEmpty()) {
            uri = new URI(cas_redirect_url);
          }
          else {
            // failed
            EntityUtils.consume(response.getEntity());
            throw new Exception("CAS Authentication failed");
          }
        }
        else {
          // Redirection is on the same host, follow it
          uri = locationUri;
        }
        // The 302 body is consumed before the next execute so the client's connection is released.
        EntityUtils.consume(response.getEntity());
      }
      else {
        // EXIT
        break;
      }
    }
    // Any final status other than 200, such as 401 or 500, lands in the error branch.
    if (responseCode == 200) {
      // Success, returns the response body
      HttpEntity theEntity = response.getEntity();
      if (theEntity != null) {
        String response_body = EntityUtils.toString(theEntity);
        log("Response body is " + response_body);
        // The stream was already drained by toString, so consume() here only ensures the entity's
        // resources are released.
        EntityUtils.consume(theEntity);
        return response_body;
      }
      throw new Exception("HttpEntity is null");
    }
    else {
      // Error, throws with the error code
      HttpEntity theEntity = response.getEntity();
      if (theEntity != null) {
        String response_body = EntityUtils.toString(theEntity);
        if (response_body != null) {
          String r = response_body.trim();
          if (! r.isEmpty()) {
            log("Response body is \n" + r);
          }
        }
        EntityUtils.consume(theEntity);
      }
      // The message carries only the status code. The trimmed body appears only in verbose logging
      // above.
      throw new Exception("Got a " + responseCode + " return code");
    }
  }

}
