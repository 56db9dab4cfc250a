package com.lanvebex.i3dx.webapp;

import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.xml.namespace.QName;

import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyWriter;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSchema;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Writes as XML the project's JAXB types that the Modelers answer without a root element (schema types such as
 * PlatformList): as the element their package's ObjectFactory declares for them, the type's name in the package's
 * namespace. Types with a root element are left to Jersey's JAXB writers. JsonEntityWriter registers it.
 */
@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML })
public class XmlTypeEntityWriter implements MessageBodyWriter<Object> {

	/** One JAXB context a type, made at its first answer. */
	private final java.util.Map<Class<?>, JAXBContext> contexts = new java.util.concurrent.ConcurrentHashMap<>();

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Types that have a root element, and types outside com.lanvebex., fall through to
		// Jersey's JAXB writers.
		return type.getName().startsWith("com.lanvebex.") && type.isAnnotationPresent(XmlType.class)
				&& !type.isAnnotationPresent(XmlRootElement.class);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void writeTo(Object entity, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream out) {
		XmlSchema schema = type.getPackage().getAnnotation(XmlSchema.class);
		String name = type.getAnnotation(XmlType.class).name();
		// A package without @XmlSchema gives the element an empty namespace.
		QName element = new QName(schema == null ? "" : schema.namespace(), name.isEmpty() ? type.getSimpleName() : name);
		try {
			// get then put is not atomic, so two first answers at once may each build a context.
			// The later put wins, and both contexts work.
			JAXBContext context = contexts.get(type);
			if (context == null) {
				context = JAXBContext.newInstance(type);
				contexts.put(type, context);
			}
			// A new Marshaller is made on every call, since a Marshaller is not thread-safe while
			// the shared JAXBContext is. The JAXBElement wrapper supplies the root element that
			// the type lacks; without it marshal fails.
			context.createMarshaller().marshal(new JAXBElement(element, type, entity), out);
		} catch (JAXBException e) {
			// A JAXB failure becomes a WebApplicationException, answered as 500.
			throw new WebApplicationException(e);
		}
	}
}
