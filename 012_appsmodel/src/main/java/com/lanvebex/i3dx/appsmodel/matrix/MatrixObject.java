package com.lanvebex.i3dx.appsmodel.matrix;

import com.lanvebex.i3dx.appsmodel.util.Util;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation of a Matrix object. Doesn't hold the creation context. Might be outdated (no DB refresh)
 *
 */
public abstract class MatrixObject implements IMatrixObject {
    
    private static final Logger logger = LoggerFactory.getLogger(MatrixObject.class);
    
    /**
     * Used only to render created and modified dates in dump output.
     */
    protected DateFormat dateformat = DateFormatUtil.getGenericDateFormat();

    protected String id = null;
    protected String type = null;
    protected Date created = null;
    protected Date modified = null;
    protected Attributes attributes = new Attributes();

    /**
     * Returns a matrix id
     * 
     * @return matrix object id 
     */
    @Override
    public final String getId() {
        return id;
    }
    
    /**
     * Sets an matrix ID
     * 
     * @param id matrix object id 
     */
    @Override
    public final void setId(String id) {
        this.id = id;
    }
    
    /**
     * Checks if the object has an id
     * 
     * @return true if id is not empty, false otherwise
     */
    @Override
    public final boolean hasId() {
        // Both null and "" count as having no id.
        return id != null && ! id.isEmpty();
    }
    
    /**
     * Returns a matrix object type like Document, Relationship, Person 
     * 
     * @return matrix object type 
     */
    @Override
    public final String getType() {
        return type;
    }
    
    /**
     * Sets an matrix object type
     * 
     * @param type matrix object type 
     */
    @Override
    public final void setType(String type) {
        this.type = type;
    }
    
    /**
     * Checks if type isn't empty
     * 
     * @return true if type is set, false otherwise
     */
    @Override
    public final boolean hasType() {
        return type != null && ! type.isEmpty();
    }

    /**
     * Returns a matrix object creation date
     * 
     * @return matrix object creation date
     */
    @Override
    public final Date getCreated() {
        return created;
    }
    
    /**
     * Sets a matrix object creation date
     * 
     * @param date matrix object creation date
     */
    @Override
    public final void setCreated(Date date) {
        this.created = date;
    }
    
    /**
     * Checks if the creation date is set
     * 
     * @return true if set, false otherwise
     */
    @Override
    public final boolean hasCreationDate() {
        return created != null;
    }
    
    @Override
    public final void setCreated(String text) {
        try {
            // A string that fails to parse leaves the creation date unset (null) rather than
            // throwing, so hasCreationDate then returns false.
            created = DateFormatUtil.parseGeneric(text);
        }
        catch (MatrixException ex) {
            logger.error("IR-675927-3DEXPERIENCER2019x - Unable to parse matrix object created date '{}'", text);
            logger.trace("Unable to parse matrix object created date '" + text + "'", ex);
            created = null;
        }
    }
    
    /**
     * Returns a matrix object modification date
     * 
     * @return matrix object modification date
     */
    @Override
    public final Date getModified() {
        return modified;
    }
    
    /**
     * Sets a matrix object modification date
     * 
     * @param date matrix object modification date
     */
    @Override
    public final void setModified(Date date) {
        this.modified = date;
    }
    
    /**
     * Checks if modification date is set
     * 
     * @return true if set, false otherwise
     */
    @Override
    public final boolean hasModificationDate() {
        return modified != null;
    }
    
    @Override
    public final void setModified(String text) {
        try {
            // Same rule as setCreated: an unparseable string clears the modification date instead
            // of throwing.
            modified = DateFormatUtil.parseGeneric(text);
        }
        catch (MatrixException ex) {
            logger.error("IR-675927-3DEXPERIENCER2019x - Unable to parse matrix object modified date '{}'", text);
            logger.trace("Unable to parse matrix object modified date '" + text + "'", ex);
            modified = null;
        }
    }

    /**
     * Returns the object's attributes.
     * 
     * @return attributes
     */
    @Override
    public final Attributes getAttributes() {
        return attributes;
    }
    
    /**
     * Checks if an attribute exists
     * 
     * @param name attribute name
     * @return true if exists, false otherwise
     */
    @Override
    public boolean hasAttribute(String name) {
        return attributes.hasAttribute(name);
    }
    
    /**
     * Get an attribute
     * 
     * @param name attribute name
     * @return the attribute value
     */
    @Override
    public String getAttribute(String name) {
        return attributes.getAttribute(name);
    }
    
    /**
     * Get an attribute
     * 
     * @param name attribute name
     * @return a list of values
     */
    @Override
    public List<String> getAttributeMultivalue(String name) {
        return attributes.getAttributeMultivalue(name);
    }
    
    /**
     * Set an attribute single value
     * 
     * @param name attribute name
     */
    @Override
    public void setAttribute(String name) {
        attributes.setAttribute(name);
    }
    
    /**
     * Set an attribute multi value
     * 
     * @param name attribute name
     */
    @Override
    public void setAttributeMultivalue(String name) {
        attributes.setAttributeMultivalue(name);
    }

    /**
     * Set an attribute single value. The value is formatted with line breaks converted
     * for web rendering; a null value is stored as empty.
     * 
     * @param name attribute name
     * @param value attribute single value
     */

    @Override
    public void setAttribute(String name, String value) {
        // Null is stored as "" and any other value goes through nl2br, so values read back may
        // differ from what was passed in.
        attributes.setAttribute(name, value == null ? "" : Util.nl2br(value));
    }
    
    /**
     * Set an attribute multi value. The value is formatted with line breaks converted
     * for web rendering.
     * 
     * @param name attribute name
     * @param value attribute multi value
     */
    @Override
    public void setAttributeMultivalue(String name, String value) {
        // Unlike the single-value setter there is no null substitution here; the value is passed
        // to nl2br as given.
        attributes.setAttributeMultivalue(name, Util.nl2br(value));
    }
    
    /**
     * Set the attributes from another IMatrixObject
     * 
     * @param source an other Matrix Object from whom to pull values from
     */
    @Override
    public final void setAttributes(IMatrixObject source) {
        attributes.setAttributes(source.getAttributes());
    }
    

    /**
     * Clear the attribute value
     * 
     * @param name attribute name
     */
    @Override
    public void clearAttribute(String name) {
        attributes.clearAttribute(name);
    }
    
    /**
     * Checks if the attributes have been changed
     * 
     * @return true if changed, false otherwise
     */
    @Override
    public boolean hasUpdatedAttributes() {
        return attributes.hasUpdated();
    }
    
    /**
     * Flush the update attributes
     */
    @Override
    public void resetUpdatedAttributes() {
        attributes.resetUpdated();
    }
    
    @Override
    public int hashCode() {
        int hash = 7;
        // Only the id feeds the hash, consistent with equals comparing ids alone.
        hash = 97 * hash + Objects.hashCode(this.id);
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        final MatrixObject other = (MatrixObject)o;
        // Objects without an id are equal only to themselves, so unsaved objects stay
        // distinct in sets and maps; subclasses must match exactly because getClass is compared.
        return hasId() && Objects.equals(id, other.id);
    }

    /**
     * Default constructor
     */
    public MatrixObject() {
        
    }
    
    /**
     * MatrixObject class constructor. If the source has a creation / modification date and empty attributes, the new one won't have it too
     * 
     * @param source a similar object to get the data
     */
    public MatrixObject(IMatrixObject source) {
        this();
        if (source.hasType())
            setType(source.getType());
        if (source.hasId())
            setId(source.getId());
        if (source.hasCreationDate())
            setCreated(source.getCreated());
        if (source.hasModificationDate())
            setModified(source.getModified());
        // After copying, the updated flags are cleared so the new object starts with no pending
        // attribute changes.
        setAttributes(source);
        attributes.resetUpdated();
    }
    
    /**
     * MatrixObject class constructor.
     * 
     * @param type Matrix object type
     */
    public MatrixObject(String type) {
        this();
        this.type = type;
    }
    
    /**
     * Set the current object to be identical to another hydrated version. Reset the updated attributes.
     * 
     * @param source Matrix object
     */
    @Override
    public void hydrate(IMatrixObject source) {
        // Fields the source lacks are kept, not cleared, so hydrating from a partial source leaves
        // existing values in place.
        if (source.hasType())
            setType(source.getType());
        if (source.hasId())
            setId(source.getId());
        if (source.hasCreationDate())
            setCreated(source.getCreated());
        if (source.hasModificationDate())
            setModified(source.getModified());
        getAttributes().hydrate(source.getAttributes());
        resetUpdatedAttributes();
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MO{");
        if (hasId())
            sb.append(id).append(",");
        if (hasType())
            sb.append(type).append(",");
        
        // Drops the trailing comma; with neither id nor type the output is just "MO{}".
        if (sb.lastIndexOf(",") > 0)
            sb.setLength(sb.length() - 1);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Dump the full object content
     * 
     * @return MatrixObject dump
     */
    @Override
    public String dump() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("MatrixObject{\n");

        sb.append("id        = ").append(id).append("\n");
        sb.append("type      = ").append(type).append("\n");
        
        if (created != null)
            sb.append("created   = ").append(dateformat.format(created)).append("\n");
        if (modified != null)
            sb.append("modified  = ").append(dateformat.format(modified)).append("\n");
        
        for (Map.Entry<String, Attribute> attribute: attributes.getAttributes().entrySet()) {
            Attribute attr = attribute.getValue();
            // Prefix marks multivalue attributes with "+" and updated ones with "*", e.g.
            // "attribute+[name]* = ".
            String prefix = "attribute" + (attr.isMultivalue() ? "+" : "") + "[" + attr.getName() + "]" + (attr.isUpdated() ? "*" : "") + " = ";
            if (attr.isMultivalue()) {
                if (!attr.getValues().isEmpty()) {
                    for (String line: attr.getValues())
                        sb.append(prefix).append(line).append("\n");
                }
                else {
                    // An empty multivalue still prints one line so the attribute is visible in the
                    // dump.
                    sb.append(prefix).append("\n");
                }
            } else {
                sb.append(prefix).append(attribute.getValue().getValue()).append("\n");
            }
        }
        
        sb.append("}");
        
        return sb.toString();
    }
}
