/*
 * Declares the common contract for stored objects: id, type, creation and modification dates,
 * named attributes, presence checks, tracking of updated attributes and hydration from another
 * instance. Dates can be set from a String or a Date and are read back as a Date. Attribute access
 * uses single-valued and multivalued setters and reads by name, with method names matching those
 * of Attributes.
 */
package com.lanvebex.i3dx.appsmodel.matrix;

import java.util.Date;
import java.util.List;

public interface IMatrixObject {

    public String getId();
    public void setId( String oid );

    public String getType();
    public void setType( String otype );

    public Date getCreated();
    public void setCreated( String ocreated );
    public void setCreated( Date ocreated );

    public Date getModified();
    public void setModified( String omodified );
    public void setModified( Date omodified );

    public Attributes getAttributes();
    public String getAttribute(String attname);
    public List<String> getAttributeMultivalue(String attname);
    public void setAttribute(String attname);
    public void setAttributeMultivalue(String attname);
    public void setAttribute(String attname, String attValue);
    public void setAttributeMultivalue(String attname, String attvalue);
    public void setAttributes(IMatrixObject newAttributes); //attribute
    public void clearAttribute(String attname);

    @Override
    int hashCode();
    @Override
    boolean equals(Object obj);

    public boolean hasId();
    public boolean hasType();
    public boolean hasCreationDate();
    public boolean hasModificationDate();
    public boolean hasAttribute(String attName);
    public boolean hasUpdatedAttributes();

    public void resetUpdatedAttributes();

    /**
     * BusinessObject.hydrate calls this first, before copying its own fields.
     */
    public void hydrate( IMatrixObject otherOBJ );

    @Override
    public String toString();
    public String dump();
}
