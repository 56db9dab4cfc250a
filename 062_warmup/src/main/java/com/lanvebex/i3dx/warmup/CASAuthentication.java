/*
 * Logs a user in to a CAS server with two POSTs and returns the Location of the final redirect.
 * authenticate first posts to the given /cas/login URL asking for JSON, and extractLoginTicket
 * pulls the login ticket out of the reply. It then posts the service, the credentials and the
 * ticket as a form to the same server's /cas/login. On the second post, a JSON error reply, a
 * missing entity or any status other than 302 becomes an exception. Both posts share one client,
 * so cookies from the first step travel with the second.
 */
package com.lanvebex.i3dx.warmup;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class CASAuthentication {
    /**
     * This client is separate from the requester's client, so cookies set here are not seen by the
     * requester.
     */
    private HttpClient client;
    private boolean verbose;

    private final String format="yyyy-MM-dd HH:mm:ss.SSS"; 
    private final SimpleDateFormat df = new SimpleDateFormat(format);
    
    public CASAuthentication() {
        this(false);
    }
    
    /**
     * Default client parameters are used. HttpClient's default redirect handling does not follow a
     * 302 on a POST, so the second step sees the 302 itself.
     */
    public CASAuthentication(boolean verbose) {
        client = new DefaultHttpClient();
        this.verbose = verbose;
        if (System.getProperty("https.proxyHost") != null) {

        }
    }
    
    private void log(String message) {
        if (verbose)
            System.out.println("[" + df.format(Calendar.getInstance().getTime()) + "] CAS Authentication - " + message);
    }
    
    /**
     * Preconditions: the path of loginUrl must be exactly /cas/login and its query must start with
     * service=. Otherwise the exception names which check failed. The username and password are
     * sent only in the second POST.
     */
    public String authenticate(URI loginUrl, String username, String password) throws Exception {
        log("===== CAS Authentication =====");
        log("Performing CAS authentication with URL " + loginUrl);
        
        if (loginUrl.getPath().equals("/cas/login")) {
            // Retrieve cas/ URL
            StringBuilder buf = new StringBuilder();
            buf.append(loginUrl.getScheme()).append("://").append(loginUrl.getHost());
            if (loginUrl.getPort() != -1) {
                buf.append(':').append(loginUrl.getPort());
            }
            buf.append("/cas/");
            log("CAS URL is " + buf.toString());
            
            // Retrieve service
            String query = loginUrl.getQuery();
            // getQuery returns the decoded query, so service=a%3Fb yields the service a?b. Any
            // parameters after a later & stay part of the service value, which is posted back
            // unchanged.
            if (query.startsWith("service=")) {
                String service = query.substring("service=".length());
                
                log("Setp 1: get login ticket");
                String loginTicket = null;
                
                // get login ticket
                HttpPost post = new HttpPost(loginUrl);
                // With a JSON reply requested, the body is scanned for the ticket by
                // extractLoginTicket.
                post.setHeader("Accept", "application/json");

                log(post.getRequestLine().toString());
                HttpResponse response = client.execute(post);
                log(response.getStatusLine().toString());
                
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    loginTicket = extractLoginTicket(EntityUtils.toString(entity));
                    EntityUtils.consume(entity);

                    if (loginTicket == null)
                        throw new Exception("Could not obtain login ticket token from CAS");
                    else {
                        log("loginTicket=" + loginTicket);
                        
                        log("Setp 2: authenticate");
                        // Submit username and password
                        post = new HttpPost(buf.toString() + "login");
                        post.setHeader("Accept", "application/json");
                        // The five fields are posted as URL-encoded UTF-8 form data, and lt
                        // carries the ticket from step one.
                        List<NameValuePair> nvps = new ArrayList<NameValuePair>(5);
                        nvps.add(new BasicNameValuePair("service", service));
                        nvps.add(new BasicNameValuePair("_eventId", "submit"));
                        nvps.add(new BasicNameValuePair("username", username));
                        nvps.add(new BasicNameValuePair("password", password));
                        nvps.add(new BasicNameValuePair("lt", loginTicket));

                        post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                        log(post.getRequestLine().toString());
                        
                        response = client.execute(post);
                        log(response.getStatusLine().toString());

                        entity = response.getEntity();
                        if (entity != null) {
                            String responseEntity = EntityUtils.toString(entity);
                            if (responseEntity != null) {
                                responseEntity = responseEntity.trim();
                                if (!responseEntity.isEmpty()) {
                                    log("Response body is\n" + responseEntity);
                                    // An error reply is recognised only by this exact prefix. The
                                    // text between "message":" and the next quote becomes the
                                    // exception message, so {"response":"error","message":"bad"}
                                    // gives CAS Authentication Error: bad. With no closing quote,
                                    // the rest of the body is used.
                                    if (responseEntity.startsWith("{\"response\":\"error\"")) {
                                        int messageIndex = responseEntity.indexOf("\"message\":\"");
                                        if (messageIndex > 0) {
                                            int startIndex = messageIndex + "\"message\":\"".length();
                                            int endIndex = responseEntity.indexOf("\"", startIndex);
                                            if (endIndex > 0)
                                                throw new Exception("CAS Authentication Error: " + responseEntity.substring(startIndex, endIndex));
                                            else 
                                                throw new Exception("CAS Authentication Error: " + responseEntity.substring(startIndex));
                                        }
                                    }
                                }
                            }
                            
                            // verify authentication
                            if (response.getStatusLine().getStatusCode() == 302) {
                                // Expect code 302 with Location tag
                                String location = response.getFirstHeader("Location").getValue();
                                // A 302 is the success signal. Its Location goes back to the
                                // requester, which makes it the next target.
                                log("Location: " + location);

                                // We consume the entity to be able to execute a new
                                // request
                                EntityUtils.consume(entity);
                                
                                log("===== CAS Authentication END =====");
                                return location;
                            } else {
                                log("CAS response for /login is NOT a 302, there might be an error");
                                
                                // We consume the entity to be able to execute a new
                                // request
                                EntityUtils.consume(entity);
                                
                                // Any status other than 302 is taken as a failed login, even when
                                // the body held no error reply.
                                throw new Exception("/login did not reply with 302");
                            }
                        }
                        else
                            throw new Exception("HttpEntity is null");
                    }
                }
                else
                    throw new Exception("HttpEntity is null");
            } else {
                throw new Exception("Service URL not found");
            }
        } else {
            throw new Exception("URL Path should be /cas/login, got " + loginUrl.getPath());
        }
    }

    /**
     * Looks for the exact prefix {"response":"login","lt":" and returns the text up to the next
     * double quote. For example, {"response":"login","lt":"LT-1"} gives LT-1. It returns null when
     * the prefix is absent and rejects a null body with IllegalArgumentException.
     */
    protected String extractLoginTicket(String body) {
        if (body == null) {
            throw new java.lang.IllegalArgumentException("extractLoginTicket() called with null input"); 
        }

        String loginTicket = null;

        int p = body.indexOf("{\"response\":\"login\",\"lt\":\"");
        if (p >= 0) {
            int s = p + "{\"response\":\"login\",\"lt\":\"".length();
            loginTicket = body.substring(s, body.indexOf("\"", s));
        }

        return loginTicket;
    }
}
