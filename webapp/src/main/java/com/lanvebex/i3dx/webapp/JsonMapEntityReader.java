package com.lanvebex.i3dx.webapp;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.gson.Gson;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyReader;

/**
 * Reads a JSON object request body into the Map that a Modeler's method takes (e.g. 044's /business/app),
 * by Gson; JSON-P values are left to Jersey's own readers. JsonEntityWriter registers it.
 */
@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
public class JsonMapEntityReader implements MessageBodyReader<Map<String, Object>> {

	private final Gson gson = new Gson();

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Only a parameter declared exactly as Map matches. HashMap and JsonObject (a Map) are not
		// Map.class, so a JsonObject parameter still goes to JSON-P.
		return type == Map.class;
	}

	@Override
	public Map<String, Object> readFrom(Class<Map<String, Object>> type, Type genericType, Annotation[] annotations,
			MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream in) {
		// Gson turns JSON numbers in Object values into Double. An empty body reads as null. The
		// stream is not closed here.
		return gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), genericType);
	}
}
