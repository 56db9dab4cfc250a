/**
 * Places this package's types in one XML namespace and qualifies their local elements.
 */
@XmlSchema(namespace = "http://www.3ds.com/ds6w/AppsMngt", elementFormDefault = XmlNsForm.QUALIFIED)
package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
