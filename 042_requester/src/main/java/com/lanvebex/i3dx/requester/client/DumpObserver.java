/*
 * Prints chosen parts of an HTTP response to standard output when an HTTPResponseCallback notifies
 * it, and keeps that response so it can be read later. A bit mask given at construction picks the
 * status line, status code, headers and body. With the pretty flag, a body whose Content-Type
 * contains "json" is re-indented through prettyJson. Notifications from any other Observable are
 * only logged as errors and leave the stored response unchanged.
 */
package com.lanvebex.i3dx.requester.client;

import com.lanvebex.i3dx.requester.core.HTTPResponseCallback;
import com.lanvebex.i3dx.requester.core.HTTPResponseWithBody;

import jakarta.json.Json;
import jakarta.json.JsonReader;
import jakarta.json.JsonWriter;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonParsingException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DumpObserver<T extends HTTPResponseWithBody> implements Observer {

	private static final Logger logger = LoggerFactory.getLogger(DumpObserver.class);
	
	
	/**
	 * Last response passed in by a callback; null until the first valid update.
	 */
	private T response;
	public T getResponse() {
		return response;
	}

	/**
	 * Bit values meant to be ORed together: DUMP_STATUSCODE | DUMP_BODY | DUMP_PRETTY gives 2 + 8
	 * + 16 = 26. DUMP_PRETTY has an effect only when DUMP_BODY is also set.
	 */
	public static int DUMP_STATUSLINE = 1;
	public static int DUMP_STATUSCODE = 2;
	public static int DUMP_HEADERS = 4;
	public static int DUMP_BODY = 8;	
	public static int DUMP_PRETTY = 16;
	
	private final int flags;
	
	public DumpObserver(int flags) {
		this.flags = flags;
	}
	
	/**
	 * True only when every bit of flag is set. With flags 26, 26 & 8 = 8 so the body is printed,
	 * while 26 & 1 = 0 so the status line is skipped.
	 */
	private boolean hasFlag(int flag) {
		return (flags&flag) == flag;
	}

	@Override
	public void update(Observable o, Object arg) {
		if (!(o instanceof HTTPResponseCallback<?>)) {
			logger.error("{} updated from class {} but expecting class {}", DumpObserver.class.getName(), o.getClass().getName(), HTTPResponseCallback.class.getName());
		} else {
			// The cast is checked against HTTPResponseWithBody, the bound of T, so an argument of
			// any other type throws ClassCastException here.
			response = (T) arg;
			logger.info("DumpObserver (flags {}) update with status {}", this.flags, response.getStatusline());

			// Output order is fixed: status line, status code, headers, then body, each printed
			// only when its flag is set.
			if (hasFlag(DUMP_STATUSLINE)) {
				System.out.println(response.getStatusline().toString());				
			}

			if (hasFlag(DUMP_STATUSCODE)) {
				System.out.println(response.getStatusline().getStatusCode());				
			}
			
			if (hasFlag(DUMP_HEADERS)) {
				for (Header h : response.getResponse().getAllHeaders()) {
					System.out.println(h.toString());
				}
			}

			if (hasFlag(DUMP_BODY)) {
				String body = response.getBody();
				if (body != null) {
					if (hasFlag(DUMP_PRETTY)) {
						Header typeHeader = response.getResponse().getFirstHeader(HttpHeaders.CONTENT_TYPE);
						if (typeHeader != null) {
							// Case-sensitive substring test, so "application/json; charset=utf-8"
							// selects JSON formatting.
							if (typeHeader.getValue().contains("json")) {					
								System.out.println(prettyJson(body));									
							} else if (typeHeader.getValue().contains("xml")) {
								logger.warn("XML pretty printing is not supported yet");
								System.out.println(body);								
							} else {
								logger.warn("No pretty printing rules defined for {} {}", HttpHeaders.CONTENT_TYPE, typeHeader.getValue());
								System.out.println(body);
							}
						} else {
							logger.warn("{} cannot be find for pretty printing", HttpHeaders.CONTENT_TYPE);
							System.out.println(body);														
						}
					} else {
						System.out.println(body);
					}
				} else {
					System.out.println("<NULL BODY>");
				}
			}
		}
	}
	
	/**
	 * Produces nicely formatted JSON for display with System.out.println(String)
	 * 
	 * @param json
	 * @return formated JSON string or input json if it could not be formatted
	 */
	private String prettyJson(String json) {
		// readObject accepts only a top-level JSON object. Invalid text, an array or any other
		// failure is logged, and the body is returned unchanged.
		String res = json;
		
		try (JsonReader jsonReader = Json.createReader(new StringReader(json))) {
			Map<String, Object> config = new HashMap<String, Object>(1);
			config.put(JsonGenerator.PRETTY_PRINTING, true);
			
			StringWriter stWriter = new StringWriter();
			JsonWriter jsonWriter = Json.createWriterFactory(config)
					.createWriter(stWriter);
			
			jsonWriter.writeObject(jsonReader.readObject());
			// Closing the writer pushes the formatted text into stWriter before toString reads it.
			jsonWriter.close();
			
			res = stWriter.toString();			
		} catch (JsonParsingException e) {
			logger.error("Cannot parse JSON for pretty printing", e);
			res = json;
		} catch (Exception e) {
			logger.error("JSON pretty print error", e);
			res = json;
		}
		
		return res;
	}
}
