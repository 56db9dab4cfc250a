/**
 * Binds this package's XML types to one namespace and qualifies their element names with it.
 */
@XmlSchema(namespace = "http://www.3ds.com/ds6w/Tags", elementFormDefault = XmlNsForm.QUALIFIED)
package com.lanvebex.i3dx.rest.tagentity;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
