package com.lanvebex.i3dx.rest.monitorclient;

import com.lanvebex.i3dx.authentication.AuthenticationHandler;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Class to send request to server
 */
public class PostRequester {

	private HttpClient client;
	private AuthenticationHandler casHandler;
	private boolean verbose;
	private final String format = "yyyy-MM-dd HH:mm:ss.SSS";
	private final SimpleDateFormat df = new SimpleDateFormat(format);
	private final XLogger _log = XLoggerFactory.getXLogger(getClass());


	public PostRequester(boolean verbose, String classname) {

		// Automatic redirects are disabled so that http_post can follow 302s itself and send
		// cross-host ones through the CAS handler.
		client = HttpClientBuilder.create().disableRedirectHandling().build();
		this.verbose = verbose;

		try
		{
			// The named class needs a public no-argument constructor and must implement
			// AuthenticationHandler.
			casHandler = (AuthenticationHandler)Class.forName(classname).newInstance();
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Verbose log
	 * @param message log to write
	 */
	private void log(final String message) {
		if (verbose)
		{
			_log.debug("[{}] PostRequester - {}", df.format(Calendar.getInstance()
					.getTime()), message);
		}		
	}

	/**
	 * Posts the parameters to the address, following redirects and CAS authentication.
	 * @param address url to call
	 * @param login login for CAS authentication
	 * @param password password for CAS authentication
	 * @param headers request headers
	 * @param parametersBody form parameters
	 * @return the response body
	 * @throws Exception
	 */

	public String http_post(String address, String login, String password,Header[] headers, ArrayList<BasicNameValuePair> parametersBody) throws Exception  {
		
		URI uri = new URI(address);
		HttpResponse resp = null;
		// Caps the redirect and authentication chain at 10 requests, so a redirect loop ends in an
		// exception instead of running forever.
		int HTTP_NUMBER_OF_HOP_LIMIT = 10;
		int hop=0;
		while (true)
		{
			if (++hop > HTTP_NUMBER_OF_HOP_LIMIT)
			{
				throw new Exception("max hops ["+ HTTP_NUMBER_OF_HOP_LIMIT +"] reached - Exiting !");				
			}

			HttpPost post = new HttpPost(uri);

			post.setHeaders(headers);

			// The full form, including the password, is sent again on every hop, same-host or
			// after CAS.
			post.setEntity(new UrlEncodedFormEntity(parametersBody, "UTF-8"));
			log(post.getRequestLine().toString());
			
			log("Headers dump:");
			for(Header header : post.getAllHeaders()) 
			{
				log(header.getName()+": "+header.getValue());
			}
			log("BasicNameValuePair dump:");
			for(BasicNameValuePair NameValuePair : parametersBody) 
			{
				// The password is masked in the dump, but its value still goes in the request
				// body.
				log(NameValuePair.getName()+": "+("password".equals(NameValuePair.getName()) ? "****" : NameValuePair.getValue()));
			}
			// Send the request; It will immediately return the response in
			// HttpResponse object
			resp = client.execute(post);
			log(resp.getStatusLine().toString());

			int code = resp.getStatusLine().getStatusCode();
			if(code == HttpStatus.SC_OK) // 200
			{
				HttpEntity entity = resp.getEntity();
				if (entity != null) {
					String returnString = EntityUtils.toString(entity);
					log("Response body is "+returnString);
					EntityUtils.consume(entity);
					return returnString;
				} else {
					throw new Exception("HttpEntity is null");				
				}
			}
			else if (code == HttpStatus.SC_MOVED_TEMPORARILY) // 302
			{
				// getFirstHeader returns null when no Location header is present, and this line
				// then throws before the empty check.
				String location = resp.getFirstHeader("Location").getValue();
				if (location != null && !location.isEmpty())
				{
					URI newUri = uri.resolve(new URI(location));
					// A relative Location is resolved against the current URI first.
					if (newUri.getHost().equals(uri.getHost()) == true)
					{
						// same host: follow the redirect directly
						uri = newUri;
						// Consuming the entity frees the connection for reuse by the next request.
						EntityUtils.consume(resp.getEntity());
					}
					else
					{
						// other host: let the CAS handler authenticate and give the next location
						Header loc = resp.getFirstHeader("Location");
						List<String> locList = new ArrayList<>();
						locList.add(loc.getValue());
						Map<String, List<String>> headerMapping = new HashMap<>();
						headerMapping.put("Location", locList);

						// The handler receives only the Location header, in the multi-valued map
						// form it expects, and returns the URL to post to next.
						String nextLocation = casHandler.authenticate(code,
								headerMapping, login, password);
						if (nextLocation != null && !nextLocation.isEmpty())
						{
							uri = new URI(nextLocation);
							EntityUtils.consume(resp.getEntity());
						}
						else
						{
							EntityUtils.consume(resp.getEntity());
							throw new Exception("CAS Authentication failed");
						}
					}
				}
				else
				{
					EntityUtils.consume(resp.getEntity());
					throw new Exception("Got a code 302 but Location header is EMPTY");
				}
			}
			else
			{
				HttpEntity httpentity = resp.getEntity();
				if (httpentity != null) {
					String st = EntityUtils.toString(httpentity);

					if (st != null)
					{
						st = st.trim();
						if (!st.isEmpty())
						{
							log("Response body is \n"+ st);
						}
					}
					EntityUtils.consume(httpentity);
				} 
				// Any status other than 200 or 302 ends the loop with an exception; the body, if
				// any, is only logged.
				throw new Exception("Got a "+code+" return code");				
			}
		}
		
	}

}
