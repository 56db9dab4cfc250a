package com.lanvebex.i3dx.appsservices.notification;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class Notification.
 */
public class Notification extends Thread {

	/** The url. */
	private String url;

	/** The method. */
	private Method method;

	/** The query parameters. */
	private Map<String, String> queryParameters;

	/**
	 * A list rather than a map, so adding the same header name twice sends it twice.
	 */
	private List<Header> queryHeaders;

	/** The callback. */
	private NotificationCallback callback;

	/** The client. */
	private HttpClient client;

	/** The request. */
	private HttpUriRequest request;

	/** The response. */
	private HttpResponse response;

	/** The status. */
	private Status status;

	/** The type. */
	private Type type;

	/**
	 * The response body.
	 */
	private String responseBody;

	/**
	 * Get the HTTP code.
	 *
	 * @return the HTTP Code
	 */
	public int getCode() {
		if (response != null) {
			// Reflects the last response stored by send(); the retry strategies may have seen
			// other responses first.
			return response.getStatusLine().getStatusCode();
		}
		// 0 means no response was received, which callbacks see on errors reached without a
		// response.
		return 0;
	}

	/**
	 * Gets the response body.
	 *
	 * @return the response body
	 */
	public String getResponseBody() {
		return responseBody;
	}

	/**
	 * Resets the response body.
	 */
	public void resetResponseBody() {
		// The retry strategy clears this before each attempt; otherwise readHttpResponse would
		// return the body cached from an earlier try.
		responseBody = null;
	}

	/**
	 * Status of the Notification when job is finished.
	 */
	public enum Status {

		/** Just created. */
		NEW,

		/** Job started. */
		WORKING,

		/** Response received with HTTP code 200. */
		SUCCESS,

		/** Response received with another HTTP code. */
		FAILURE,

		/** Request not executed or response not readable. */
		ERROR
	}

	/**
	 * Stays NEW if run() returns early because no client was set, and is WORKING never assigned by
	 * the shown code.
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * HTTP method.
	 */
	public enum Method {
		/** HTTP Get method. */
		GET,

		/** HTTP Post method. */
		POST,

		/** HTTP Put method. */
		PUT,

		/** HTTP Delete method. */
		DELETE,

		/** HTTP Head method. */
		HEAD
	}

	/**
	 * Set the HttpClient to execute.
	 *
	 * @param client
	 *            an HttpClient
	 */
	public void setClient(HttpClient client) {
		this.client = client;
	}

	/**
	 * Sets the HTTP method.
	 *
	 * @param method
	 *            the new method
	 */
	public void setMethod(Method method) {
		this.method = method;
	}

	/**
	 * Sets the callback.
	 * 
	 * @param callback
	 *            the new callback
	 */
	public void setCallback(NotificationCallback callback) {
		this.callback = callback;
	}

	/**
	 * Gets the url.
	 * 
	 * @return the url
	 */
	public String getUrl() {
		return this.url;
	}

	/**
	 * Gets the type.
	 * 
	 * @return the type
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Sets the type.
	 * 
	 * @param type
	 *            the new type
	 */
	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * Type.
	 */
	public enum Type {
		/** ENOVIA. */
		ENOVIA,

		/** SWYM. */
		SWYM,

		/** IFWE. */
		IFWE,

		/** Tagger. */
		TAGGER,

		/** RTC. */
		RTC,

		/** DSX client. */
		DSXCLIENT
	}

	/**
	 * Instance of Notification class.
	 *
	 * @param url
	 *            the url
	 * @param method
	 *            the method
	 */
	public Notification(String url, Method method) {
		// Plain Thread construction; the notification is started by NotificationSender.run(), so
		// each instance can run only once.
		super();
		this.url = url;
		this.method = method;

		this.request = null;
		this.response = null;
		this.responseBody = null;
		this.client = null;

		this.status = Status.NEW;
		// A HashMap, so parameters are added to the URI in no defined order and a repeated name
		// keeps only the last value.
		this.queryParameters = new HashMap<String, String>();
		this.queryHeaders = new ArrayList<Header>();
		this.callback = null;
	}

	/**
	 * Creates a new Notification instance. Default method to execute is HTTP GET.
	 * 
	 * @param url
	 *            the url
	 */
	public Notification(String url) {
		this(url, Method.GET);
	}

	/**
	 * Adds a GET-POST parameter to the Notification.
	 *
	 * @param parameterName
	 *            the parameter name
	 * @param parameterValue
	 *            the parameter value
	 */
	public void addParameter(String parameterName, String parameterValue) {
		// Parameters always go in the query string, even for POST and PUT; no request body is
		// built.
		queryParameters.put(parameterName, parameterValue);
	}

	/**
	 * Adds a HTTP header to the Notification.
	 *
	 * @param headerName
	 *            the parameter name
	 * @param headerValue
	 *            the parameter value
	 */
	public void addHeader(String headerName, String headerValue) {
		queryHeaders.add(new BasicHeader(headerName, headerValue));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		// Without a client nothing is sent and no callback fires, so callers learn of it only from
		// the log.
		if (client == null) {
			LoggerFactory.getLogger(Notification.class).error("{} HttpClient is NULL", this);
			return;
		}
		this.send();

		if (callback != null) {
			// NEW and WORKING fall to default: no callback.
			switch (status) {
			case SUCCESS:
				callback.onSuccess(this, this.getCode(), this.getResponseBody());
				break;
			case FAILURE:
				callback.onFailure(this, this.getCode(), this.getResponseBody());
				break;
			case ERROR:
				callback.onError(this);
				break;
			default:
				break;
			}
		}

		// Recorded after the callback so the second elapsed figure covers callback time.
		recordFinishedDate();
		LoggerFactory.getLogger(Notification.class).debug("{} {}", this, dumpElapsedTime());
	}

	/**
	 * Sends the Notification.
	 */
	public void send() {
		Logger logger = LoggerFactory.getLogger(Notification.class);
		try {
			URIBuilder builder = new URIBuilder(url);
			// Entries are appended to any query already present in url.
			if (!queryParameters.isEmpty()) {
				for (Map.Entry<String, String> param : queryParameters.entrySet()) {
					builder.addParameter(param.getKey(), param.getValue());
				}
			}

			URI uri = builder.build();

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

			// Add Header to the request
			for (Header header : queryHeaders) {
				request.addHeader(header);
			}

			HttpContext httpContext = new BasicHttpContext();
			// The retry strategies fetch this notification back from the context by this key;
			// renaming it makes them return false on every call.
			httpContext.setAttribute("notification", this);
			// Only the host name is kept, without port or scheme; the retry strategies read it
			// solely for logging.
			httpContext.setAttribute(ExecutionContext.HTTP_TARGET_HOST, new HttpHost(uri.getHost()));

			logger.debug("{} {} {} {}", this, method, uri, dumpRequestHeaders());

			// The response date is recorded by the retry strategies, so elapsed time is only
			// reported when one of them ran.
			recordRequestDate();
			response = client.execute(request, httpContext);
			// When the failure strategy has already read a body for the final response, this
			// returns the cached body without reading the stream again.
			if (readHttpResponse() == false) {
				// cannot read response
				logger.error("{} Impossible to read response", this);
				status = Status.ERROR;
			} else {
				// Response received
				if (getCode() == 200) {
					status = Status.SUCCESS;
				} else {
					status = Status.FAILURE;
				}
			}

		} catch (IOException e) {
			status = Status.ERROR;
			LoggerFactory.getLogger(Notification.class).error(this + "IOException", e);
		} catch (URISyntaxException e) {
			status = Status.ERROR;
			LoggerFactory.getLogger(Notification.class).error(this + "URISyntaxException", e);
		}
	}

	/**
	 * Reads the internal HTTP response.
	 * 
	 * @return true, if successful
	 */
	public boolean readHttpResponse() {
		return readHttpResponse(null);
	}

	/**
	 * Reads the response body from a specific HTTP response or the internal HTTP response.
	 *
	 * @return True if response has been read
	 */
	public boolean readHttpResponse(HttpResponse otherResponse) {
		Logger logger = LoggerFactory.getLogger(Notification.class);
		// A cached body wins over otherResponse, so the caller must reset it first to read a new
		// response.
		if (responseBody != null) {
			return true;
		}
		// A null otherResponse falls back to the stored response.
		HttpResponse targetResponse = otherResponse == null ? this.response : otherResponse;

		if (targetResponse == null) {
			logger.error("{} this.response is null", this);
			return false;
		}

		HttpEntity responseEntity;
		try {
			responseEntity = targetResponse.getEntity();

			if (responseEntity == null) {
				// No body, e.g. for HEAD or 204: store an empty body.
				this.responseBody = "";
				return true;
			}

			// Lines are decoded with the entity's declared charset, or UTF-8 when none is
			// declared.
			InputStream input = responseEntity.getContent();

			StringBuilder ajaxResponse = new StringBuilder();
			try {
				// io stream reads input
				String charset = EntityUtils.getContentCharSet(responseEntity);
				BufferedReader rd = new BufferedReader(new InputStreamReader(input, charset != null ? charset : "UTF-8"));
				String str = null;
				while ((str = rd.readLine()) != null) {
					// Line breaks are normalised to "\n" and a trailing "\n" is always added, e.g.
					// "a\r\nb" becomes "a\nb\n".
					ajaxResponse.append(str);
					ajaxResponse.append("\n");
				}
				rd.close();
			} catch (RuntimeException e) {
				status = Status.ERROR;
				// Aborting releases the connection when reading fails mid-stream.
				if (this.request != null) {
					this.request.abort();
				}
				logger.error(this + "RuntimeException", e);
				return false;

			} catch (IOException e) {
				status = Status.ERROR;
				logger.error(this + "IOException", e);
				return false;

			} finally {
				input.close();
			}

			// Store the response body
			this.responseBody = ajaxResponse.toString();
			return true;

		} catch (IOException e) {
			status = Status.ERROR;
			logger.error(this + " Error while reading response: IOException", e);

		}
		return false;
	}

	private Date requestDate, responseDate, finishedDate;

	/**
	 * Records the time when request is sent.
	 */
	private void recordRequestDate() {
		requestDate = Calendar.getInstance().getTime();
	}

	/**
	 * Records the time when response is received.
	 */
	public void recordResponseDate() {
		responseDate = Calendar.getInstance().getTime();
	}

	/**
	 * Records the time when callback is finished.
	 */
	private void recordFinishedDate() {
		finishedDate = Calendar.getInstance().getTime();
	}

	/**
	 * Dump elapsed time.
	 *
	 * @return the string
	 */
	public String dumpElapsedTime() {
		StringBuilder elapsedTime = new StringBuilder();
		if (responseDate != null && requestDate != null) {
			// Milliseconds from sending to the last retry-strategy call, including every retry and
			// wait, e.g. 1000 to 4200 gives 3200ms.
			long delay = responseDate.getTime() - requestDate.getTime();
			elapsedTime.append("Service ").append(delay).append("ms (including http round-trip) ");
		}
		if (finishedDate != null && responseDate != null) {
			long delay = finishedDate.getTime() - responseDate.getTime();
			elapsedTime.append("MyApps callback ").append(delay).append("ms");
		}
		return elapsedTime.toString();
	}

	/**
	 * Dump headers.
	 *
	 * @param response
	 *            the response
	 * @return the string
	 */
	public String dumpHeaders(HttpResponse response) {
		if (response == null) {
			return "Response is null";
		}
		return dumpHeaders(response.getAllHeaders());
	}

	private String dumpHeaders(Header[] headers) {
		StringBuilder fluxHeaders = new StringBuilder("[");
		for (Header header : headers) {
			fluxHeaders.append(header.getName()).append(":");
			fluxHeaders.append(header.getValue()).append("; ");
		}
		// Strips the trailing "; " so "[a:1; b:2; ]" becomes "[a:1; b:2]"; with no headers the
		// result is "[]".
		if (fluxHeaders.lastIndexOf("; ") > 0) {
			fluxHeaders.setLength(fluxHeaders.lastIndexOf("; ")); // remove last ';'
		}
		fluxHeaders.append("]");
		return fluxHeaders.toString();
	}

	/**
	 * Dump request headers.
	 */
	public String dumpRequestHeaders() {
		if (this.request == null) {
			return "";
		}
		Header[] headers = this.request.getAllHeaders();
		if (headers.length > 0) {
			return dumpHeaders(headers);
		}
		return "";
	}

	/**
	 * Dump response headers.
	 * 
	 */
	public String dumpResponseHeaders() {
		if (this.response == null) {
			return "";
		}

		Header[] headers = this.response.getAllHeaders();
		if (headers.length > 0) {
			return dumpHeaders(headers);
		}
		return "";
	}

	/**
	 * Dump response body.
	 */
	public String dumpResponseBody() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.toString()).append(" Response body\n###START###");
		// Prints "null" when no body has been read.
		builder.append(responseBody);
		builder.append("###END###");
		return builder.toString();
	}

	/**
	 * Dump parameters.
	 */
	public String dumpParameters() {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> param : queryParameters.entrySet()) {
			String key = param.getKey();
			String value = param.getValue();
			builder.append(key).append("=").append(value).append("&");
		}
		// The check is > 0, so a lone "&" at index 0 would be kept; only an empty key and value
		// can produce that.
		if (builder.lastIndexOf("&") > 0) {
			builder.setLength(builder.lastIndexOf("&")); // remove last '&'
		}
		return builder.toString();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The hash code identifies this notification in every log line; two notifications may
		// share it.
		builder.append("[Notification #").append(String.valueOf(this.hashCode()));
		if (type != null) {
			builder.append("@").append(type.toString());
		}
		builder.append("]");
		return builder.toString();
	}
}
