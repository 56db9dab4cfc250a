package com.lanvebex.i3dx.appsmodel.matrix;

import com.lanvebex.i3dx.appsmodel.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * class to store the object attribute.
 */
public class Attribute {

    /**
     * @value name attribute name
     * @value values attribute value [list]
     * @value multivalue flag to  attribute single or multi value
     * @value updated flag to state that the attribute was updated
     **/
    private String name;
    private List<String> values;
    private boolean multivalue;
    private boolean updated;


    /**
     * @return name attribute name
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return multivalue flag for attribute
     */
    public boolean isMultivalue() {
        return multivalue;
    }

    public void setMultivalue(boolean multivalue) {
        this.multivalue = multivalue;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }


    /**
     * Returns the first value, or "" when the list is empty or that value is null.
     */
    public String getValue() {
        if(values!=null && !values.isEmpty()){
            String v = values.get(0);
            if(v!=null)
                return v;
            return "";
        }
        return "";
    }

    /**
     * @return values all attribute values
     */
    public List<String> getValues() {
        return values;
    }

    /**
     * @value value attribute value
     */
    public void setValue(String value) {

        if(multivalue){
            if(!values.contains(value)) {
                values.add(value);
                updated = true;
            }
        } else {
            values.clear();
            values.add(value);
            updated = true;
        }
    }


    /**
     * @value values the list of attribute values
     */
    public void setValues(List<String> values) {
        // This is ignored when the attribute is single valued.
        if(multivalue)
           for(String v : values){
              setValue(v);
           }
    }


    /**
     *  reset / clean the values list
     */
    public void clear (){
        values.clear();
        updated = true;
    }

    /**
     * @value value value to be removed
     */
    public void removeValue(String value) {

        if(multivalue)
        {
            // Every equal entry is removed, so duplicates from the copy constructor go too. A null
            // entry in the list throws here.
            for(Iterator<String> iterator = values.iterator();iterator.hasNext();) {
                String memberName = iterator.next();
                if(memberName.equals(value)) {
                    iterator.remove();
                    updated = true;
                }
            }
        }
    }


    public void removeValues(List<String> values) {
        if(multivalue)
            for(String v : values){
                removeValue(v);
            }
    }


    /**
     * Constructors
     * @value name attribute name
     */
    public Attribute(String name, boolean multivalue) {
        this.name = name;
        this.values = new ArrayList<>();
        this.multivalue = multivalue;
        this.updated = false;
    }

    public Attribute(String name) {
        this(name,false);
    }

    public Attribute(Attribute attr) {

        this(attr.getName(), attr.isMultivalue());
        this.values.addAll(attr.getValues());
    }

    /**
     * The name and values are taken from the source, but the multivalue flag is kept, and the
     * attribute is marked not updated.
     */
    public void hydrate(Attribute attr) {

        this.name = attr.getName();
        this.values.clear();
        this.values.addAll(attr.getValues());
        this.updated = false;
    }

    @Override
    public String toString(){

        return "Attribute{" +
               "name="+name +
               ", values="+Util.dump(values) +
               ", multivalue=" +multivalue +
               ", updated="+updated +
            '}';
    }
}
