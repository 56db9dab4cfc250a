package com.lanvebex.i3dx.webapp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import jakarta.json.JsonValue;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyWriter;

import org.glassfish.jersey.internal.spi.AutoDiscoverable;

/**
 * Writes the project's business objects (and collections of them) and the bare booleans that the
 * Modelers answer as JSON, by their fields (Gson), also from the methods that produce text (e.g. their error objects);
 * JSON-P values and text are left to Jersey's own writers. Every Modeler gets it through Jersey's auto-discovery
 * (META-INF/services).
 */
@Produces({ MediaType.APPLICATION_JSON, "application/ds-json", MediaType.TEXT_PLAIN, MediaType.TEXT_HTML })
public class JsonEntityWriter implements MessageBodyWriter<Object>, AutoDiscoverable {

	/** The objects' formatters (e.g. the date format of kernel objects) are tools, not data: left out. */
	private final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			// Any field whose declared type is a java.text.Format or a subclass of it (such as
			// SimpleDateFormat) is skipped wherever it appears, in nested objects too.
			return java.text.Format.class.isAssignableFrom(f.getDeclaredClass());
		}

		@Override
		public boolean shouldSkipClass(Class<?> type) {
			return false;
		}
	}).create();

	@Override
	public void configure(FeatureContext context) {
		// The three providers come in together, so the XML writer and the Map reader need no
		// META-INF/services entry of their own.
		context.register(JsonEntityWriter.class);
		context.register(XmlTypeEntityWriter.class);
		context.register(JsonMapEntityReader.class);
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// JSON-P values are Collections or Maps too (a JsonArray is a List, a JsonObject a Map),
		// so they are excluded here and stay with Jersey's JSON-P writer. A Map or Collection of
		// any other kind is written by Gson.
		return type.getName().startsWith("com.lanvebex.") || type == Boolean.class
				|| (Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type)) && !JsonValue.class.isAssignableFrom(type);
	}

	@Override
	public void writeTo(Object entity, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream out) throws IOException {
		// The output is always UTF-8, whatever charset the media type names.
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		// genericType is passed so that the element types of a List<X> are written as X, not as
		// the runtime class of the raw collection.
		gson.toJson(entity, genericType, writer);
		// Flushed, not closed: the OutputStreamWriter buffers bytes, and the stream itself belongs
		// to Jersey.
		writer.flush();
	}
}
