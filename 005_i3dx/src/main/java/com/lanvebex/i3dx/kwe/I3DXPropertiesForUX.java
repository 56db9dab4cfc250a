/*
 * Stores UX hints per attribute (visibility, read-only, authorized values, notification and help
 * values) in a two-level map that the implementing class supplies through getAllProperties. Each
 * setter writes into that map and creates an attribute's inner map on first use, and each getter
 * reads back from it, so the implementer's map is the only state. Typed getters cast what was
 * stored, so a value must go under the right property key with the matching type.
 */
package com.lanvebex.i3dx.kwe;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/***
 * 
 * Interface to handle "kind of properties" on attributes for UX
 * 
 */
public interface I3DXPropertiesForUX {

	public static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXProxyForUX.class);

	/**
	 * These names are the inner-map keys; setAttributeProperties and setAllProperties store raw
	 * maps directly, so those maps must use the same spelling.
	 */
	public static final String PROPERTY_VISIBILITY = "Visibility";
	public static final String PROPERTY_READONLY = "ReadOnly";
	public static final String PROPERTY_AUTHORIZEDVALUES = "AuthorizedValues";	
	public static final String PROPERTY_NOTIFICATION = "Notification";
	public static final String PROPERTY_HELPVALUES = "HelpValues";

	default public void setVisibilityProperty(String attributeName, boolean value) {
		LOGGER.debug("I3DXPropertiesForUX.setVisibilityProperty on " + attributeName);
		setProperty(attributeName, PROPERTY_VISIBILITY, value);
	}

	default public void setReadOnlyProperty(String attributeName, boolean value) {
		LOGGER.debug("I3DXPropertiesForUX.setReadOnlyProperty on " + attributeName);
		setProperty(attributeName, PROPERTY_READONLY, value);
	}

	default public void setAuthorizedValuesProperty(String attributeName, List<String> value) {
		LOGGER.debug("I3DXPropertiesForUX.setAuthorizedValuesProperty on " + attributeName);
		setProperty(attributeName, PROPERTY_AUTHORIZEDVALUES, value);
	}

	default public void setNotificationProperty(String attributeName, Map<Integer, String> value) {
		LOGGER.debug("I3DXPropertiesForUX.setNotificationProperty on " + attributeName);
		setProperty(attributeName, PROPERTY_NOTIFICATION, value);
	}

	default public void setHelpValuesProperty(String attributeName, List<String> value) {
		LOGGER.debug("I3DXPropertiesForUX.setHelpValuesProperty on " + attributeName);
		setProperty(attributeName, PROPERTY_HELPVALUES, value);
	}

	/**
	 * If the attribute already has an inner map, that map is updated in place and any earlier
	 * value of this property is replaced; otherwise a new HashMap holding just this entry is
	 * added.
	 */
	private void setProperty(String attributeName, String propertyName, Object value) {
		LOGGER.debug("I3DXPropertiesForUX.setProperty " + propertyName + " on " + attributeName);
		if (getAllProperties().containsKey(attributeName)) {
			LOGGER.debug("warning overwriting property {} with value {} for attribute {}", propertyName, value, attributeName);
			getAllProperties().get(attributeName).put(propertyName, value);
		} else {
			LOGGER.debug("adding new entry for attribute {}", attributeName);
			Map<String, Object> attributeProperties = new HashMap<>();
			attributeProperties.put(propertyName, value);
			getAllProperties().put(attributeName, attributeProperties);
		}
	}

	/**
	 * Keys already set for the attribute are overwritten by those in values and other keys stay;
	 * the new-map branch copies values, so later changes to the caller's map don't reach this
	 * object.
	 */
	default public void setAttributeProperties(String attributeName, Map<String, Object> values) {
		LOGGER.debug("I3DXPropertiesForUX.setPropertiesForAttribute {}", attributeName);
		if (getAllProperties().containsKey(attributeName)) {
			LOGGER.debug("warning overwriting properties for attribute {}", attributeName);
			getAllProperties().get(attributeName).putAll(values);
		} else {
			Map<String, Object> newAttributeProperties = new HashMap<>();
			newAttributeProperties.putAll(values);
			getAllProperties().put(attributeName, newAttributeProperties);
		}
	}

	/**
	 * Replaces per attribute, not per property: an attribute present in values gets the given
	 * inner map itself, not a copy, in place of its old one, while attributes absent from values
	 * keep theirs.
	 */
	default public void setAllProperties(Map<String, Map<String, Object>> values) {
		LOGGER.debug("I3DXPropertiesForUX.setProperties");
		if (!getAllProperties().isEmpty()) {
			LOGGER.debug("warning properties list not null, overwriting");
		}
		getAllProperties().putAll(values);
	}

	/**
	 * Accepts a Boolean or a String; a missing property or any other type gives false, and a
	 * string gives true only for "true" in any case, so "yes" or "1" read as false.
	 */
	default public boolean getVisibilityProperty(String attributeName) {
		LOGGER.debug("I3DXPropertiesForUX.getVisibilityProperty on " + attributeName);

		Object property = getProperty(attributeName, PROPERTY_VISIBILITY);
		boolean result = false;
		if (property instanceof Boolean) {
			result = (boolean) property;
		} else if (property instanceof String) {
			result = Boolean.parseBoolean((String) property);
		}
		return result;
	}

	/**
	 * Same conversion as visibility: absent, non-Boolean and non-String values yield false.
	 */
	default public boolean getReadOnlyProperty(String attributeName) {
		LOGGER.debug("I3DXPropertiesForUX.getReadOnlyProperty on " + attributeName);

		Object property = getProperty(attributeName, PROPERTY_READONLY);
		boolean result = false;
		if (property instanceof Boolean) {
			result = (boolean) property;
		} else if (property instanceof String) {
			result = Boolean.parseBoolean((String) property);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	default public List<String> getAuthorizedValuesProperty(String attributeName) {
		LOGGER.debug("I3DXPropertiesForUX.getAuthorizedValuesProperty on " + attributeName);
		return (List<String>) getProperty(attributeName, PROPERTY_AUTHORIZEDVALUES);
	}

	@SuppressWarnings("unchecked")
	default public Map<Integer, String> getNotificationProperty(String attributeName) {
		LOGGER.debug("I3DXPropertiesForUX.getNotificationProperty on " + attributeName);
		return (Map<Integer, String>) getProperty(attributeName, PROPERTY_NOTIFICATION);
	}

	@SuppressWarnings("unchecked")
	default public List<String> getHelpValuesProperty(String attributeName) {
		LOGGER.debug("I3DXPropertiesForUX.getHelpValuesProperty on " + attributeName);
		return (List<String>) getProperty(attributeName, PROPERTY_HELPVALUES);
	}

	/**
	 * Returns null both when the attribute has no entry and when the property is unset for it;
	 * hasProperty tells those cases apart.
	 */
	private Object getProperty(String attributeName, String propertyName) {
		LOGGER.debug("I3DXPropertiesForUX.getProperty " + propertyName + " on " + attributeName);
		Object property = null;
		if (getAllProperties().containsKey(attributeName)) {
			Map<String, Object> attributeProperties = getAllProperties().get(attributeName);
			property = attributeProperties.get(propertyName);
		}
		return property;
	}

	default public Map<String, Object> getAttributeProperties(String attributeName) {
		LOGGER.debug("I3DXPropertiesForUX.getAttributeProperties for " + attributeName);
		if (getAllProperties().containsKey(attributeName)) {
			// The live inner map is returned, so callers' changes alter this object's properties.
			return getAllProperties().get(attributeName);
		}
		return Collections.emptyMap();
	}

	/**
	 * The implementing object's own map of properties per attribute, which every method here reads
	 * and writes; the map itself, not a copy.
	 */
	public Map<String, Map<String, Object>> getAllProperties();

	/**
	 * A property stored with a null value still counts as present, since only key membership is
	 * tested.
	 */
	default public boolean hasProperty(String attributeName, String propertyName) {
		if (getAllProperties().containsKey(attributeName)) {
			Map<String, Object> attributeMap = getAllProperties().get(attributeName);
			if (attributeMap.containsKey(propertyName)) {
				return true;
			} else {
				LOGGER.debug("property {} not defined for this attribute {}", propertyName, attributeName);
			}
		} else {
			LOGGER.debug("no properties defined for this attribute {}", attributeName);
		}
		return false;
	}
}
