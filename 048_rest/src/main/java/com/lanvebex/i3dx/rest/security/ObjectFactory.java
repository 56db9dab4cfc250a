package com.lanvebex.i3dx.rest.security;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the
 * com.lanvebex.i3dx.rest.security package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java
 * representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type
 * definitions, element declarations and model groups. Factory methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package:
	 * com.lanvebex.i3dx.rest.security
	 *
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link CheckAccessOutput }
	 *
	 */
	public CheckAccessOutput createCheckAccessOutput() {
		// JAXB looks up this registry to build CheckAccessOutput instances when unmarshalling.
		return new CheckAccessOutput();
	}

	/**
	 * Create an instance of {@link UriElem }
	 *
	 */
	public UriElem createUriElem() {
		// UriElem entries for inputObjectList are created through this method.
		return new UriElem();
	}

	/**
	 * Create an instance of {@link CheckAccessInput }
	 *
	 */
	public CheckAccessInput createCheckAccessInput() {
		// Returns a fresh instance whose inputObjectList is still null until first accessed.
		return new CheckAccessInput();
	}

}
