/*
 * Keeps one Attribute per name and creates entries on demand: setAttribute adds single-valued
 * ones, and setAttributeMultivalue adds multivalued ones or switches existing ones to multivalued.
 * Reads of an absent name return "" or an empty list instead of null. Change tracking lives in
 * each Attribute's updated flag: hasUpdated scans the flags and resetUpdated clears them all,
 * while hydrate copies values in without marking them updated.
 */
package com.lanvebex.i3dx.appsmodel.matrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Representation of object attribute map [string, attribute]
 * map with key the attribute name and attribute object.
 *
 */
public class Attributes {

private Map<String, Attribute> attributes;


    public Attributes() {
        attributes = new HashMap<>();
    }

    /**
     * A non-null map is stored as is, not copied, so later changes made through either reference
     * show up in both.
     */
    public Attributes(Map<String, Attribute> attributes) {
        if(attributes!=null)
            this.attributes = attributes;
        else
            this.attributes = new HashMap<String, Attribute>();
    }

    public void clear(){
        attributes.clear();
    }
    public Set<String> keySet(){
        return attributes.keySet();
    }
    public Map<String, Attribute> getAttributes() {
        return attributes;
    }

    public String getAttribute(String name) {
        Attribute att = attributes.get(name);
        if(att==null) return "";
        return att.getValue();
    }

    /**
     * For a present name this is the Attribute's own list, so adding to it changes the stored
     * values; for an absent name a new empty list is returned and nothing is stored.
     */
    public List<String> getAttributeMultivalue(String name){
        Attribute att = attributes.get(name);
        if(att==null) return new ArrayList<String>();
        return att.getValues();
    }

    public void setAttribute(String name){

        Attribute att = attributes.get(name);
        if(att==null) {
            att = new Attribute(name);
            attributes.put(name, att);
        }
    }

    /**
     * If the stored attribute is multivalued, setValue appends the value when it is absent instead
     * of replacing. Example: stored multivalued [x] and value "y" give [x, y], while a
     * single-valued one gives [y].
     */
    public void setAttribute(String name, String value){

        Attribute att = attributes.get(name);
        if(att==null) {
            att = new Attribute(name);
            attributes.put(name, att);
        }
        att.setValue(value);
    }

    public void setAttributeMultivalue(String name){

        Attribute att = attributes.get(name);
        if(att==null) {
            att = new Attribute(name, true);
            attributes.put(name, att);
        }
        att.setMultivalue(true);
    }

    public void setAttributeMultivalue(String name, String value){

        Attribute att = attributes.get(name);
        if(att==null) {
            att = new Attribute(name, true);
            attributes.put(name, att);
        }
        att.setMultivalue(true);
        att.setValue(value);
    }

    public void setAttributeMultivalue(String name, List<String> values){

        Attribute att = attributes.get(name);
        if(att==null) {
            att = new Attribute(name, true);
            attributes.put(name, att);
        }
        att.setMultivalue(true);
        // setValues adds only values not already present. Example: stored [a] and values [a, b]
        // give [a, b].
        att.setValues(values);
    }

    /**
     * A single-valued source passes only its first value, or "" when it has none; a multivalued
     * source is merged into any existing list rather than replacing it.
     */
    public void setAttributes(Attributes attrs){

        for(Map.Entry<String, Attribute> entry: attrs.attributes.entrySet()){

            String name = entry.getKey();
            Attribute attr = entry.getValue();

            if(attr.isMultivalue()){
                setAttributeMultivalue(name, attr.getValues());
            }
            else{
                setAttribute(name, attr.getValue());
            }
        }
    }

    public void clearAttribute(String name){

        Attribute att = attributes.get(name);
        if(att!=null){
            att.clear();
        }
    }

    /*
      look for an existing attribute with a non-empty value
     */

    public boolean hasAttribute(String name){

        // Only the first value is tested, so an attribute whose first value is "" counts as
        // absent.
        Attribute att = attributes.get(name);
        if(att!=null){
            return !att.getValue().isEmpty();
        }
        return false;
    }

    public boolean hasUpdated(){
        for(Map.Entry<String, Attribute> entry : attributes.entrySet()){

            Attribute attr = entry.getValue();
            if(attr.isUpdated()){
               return true;
            }
        }
        return false;
    }

    public void resetUpdated(){
        for(Map.Entry<String, Attribute> entry : attributes.entrySet()){

            Attribute attr = entry.getValue();
            attr.setUpdated(false);
        }
    }

    /**
     * Hydrate attributs with another set
     * @param attrs the source Attributs
     */
    public void hydrate(Attributes attrs) {

        // Names present only in this map are left untouched. An existing target keeps its own
        // multivalue flag, while Attribute.hydrate replaces its values and clears updated.
        for(Map.Entry<String, Attribute> entry : attrs.getAttributes().entrySet()){

            String sname = entry.getKey();
            Attribute tattr = attributes.get(sname);
            if(tattr!=null)
                tattr.hydrate(entry.getValue());
            else
                attributes.put(sname, new Attribute(entry.getValue()));
        }
    }
}
