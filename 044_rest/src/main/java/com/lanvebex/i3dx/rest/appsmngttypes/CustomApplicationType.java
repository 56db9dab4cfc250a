package com.lanvebex.i3dx.rest.appsmngttypes;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type CustomApplicationType of the AppsMngt schema (written from the members its users call).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomApplicationType")
public class CustomApplicationType {
}
