package com.lanvebex.i3dx.pno.usersgroup.client;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersGroupRequester {

	private static final Logger logger = LoggerFactory.getLogger(UsersGroupRequester.class.getName());
	
	private final ConcurrentMap<String, UsersGroupCacheInfo> cache;
  private final UsersGroupCircuitBreaker breaker;
	
  private final int timeout;
	private final int sleep;
	private final int nbAttempts;

	private UsersGroupRequester() {
		
    // Load circuit breaker and request configuration from properties file
    Properties props = new Properties();
    String filename = System.getenv("UseUGCacheAndCircuitBreaker");
    if (filename!=null) {
	  	// Any read or parse error leaves props empty, so every setting falls back to its default.
	  	try (InputStream input = new FileInputStream(filename)) {
		    props.load(input);
		  } catch (Exception ignored) { }
    }
		this.breaker = new UsersGroupCircuitBreaker(props, logger);
		
		// Create cache
		this.cache = new ConcurrentHashMap<String, UsersGroupCacheInfo>();
		
		// Parameters for HTTP requests
		this.timeout = Integer.parseInt(props.getProperty("UGRequest.timeout", "3000"));
		this.sleep = Integer.parseInt(props.getProperty("UGRequest.backoff", "1000"));
		this.nbAttempts = Integer.parseInt(props.getProperty("UGRequest.attempts", "1"));
		logger.info("UsersGroupClient Cache: created");
		logger.info("       with parameters: timeout="+timeout+", backoff="+sleep+", attemps="+nbAttempts);
	}
	
	public static UsersGroupRequester getInstance() { 
    return Holder.requester; 
  }
  
  private static class Holder {
    private static final UsersGroupRequester requester = new UsersGroupRequester();
  }

	/**
	 * Fetches the groups of a user, falling back to the cached groups when the request fails.
	 */
	public Set<String> getUserGroups(String ugBaseURL, String tenant, String login)
	    throws Exception {
		// Create key to search for in the cache
		final String key = computeKey(tenant, login);

		// Build URL to call the users group service
    final URL url = buildURL(ugBaseURL, tenant, "getUserGroups");

    try {
	    FutureTask<UsersGroupCacheInfo> f = new FutureTask<UsersGroupCacheInfo>(
	        ()-> callUsersGroup(url, login));
      // The task runs synchronously on the calling thread; FutureTask only wraps callUsersGroup's
      // exception into an ExecutionException for the catch below.
      f.run(); 

	    // If success, add to the cache
      UsersGroupCacheInfo value = f.get();
  		// put returns null only for a new key, so the log fires once per tenant and login;
  		// refreshes replace the entry silently.
  		if (cache.put(key, value) == null)
  		  logger.info("UsersGroupClient Cache: adding new record => size="+cache.size());

	    return value.getGroupURIs();
      
    } catch (InterruptedException | ExecutionException eie) {
    	/* Execution can fail because of :
    	 *		- number of attempts exceeded
    	 *		- execution interrupted
    	 *		- exit with an exception, for instance a 404.
    	 *		In all of these cases, the cache is searched for information to return.
    	 */ 
 	    UsersGroupCacheInfo value = cache.get(key);
    	if (value == null) {
    		logger.info("UsersGroupClient Cache: group for user "+login+" on tenant "+tenant+" not found in cache");
    	  // Rethrown unchanged, so a caller with no cached entry sees the ExecutionException
    	  // wrapping UsersGroupUnavailableException.
    	  throw eie;
    	}
      logger.info("UsersGroupClient Cache: retrieving groups for user "+login+" on tenant "+tenant+" from cache");
    	return value.getGroupURIs();
    }
  }

	/**
	 * Build key to search for in cache.
	 */
  private String computeKey(String tenant, String login) {
    // The '^' separator keeps pairs distinct, e.g. tenant "a", login "b^c" versus tenant "a^b",
    // login "c", only when the separator never appears in a tenant.
    return new StringBuilder(tenant).append('^').append(login).toString();
  }

	/**
	 * Build URL to call the users group service, with the tenant and a request id.
	 */
  private URL buildURL(String ugBaseURL, String tenant, String requestLabel)
  		throws UnsupportedEncodingException, MalformedURLException {
  	return new URL(new StringBuilder(ugBaseURL).append("/3drdfindex")
        .append("/resources/group/").append(requestLabel)
        .append("?tenant=").append(URLEncoder.encode(tenant, StandardCharsets.UTF_8.name()))
        .append("&reqid=").append(Thread.currentThread().getId())
    		             .append("-")
    		             .append(Long.toHexString(System.currentTimeMillis()))
  		    .toString());
  }

	/**
	 * Posts the login to the users group service, retrying up to nbAttempts times.
	 */
  private UsersGroupCacheInfo callUsersGroup(URL url, String login) throws UsersGroupUnavailableException {

  	for (int attempt=1; attempt<=nbAttempts; attempt++) {
  		// Checked before every attempt, so a breaker opened by an earlier failed attempt stops the
  		// remaining retries.
  		if (breaker.isOpen()) throw new UsersGroupUnavailableException("Circuit breaker is still open");

  		try {
        // Create connection
        HttpURLConnection connection = null;
        try {
		      // Send HTTP Request
          connection = (HttpURLConnection) url.openConnection();
          connection.setConnectTimeout(timeout);
          connection.setReadTimeout(timeout);
          connection.setRequestMethod("POST");
          connection.setRequestProperty("Content-Type", "text/plain");
          connection.setRequestProperty("X-USERGROUP", UsersGroupClientServices.hash(login));
			    connection.setDoInput(true);
          connection.setDoOutput(true);
          connection.setUseCaches(false);
          try (OutputStream os = connection.getOutputStream()) {
              os.write(login.getBytes());
              os.flush();
          }
          
          // Handle response
  		    final int rc = connection.getResponseCode();
  		    // Any non-200 status counts as a breaker failure and a retry.
  		    if (rc != HttpURLConnection.HTTP_OK) 
            throw new UsersGroupUnavailableException("HTTP status code: " + rc);
          try (InputStream is = connection.getInputStream(); 
   	           JsonReader reader = Json.createReader(is)) {
   	        JsonArray groups = reader.readObject().getJsonArray("groups");
   	        Set<String> res = new HashSet<>();
            for (int i=0; i<groups.size(); i++)
       	      res.add(groups.getString(i));
            return new UsersGroupCacheInfo(res, new Date());
          }
          
        } catch (IOException | NoSuchAlgorithmException ioe) {
  	      throw new UsersGroupUnavailableException("IOException: "+ioe.getMessage());
			  } finally {
	        if (connection != null) connection.disconnect();
        }
        
  		} catch (UsersGroupUnavailableException ugue) { 
        breaker.failure();
        // The last failure is rethrown without waiting; earlier ones sleep before the next
        // attempt.
        if (attempt >= nbAttempts) throw ugue;
        doWait();
  		}
  	}
  	// Reached only when nbAttempts is zero or negative, since every attempt either returns or
  	// throws on the last one.
  	return null;
  }

	/**
	 * Wait for a random time between half of the configured backoff and the full backoff.
	 */
	private void doWait() {
		try {
		  // With the default backoff of 1000 this sleeps 500 to 999 ms; nextLong throws
		  // IllegalArgumentException unless sleep/2 is below sleep, so backoff must be at least 1.
		  Thread.sleep(ThreadLocalRandom.current().nextLong(sleep/2, sleep));
		} catch (InterruptedException ie) {
      // Restores the interrupt flag so the caller can still see the interruption after the wait is
      // cut short.
      Thread.currentThread().interrupt();
		}
	}

}
