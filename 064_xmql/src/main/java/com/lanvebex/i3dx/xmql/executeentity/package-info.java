/**
 * Binds this package's classes to the query namespace and namespace-qualifies their local elements
 * too.
 */
@XmlSchema(namespace = "http://www.3ds.com/xmql/query", elementFormDefault = XmlNsForm.QUALIFIED)
package com.lanvebex.i3dx.xmql.executeentity;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
