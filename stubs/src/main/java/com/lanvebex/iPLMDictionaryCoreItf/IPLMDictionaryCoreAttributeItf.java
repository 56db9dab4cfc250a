/*
 * Stand-in for the PLM core dictionary (iPLMDictionaryCoreItf): each name is a type of its own whose
 * attributes are its kernel attributes, named "Type.attribute"; the basic ones are the object fields
 * (see README: stubs/).
 */
package com.lanvebex.iPLMDictionaryCoreItf;

import java.util.Set;

import matrix.db.Context;

public interface IPLMDictionaryCoreAttributeItf {
    Set<String> BASICS = Set.of("name", "revision", "type", "policy", "vault", "owner", "organization", "project",
            "current", "description", "originated", "modified", "physicalid");
    String getName();
    String getOwnerName();
    default String getFullName(Context context) { return isBasicAttribute() ? getName() : getOwnerName() + "." + getName(); }
    default String getType(Context context) { return "String"; }
    default boolean isBasicAttribute() { return BASICS.contains(getName()); }
    default boolean isMultiValuated(Context context) { return false; }
}
