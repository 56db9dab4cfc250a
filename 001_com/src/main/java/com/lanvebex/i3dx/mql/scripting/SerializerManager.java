/*
 * Converts runtime objects to and from strings, picked by a type name. Fixed names use built-in
 * serializers. Any other name is loaded as a class with Class.forName and used as a Serializer.
 * Both methods match the same names, except that NavigationSetWithConnections can only be
 * serialized.
 */
package com.lanvebex.i3dx.mql.scripting;

import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.internal.NavigationSetWithConnections;
import com.lanvebex.i3dx.completion.scripting.ConfigurationSerializer;
import com.lanvebex.i3dx.completion.scripting.FiltersSerializer;
import com.lanvebex.i3dx.completion.scripting.NavigationSetSerializer;
import com.lanvebex.i3dx.completion.scripting.NavigationSetWithConnectionsSerializer;

import java.util.List;
import java.util.Map;

public final class SerializerManager {
    /**
     * Constructor - non public
     */
    private SerializerManager() {
        // Nothing to do here
    }

    /**
     * Deserialize an object from a String
     * @param javaType
     * @param deserial
     * @return The deserialized object
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    public static Object deserialize(String javaType, String deserial)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Object retour = null;
        // Switching on a String throws NullPointerException when javaType is null.
        switch (javaType) {
        case "String":
            // Plain strings pass through unchanged, so null data gives null.
            retour = deserial;
            break;
        case "StringList":
            retour = new StringListSerializer().deserialize(deserial);
            break;
        case "NavigationSet":
            retour = new NavigationSetSerializer().deserialize(deserial);
            break;
        case "NavigationSetWithConnections":
            // Deserializing this type is refused with IllegalAccessException, although serialize
            // supports it.
            throw new IllegalAccessException("Deserialization on NavigationSetWithConnections objects is not allowed");
        case "Configurations":
            retour = new ConfigurationSerializer().deserialize(deserial);
            break;
        case "Filters":
            retour = new FiltersSerializer().deserialize(deserial);
            break;
        default:
            // The class needs an accessible no-argument constructor; one that does not implement
            // Serializer fails with ClassCastException on the next line.
            retour = Class.forName(javaType).newInstance();
            retour = ((Serializer<?>) retour).deserialize(deserial);
            break;
        }
        return retour;
    }

    /**
     * Built-in type names are matched first, as in deserialize; any other value is treated as a
     * fully qualified class name.
     */
    public static String serialize(Object object, String javaType)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        String retour = null;
        switch (javaType) {
        case "String":
            // The casts here are unchecked against the real element types, so a wrong object shows
            // up as ClassCastException either here or inside the serializer.
            retour = (String) object;
            break;
        case "StringList":
            retour = new StringListSerializer().serialize((List<String>) object);
            break;
        case "NavigationSet":
            retour = new NavigationSetSerializer().serialize((NavigationSet) object);
            break;
        case "Configurations":
            retour = new ConfigurationSerializer().serialize((Map<String, com.lanvebex.i3dx.completion.api.FiltersData>) object);
            break;
        case "NavigationSetWithConnections":
            retour = new NavigationSetWithConnectionsSerializer().serialize((NavigationSetWithConnections) object);
            break;
        case "Filters":
            retour = new FiltersSerializer().serialize((Map<String, com.lanvebex.i3dx.completion.api.FiltersData>) object);
            break;
        default:
            // A new serializer instance is created on every call; nothing is cached between calls.
            Object serializer = Class.forName(javaType).newInstance();
            retour = ((Serializer<Object>) serializer).serialize(object);
            break;
        }
        return retour;
    }
}
