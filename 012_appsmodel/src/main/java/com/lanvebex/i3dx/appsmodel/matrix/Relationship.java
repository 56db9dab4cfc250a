package com.lanvebex.i3dx.appsmodel.matrix;

import java.util.Map;

/**
 * Representation of a Matrix relationship. Doesn't hold the creation context.
 *  
 * 
 */
public class Relationship extends MatrixObject implements IRelationship {

    private IBusinessObject fromBo = null;
    private String from;
    private IBusinessObject toBo = null;
    private String to;

    /**
     * Returns the FromBusinessObject
     * 
     * @return FromBusinessObject
     */
    @Override
    public final IBusinessObject getFromBusinessobject() {
        return fromBo;
    }
    
    /**
     * Set the FromBusinessObject
     * 
     * @param businessobject
     */
    @Override
    public final void setFromBusinessobject(IBusinessObject businessobject) {
        this.fromBo = businessobject;
    }

    /**
     * Returns the ToBusinessObject
     * 
     * @return ToBusinessObject
     */
    @Override
    public final IBusinessObject getToBusinessobject() {
        return toBo;
    }
    
    /**
     * Set the ToBusinessObject
     * 
     * @param businessobject
     */
    @Override
    public final void setToBusinessobject(IBusinessObject businessobject) {
        this.toBo = businessobject;
    }
    
    /**
     * Returns the FromBusinessObject Id
     * 
     * @return FromBusinessObject id
     */
    @Override
    public final String getFrom() {
        return from;
    }
    
    /**
     * Set the FromBusinessObject Id
     * 
     * @param from FromBusinessObject id
     */
    @Override
    public final void setFrom(String from) {
        this.from = from;
    }
    
    /**
     * Returns the ToBusinessObject Id
     * 
     * @return ToBusinessObject id
     */
    @Override
    public final String getTo() {
        return to;
    }
    
    /**
     * Set the ToBusinessObject Id
     * 
     * @param to ToBusinessObject id
     */
    @Override
    public final void setTo(String to) {
        this.to = to;
    }
    
    /**
     * Checks if the FromBusinessObject is set
     * 
     * @return true if set, false otherwise
     */
    @Override
    public final boolean hasFromBusinessobject() {
        return fromBo != null;
    }
    
    /**
     * Checks if the ToBusinessObject is set
     * 
     * @return true if set, false otherwise
     */
    @Override
    public final boolean hasToBusinessobject() {
        return toBo != null;
    }
    
    /**
     * Default constructor
     */
    public Relationship() {
        
    }
    
    /**
     * Cloning constructor.
     * 
     * @param source a similar relationship to clone
     */
    public Relationship(IRelationship source) {
        // The from and to id strings are not copied by this constructor, only the business object
        // references.
        super(source);
        if (source.hasFromBusinessobject())
            setFromBusinessobject(source.getFromBusinessobject());
        if (source.hasToBusinessobject())
            setToBusinessobject(source.getToBusinessobject());
    }
    
    /**
     * Class constructor
     * 
     * @param type the type of the relationship
     */
    public Relationship(String type) {
        super(type);
    }
    
    /**
     * Usable by potential inheritance
     * 
     * @param type the type of the relationship
     * @param fromBo FromBusinessObject
     * @param toBo ToBusinessObject
     */
    protected Relationship(String type, IBusinessObject fromBo, IBusinessObject toBo) {
        super(type);
        this.fromBo = fromBo;
        this.toBo = toBo;
    }
    
    /**
     * Set the current object to be identical to another hydrated version. Reset the updated attributes.
     * 
     * @param source Relationship object
     */
    @Override
    public void hydrate(IRelationship source) {
        super.hydrate(source);
        // Unlike the superclass fields, the ends are overwritten even when the source's are null.
        setFromBusinessobject(source.getFromBusinessobject());
        setToBusinessobject(source.getToBusinessobject());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RO{");
        if (hasId())
            sb.append(id).append(",");
        if (hasType())
            sb.append(type).append(",");
        // Calls toString on the end objects, which is why the flags guard against null.
        if (hasFromBusinessobject())
            sb.append("from ").append(fromBo.toString()).append(",");
        if (hasToBusinessobject())
            sb.append("to ").append(toBo.toString()).append(",");

        if (sb.lastIndexOf(",") > 0)
            sb.setLength(sb.length() - 1);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Dump the full object content
     * 
     * @return Relationship dump
     */
    @Override
    public String dump() {
        // Default depth 2 follows the ends and one further level, limiting output when objects
        // refer back to each other.
        return dump(2);
    }
    
    /**
     * Dump the full object content
     * 
     * @param recursion depth
     * @return Relationship dump
     */
    @Override
    public String dump(int recursion) {
        StringBuilder sb = new StringBuilder();
        
        sb.append("Relationship{\n");

        sb.append("id        = ").append(id).append("\n");
        sb.append("from        = ").append(from).append("\n");
        sb.append("to        = ").append(to).append("\n");
        sb.append("type      = ").append(type).append("\n");
        
        if (created != null)
            sb.append("created   = ").append(dateformat.format(created)).append("\n");
        if (modified != null)
            sb.append("modified  = ").append(dateformat.format(modified)).append("\n");
        
        for (Map.Entry<String, Attribute> attribute: attributes.getAttributes().entrySet()) {
            Attribute attr = attribute.getValue();
            // Each value of a multivalue attribute is printed on its own line; an empty multivalue
            // prints nothing.
            if (attr.isMultivalue()) {
                for (String line: attr.getValues()) {
                    if (attr.isUpdated())
                        sb.append("attribute = *[");
                    else
                        sb.append("attribute =  [");
                    sb.append(attr.getName()).append("] = ").append(line).append("\n");
                }
            } 
            else {
                if (attr.isUpdated())
                    sb.append("attribute = *[");
                else
                    sb.append("attribute =  [");
                // Appends the Attribute object itself, so the line shows its toString rather than
                // the raw value.
                sb.append(attr.getName()).append("] = ").append(attribute.getValue()).append("\n");
            }
        }
        
        // Each level decrements the depth, so recursion 0 prints only this relationship.
        if (recursion > 0) {
            recursion -= 1;
            
            if (hasFromBusinessobject())
                sb.append("frombo    = ").append(fromBo.dump(recursion).replaceAll("\\n", "\n\t")).append("\n");
            if (hasToBusinessobject())
                sb.append("tobo      = ").append(toBo.dump(recursion).replaceAll("\\n", "\n\t")).append("\n");
        }
        
        sb.append("}");
        
        return sb.toString();
    }
    
}
