package com.lanvebex.i3dx.rest.tagentity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * JAXB type predicateList of the tags schema; its users (ObjectFactory and the types that hold it) read none of
 * its members.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "predicateList")
public class PredicateList
{
}
