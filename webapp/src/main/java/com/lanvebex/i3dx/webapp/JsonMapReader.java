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
 * Reads a JSON object request body into the Map that a Modeler takes as its entity parameter (e.g. 044's
 * /api/v1/platform/{id}/agreement); JSON-P values and text are left to Jersey's own readers. JsonEntityWriter
 * registers it.
 */
@Consumes(MediaType.APPLICATION_JSON)
public class JsonMapReader implements MessageBodyReader<Map<String, Object>> {

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return Map.class.equals(type);
	}

	@Override
	public Map<String, Object> readFrom(Class<Map<String, Object>> type, Type genericType, Annotation[] annotations,
			MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream in) {
		return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), genericType);
	}
}
