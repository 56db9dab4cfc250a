/*
 * Sends an HTTP request and follows 302 redirects by hand, logging in through CASAuthentication
 * whenever a redirect points to a different host. Each pass of the loop in http or get builds a
 * fresh request for the current URI, executes it on one shared client, and then either moves the
 * URI on or finishes. A 200 response returns its body as a string. Any other non-302 code, or a
 * 302 without a usable Location, raises an exception. DefaultHttpClient keeps a cookie store, so
 * cookies set by earlier responses go out with later requests on the same instance.
 */
package com.lanvebex.i3dx.warmup;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;

public class AuthenticatedRequester {
    /**
     * Runs the login exchange on a client of its own, and is called only when a redirect leaves
     * the current host.
     */
    private CASAuthentication cas;
    /**
     * One client serves every request from this instance. It is built with redirects turned off so
     * that each 302 reaches the loop.
     */
    private HttpClient client;
    private boolean verbose;
    
    /**
     * Selects which request class http builds on each pass of its loop.
     */
    public static enum Method { GET, POST, PUT, DELETE, HEAD };
    
    private final String format="yyyy-MM-dd HH:mm:ss.SSS"; 
    /**
     * Formats the timestamp prefix of each verbose log line down to the millisecond.
     */
    private final SimpleDateFormat df = new SimpleDateFormat(format);
    
    public AuthenticatedRequester() {
        this(false);
    }
    
    public AuthenticatedRequester(boolean verbose) {
        BasicHttpParams params = new BasicHttpParams();
        // If this were left on, the client would follow 302s itself, and the loop would never see
        // the cross-host hop that starts the CAS login.
        HttpClientParams.setRedirecting(params, false);
        client = new DefaultHttpClient(params);
        // Passing the same flag makes the CAS helper's log lines follow this instance's verbose
        // setting.
        cas = new CASAuthentication(verbose);
        this.verbose = verbose;
    }
    
    /**
     * Prints to standard output only when verbose was set at construction.
     */
    private void log(String message) {
        if (verbose)
            System.out.println("[" + df.format(Calendar.getInstance().getTime()) + "] AuthenticatedRequester - " + message);
    }
    
    /**
     * Returns the body of the first 200 response reached after following 302s. The login and
     * password are used only if a redirect leaves the current host. There is no hop limit, so the
     * loop keeps going for as long as 302s carrying a Location keep arriving.
     */
    public String http(Method method, String url, String login, String password, Header[] headers) throws Exception {
        URI uri = new URI(url);
        boolean isFinished = false;
        
        while (!isFinished) {
            HttpRequestBase request;
            // The request object is rebuilt on every pass because the target URI may change
            // between passes. The default branch falls back to GET.
            switch (method) {
                case GET:
                    request = new HttpGet(uri);
                    break;
                case POST:
                    request = new HttpPost(uri);
                    break;
                case PUT:
                    request = new HttpPut(uri);
                    break;
                case DELETE:
                    request = new HttpDelete(uri);
                    break;
                case HEAD:
                    request = new HttpHead(uri);
                    break;
                default:
                    request = new HttpGet(uri);
                    break;
            }
            
            // Configure headers
            request.setHeaders(headers);


            // The request line and every header are logged before the request is sent.
            log(request.getRequestLine().toString());
            Header[] requestHeaders = request.getAllHeaders();
            for (Header h : requestHeaders)
                log(h.getName() + ": " + h.getValue());

            HttpResponse response = client.execute((HttpUriRequest) request);
            log(response.getStatusLine().toString());
            
            int httpCode = response.getStatusLine().getStatusCode();
            // Only 302 counts as a redirect. A 301, 303 or 307 falls to the else branch and ends
            // in an exception.
            if (httpCode == 302) {
                String location = response.getFirstHeader("Location").getValue();
                if (location != null && !location.isEmpty()) {
                    URI locationUri = uri.resolve(new URI(location));
                    // A redirect to another host is taken to be the CAS login page. The URL CAS
                    // hands back after login becomes the next target. A relative Location is
                    // resolved against the current URI first.
                    if (!locationUri.getHost().equals(uri.getHost())) {
                        // This returns the Location header of the CAS server's post-login 302, or
                        // throws. An empty value is treated as a failed login.
                        String referenceUrl = cas.authenticate(locationUri, login, password);
                        if (referenceUrl != null && !referenceUrl.isEmpty()) {
                            uri = new URI(referenceUrl);
                            // Each response entity is consumed before the next execute so that the
                            // client's connection is released for reuse.
                            EntityUtils.consume(response.getEntity());
                        } else {
                            EntityUtils.consume(response.getEntity());
                            throw new Exception("CAS Authentication failed");
                        }
                    } else {
                        uri = locationUri;
                        EntityUtils.consume(response.getEntity());
                    }
                } else {
                    EntityUtils.consume(response.getEntity());
                    throw new Exception("Got a code 302 but Location header is EMPTY");
                }
            } else {
                // Any code other than 302 ends the loop: either the 200 body is returned or an
                // exception is thrown.
                isFinished = true;
                String result = null; 
                HttpEntity entity = response.getEntity();
                // A 200 without an entity is treated as an error, not as an empty result.
                if (httpCode == 200) {
                    if (entity != null) {
                        result = EntityUtils.toString(entity);
                        log("Response body is " + result);
                    } else
                        throw new Exception("HttpEntity is null");
                } else {
                    // For other codes the trimmed body is only logged, so the exception message
                    // carries just the status code.
                    if (entity != null) {
                        result = EntityUtils.toString(entity);
                        if (result != null) {
                            result = result.trim();
                            if (!result.isEmpty())
                                log("Response body is \n" + result);
                        }
                        EntityUtils.consume(entity);
                    }
                    throw new Exception("Got a " + httpCode + " return code");
                }
                
                EntityUtils.consume(entity);
                return result;
            }
        }
        
        return null;
    }
    
    /**
     * Follows the same redirect and CAS handling as http, with the method fixed to GET.
     */
    public String get(String url, String login, String password, Header[] headers) throws Exception {
        URI uri = new URI(url);
        boolean isFinished = false;
        
        while (!isFinished) {
            HttpGet get = new HttpGet(uri);
            get.setHeaders(headers);

            log(get.getRequestLine().toString());
            Header[] requestHeaders = get.getAllHeaders();
            for (Header h : requestHeaders)
                log(h.getName() + ": " + h.getValue());
            
            HttpResponse response = client.execute(get);
            log(response.getStatusLine().toString());
            
            int httpCode = response.getStatusLine().getStatusCode();
            if (httpCode == 302) {
                String location = response.getFirstHeader("Location").getValue();
                if (location != null && !location.isEmpty()) {
                    URI locationUri = uri.resolve(new URI(location));
                    if (!locationUri.getHost().equals(uri.getHost())) {
                        String referenceUrl = cas.authenticate(locationUri, login, password);
                        if (referenceUrl != null && !referenceUrl.isEmpty()) {
                            uri = new URI(referenceUrl);
                            EntityUtils.consume(response.getEntity());
                        } else {
                            EntityUtils.consume(response.getEntity());
                            throw new Exception("CAS Authentication failed");
                        }
                    } else {
                        uri = locationUri;
                        EntityUtils.consume(response.getEntity());
                    }
                } else {
                    EntityUtils.consume(response.getEntity());
                    throw new Exception("Got a code 302 but Location header is EMPTY");
                }
            } else {
                isFinished = true;
                String result = null; 
                HttpEntity entity = response.getEntity();
                if (httpCode == 200) {
                    if (entity != null) {
                        result = EntityUtils.toString(entity);
                        log("Response body is " + result);
                    } else
                        throw new Exception("HttpEntity is null");
                } else {
                    if (entity != null) {
                        result = EntityUtils.toString(entity);
                        if (result != null) {
                            result = result.trim();
                            if (!result.isEmpty())
                                log("Response body is \n" + result);
                        }
                        EntityUtils.consume(entity);
                    }
                    throw new Exception("Got a " + httpCode + " return code");
                }
                
                EntityUtils.consume(entity);
                return result;
            }
        }
        
        return null;
    }
}
