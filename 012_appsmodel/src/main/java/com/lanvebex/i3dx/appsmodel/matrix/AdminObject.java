/*
 * Holds a typed, named admin entry with a string property map and a record of which property names
 * were set since the last reset. Every property setter writes the map and records the name
 * together, so getUpdatedPropertiesMap can rebuild only the changed entries. The copy constructor
 * and hydrate copy properties and then clear that record, so copied values do not count as
 * changes. Equality and hash use only type and name. exists and delete hand the object to a
 * Matrix, and toString, dumplight and dump render it as text.
 */
package com.lanvebex.i3dx.appsmodel.matrix;

import com.calnera.apps.domain.util.FrameworkException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class AdminObject {

    protected String name;
    protected String type;

    /**
     * Both collections are final and are created in the no-argument constructor, which every other
     * constructor calls first through this().
     */
    protected final Map<String, String> properties;
    protected final Set<String> updatedProperties;

    public final String getType() {
        return type;
    }
    public final void setType(String type) {
        this.type = type;
    }

    public final String getName() {
        return name;
    }
    public final void setName(String name) {
        this.name = name;
    }

    public final Map<String, String> getProperties() {
        return Collections.unmodifiableMap(properties);
    }
    /**
     * A missing name and a name mapped to null both come back as "", so callers cannot tell either
     * from a property set to empty.
     */
    public final String getProperty(String name) {
        String value = properties.get(name);
        return (value != null ? value : "");
    }
    public final void setProperty(String name) {
        updatedProperties.add(name);
        properties.put(name, "");
    }
    public final void setProperty(String name, String value) {
        updatedProperties.add(name);
        properties.put(name, value);
    }
    public final void setProperties(Map<String, String> newprops) {
        properties.putAll(newprops);
        updatedProperties.addAll(newprops.keySet());
    }
    /**
     * Reads the other object's map directly, so all of its properties, updated or not, are copied
     * and marked updated here.
     */
    public final void setProperties(AdminObject otherObject) {
        Map<String, String> props = otherObject.properties;
        properties.putAll(props);
        updatedProperties.addAll(props.keySet());
    }

    public final Set<String> getUpdatedProperties() {
        return Collections.unmodifiableSet(updatedProperties);
    }
    /**
     * Builds a new map on each call from the recorded names; the setter that recorded each name
     * also put it into properties. Example: after setProperty("a","1"), resetUpdatedProperties and
     * setProperty("b","2"), the result is {b=2}.
     */
    public final Map<String, String> getUpdatedPropertiesMap() {
        Map<String, String> updated = new HashMap<>();
        for (String pname : updatedProperties)
            updated.put(pname,properties.get(pname));
        return updated;
    }
    public final void resetUpdatedProperties() {
        updatedProperties.clear();
    }


    @Override
    public int hashCode() {
        // Example: with type and name both null, Objects.hashCode gives 0 for each, so the result
        // is 97 * (97 * 7) = 65863.
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.type);
        hash = 97 * hash + Objects.hashCode(this.name);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AdminObject other = (AdminObject) obj;
        if (!this.hasName() || !this.hasType()) {
            return false;
        }
        return Objects.equals(this.name, other.name) && Objects.equals(this.type, other.type);
    }

    public AdminObject() {
        type = null;
        name = null;
        updatedProperties = new HashSet<>();
        properties = new HashMap<>();
    }
    public AdminObject(AdminObject otherAO) {
        // Type and name are copied only when non-empty, so an empty or null value on the source
        // leaves them null here.
        this();
        if (otherAO.hasType()) setType(otherAO.getType());
        if (otherAO.hasName()) setName(otherAO.getName());
        setProperties(otherAO);
        resetUpdatedProperties();
    }
    public AdminObject(String type) {
        this();
        this.type = type;
    }
    public AdminObject(String type, String name) {
        this();
        this.type = type;
        this.name = name;
    }
    public boolean exists(Matrix mx) throws MQLException {
        return mx.exists(this);
    }
    public void delete(Matrix mx) throws MQLException, FrameworkException {
        mx.delete(this);
    }

    public final boolean hasType() {
        return (type != null && ! type.isEmpty());
    }
    public final boolean hasName() {
        return (name != null && ! name.isEmpty());
    }

    /**
     * Unlike setProperties, this clears properties first, so afterwards only the source's
     * properties remain; type and name are kept when the source's are empty.
     */
    public void hydrate(AdminObject otherAO) {
        if (otherAO.hasType()) setType(otherAO.getType());
        if (otherAO.hasName()) setName(otherAO.getName());
        properties.clear();
        setProperties(otherAO);
        resetUpdatedProperties();
    }

    @Override
    public String toString() {
        if (hasName()) return getName();
        return dumplight();
    }
    public String dumplight() {
        final StringBuilder dumpOut = new StringBuilder();
        dumpOut.append("AO{");
        if (hasType()) dumpOut.append(type).append(",");
        if (hasName()) dumpOut.append(name).append(",");
        // Drops the trailing comma. Example: type "Role" and name "Admin" give "AO{Role,Admin}";
        // with neither set no comma is found and the result is "AO{}".
        if (dumpOut.lastIndexOf(",") > 0) dumpOut.setLength(dumpOut.length()-1);
        dumpOut.append("}");
        return (dumpOut.toString());
    }
    public String dump() {
        final StringBuilder dumpOut = new StringBuilder();
        dumpOut.append("AdminObject{\n");
        dumpOut.append("type      = ").append(type).append("\n");
        dumpOut.append("name      = ").append(name).append("\n");
        if (! properties.isEmpty()) {
            dumpOut.append("prop      = {\n");
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                dumpOut.append("\t").append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
            }
            dumpOut.append("}\n");
        }
        if (! updatedProperties.isEmpty()) {
            dumpOut.append("updated   = [");
            for (String pname : updatedProperties) {
                dumpOut.append(pname).append("; ");
            }
            // This branch runs only after at least one name was written, so the final "; " is
            // always there to remove.
            dumpOut.setLength(dumpOut.length()-2);
            dumpOut.append("]\n");
        }
        dumpOut.append("}");
        return (dumpOut.toString());
    }
}
