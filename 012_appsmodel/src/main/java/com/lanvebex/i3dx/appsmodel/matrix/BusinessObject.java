/*
 * Extends the inherited type, id, dates and attributes with a business object's name, revision,
 * physicalid, policy, vault, current state, description, and lists of relationships and files.
 * Revision, policy and vault start with preset values, and the string getters turn null into "" so
 * callers need no null checks. Identity is the type, name and revision triplet, which equals,
 * hashCode, hasTriplet and the text dumps use. The copy constructor and hydrate take values from
 * another IBusinessObject only where its has methods report them present, so empty fields on the
 * source never overwrite this object.
 */
package com.lanvebex.i3dx.appsmodel.matrix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 *
 * class to store object as BusinessObject
 */

public class BusinessObject extends MatrixObject implements IBusinessObject {

    /**
     * name
     * revision
     * physicalid
     * policy
     * vault
     * current state
     * description
     */
    private String name;
    private String physicalid;
    private String revision = "-";
    private String policy = "MyApps_Policy";
    private String vault = "eService Production";
    private String current;
    private String description;
    /**
     * Both lists are final and their getters return them directly, so callers add and remove
     * entries on these same lists.
     */
    private final List<IRelationship> relationships = new ArrayList<>();
    private final List<FCSFile> files = new ArrayList<>();
    /**
     * Getters / Setters
     */
    public String getName() {
        return (name != null ? name : "");
    }
    public final void setName( String bname){
        // Null becomes "", so name is not null after this call, and hasName stays false for both
        // null and empty input.
        this.name = (bname != null ? bname : "");
    }

    public final String getRevision() {
        return (revision != null ? revision : "");
    }
    public final void setRevision( String brevision){
        this.revision = brevision;
    }

    public final String getPolicy() {
        return (policy != null ? policy : "");
    }
    public final void setPolicy( String bpolicy){
        this.policy = bpolicy;
    }

    public final String getVault() {
        return (vault != null ? vault : "");
    }
    public final void  setVault( String bvault){
        this.vault = bvault;
    }

    public final String getCurrent() {
        return (current != null ? current : "");
    }
    public final void  setCurrent( String bcurrent){
        this.current = bcurrent;
    }

    public final String getDescription() {
        return (description != null ? description : "");
    }
    public final void setDescription( String bdescription){
        this.description = bdescription;
    }

    @Override
    public List<IRelationship> getRelationships() {
        return relationships;
    }

    @Override
    public List<FCSFile> getFiles() {
        return files;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.type);
        hash = 97 * hash + Objects.hashCode(this.name);
        // Example: for type "Part", name "P1" and revision "A", the hash is 97 * (97 * (97 * 7 +
        // h("Part")) + h("P1")) + h("A"), where h is each string's hashCode.
        hash = 97 * hash + Objects.hashCode(this.revision);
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
        final BusinessObject other = (BusinessObject) obj;
        // Equality requires this object to hold all three triplet parts; only then are the three
        // fields compared.
        if (!this.hasType() || !this.hasName() || !this.hasRevision()) {
            return false;
        }
        return Objects.equals(this.type, other.type)
               && Objects.equals(this.name, other.name)
               && Objects.equals(this.revision, other.revision);
    }

    /**
     * initialize the object
     */
    public BusinessObject() {
        super();
    }

    public BusinessObject(IBusinessObject otherBO) {
        // The parent constructor gets the same source. The lines below copy only fields the source
        // reports as non-empty, so the preset revision, policy and vault stay otherwise.
        super(otherBO);
        if (otherBO.hasName()) this.setName(otherBO.getName());
        if (otherBO.hasRevision()) this.setRevision(otherBO.getRevision());
        if (otherBO.hasPolicy()) this.setPolicy(otherBO.getPolicy());
        if (otherBO.hasVault()) this.setVault(otherBO.getVault());
        if (otherBO.hasCurrent()) this.setCurrent(otherBO.getCurrent());
        if (otherBO.hasDescription()) this.setDescription(otherBO.getDescription());
        // addAll copies the references, so both objects then hold the same relationship and file
        // instances.
        if (!otherBO.getRelationships().isEmpty()) this.relationships.addAll(otherBO.getRelationships());
        if (!otherBO.getFiles().isEmpty()) this.files.addAll(otherBO.getFiles());
    }

    public BusinessObject(String btype, String bname) {
        super(btype);
        // Revision keeps its "-" default in this form.
        name = (bname != null ? bname : "");
    }
    /**
     * creates a BO from its type, name and revision
     * @param btype
     * @param bname
     * @param brevision
     */
    public BusinessObject( String btype, String bname, String brevision) {
        super(btype);
        name = (bname != null ? bname : "");
        // A null revision becomes "", which hasRevision and hasTriplet treat as absent.
        revision = (brevision != null ? brevision : "");
    }

    public final boolean hasName() {
        return (name != null ? !name.isEmpty() : false);
    }

    public final boolean hasPhisycalid(){
        return (physicalid != null ? !physicalid.isEmpty() : false);
    }

    public final boolean hasRevision() {
        return (revision != null ? !revision.isEmpty() : false);
    }

    public final boolean hasTriplet() {
        return ((type != null) && (name != null) && (revision != null) &&
                !type.isEmpty() && !name.isEmpty() && !revision.isEmpty());
    }

    public final boolean hasPolicy() {
        return (policy != null ? !policy.isEmpty() : false);
    }

    public final boolean hasVault() {
        return (this.vault != null ? !this.vault.isEmpty() : false);
    }

    public final boolean hasCurrent() {
        return (current != null ? !current.isEmpty() : false);
    }

    public final boolean hasDescription() {
        return (description != null ? !description.isEmpty() : false);
    }

    @Override
    public void hydrate(IBusinessObject otherBO) {
        // Runs the inherited hydrate with the same source as an IMatrixObject first, then overlays
        // the business-object fields.
        super.hydrate((IMatrixObject)otherBO);
        if (otherBO.hasName()) this.setName(otherBO.getName());
        if (otherBO.hasPhisycalid()) this.setPhysicalid(otherBO.getPhysicalid());
        if (otherBO.hasRevision()) this.setRevision(otherBO.getRevision());
        if (otherBO.hasPolicy()) this.setPolicy(otherBO.getPolicy());
        if (otherBO.hasVault()) this.setVault(otherBO.getVault());
        if (otherBO.hasCurrent()) this.setCurrent(otherBO.getCurrent());
        if (otherBO.hasDescription()) this.setDescription(otherBO.getDescription());
        // Relationships and files are appended to the current lists, not replaced, so entries
        // already held stay in place.
        if (!otherBO.getRelationships().isEmpty()) this.relationships.addAll(otherBO.getRelationships());
        if (!otherBO.getFiles().isEmpty()) this.files.addAll(otherBO.getFiles());
    }

    @Override
    public String toString() {
        if (hasName()) return getName();
        return dumplight();
    }

    @Override
    public String dumplight() {
        final StringBuilder dumpOut = new StringBuilder();
        dumpOut.append("BO{");
        if(hasId ()) dumpOut.append(id).append(",");
        // Both branches print the present parts in type, name, revision order; the first branch
        // covers the case where all three exist.
        if(hasTriplet()) {
            dumpOut.append(type).append(",").append(getName()).append(",").append(revision).append(",");
        } else {
            if (hasType()) dumpOut.append(type).append(",");
            if (hasName()) dumpOut.append(getName()).append(",");
            if (hasRevision()) dumpOut.append(revision).append(",");
        }
        // Example: with no id and type "Part", name "P1", revision "A" the result is
        // "BO{Part,P1,A}"; when nothing is present no comma is found and "BO{}" is returned.
        if (dumpOut.lastIndexOf(",") > 0) dumpOut.setLength(dumpOut.length()-1);
        dumpOut.append("}");
        return (dumpOut.toString());
    }

    @Override
    public String dump() {
        // Depth 2 means this object lists its relationships and passes each of them depth 1.
        return (dump(2));
    }
    @Override
    public String dump(int dumpdepth) {
        final StringBuilder dumpOut = new StringBuilder();
        dumpOut.append("BusinessObject{\n");
        dumpOut.append("id        = ").append(id).append("\n");
        dumpOut.append("type      = ").append(type).append("\n");
        dumpOut.append("name      = ").append(getName()).append("\n");
        dumpOut.append("revision  = ").append(revision).append("\n");
        dumpOut.append("current   = ").append(current).append("\n");
        dumpOut.append("policy    = ").append(policy).append("\n");
        dumpOut.append("vault     = ").append(vault).append("\n");
        // Dates appear only when set, formatted with the inherited dateformat.
        if (created != null ) dumpOut.append("created   = ").append(dateformat.format(created)).append("\n");
        if (modified != null ) dumpOut.append("modified  = ").append(dateformat.format(modified)).append("\n");
        for (final Map.Entry<String,Attribute> entry : attributes.getAttributes().entrySet()) {
            final Attribute attr = entry.getValue();
            // Builds the line prefix, where "+" marks a multivalued attribute and "*" one whose
            // updated flag is set. Example: an updated multivalued "Color" gives
            // "attribute+[Color]* = ".
            final String attk = "attribute"+(attr.isMultivalue()? "+":"")+"["+attr.getName()+"]"+(attr.isUpdated()? "*":"")+" = ";
            // A multivalued attribute prints one line per value, or one bare prefix line when it
            // has none.
            if(attr.isMultivalue()) {
                if(!attr.getValues().isEmpty()) {
                    for(String attval : attr.getValues()) {
                        dumpOut.append(attk).append(attval).append("\n");
                    }
                } else {
                    dumpOut.append(attk).append("\n");
                }
            } else {
                dumpOut.append(attk).append(entry.getValue().getValue()).append("\n");
            }
        }
        // Relationships are printed only while depth is above zero, and each receives the
        // decremented depth, so every level down gets one less.
        if (!relationships.isEmpty() && (dumpdepth > 0)) {
            dumpdepth--;
            dumpOut.append("relations = {");
            for (final IRelationship rel : relationships)
                dumpOut.append(rel.dump(dumpdepth)).append("\n");
            dumpOut.append("}");
        }
        dumpOut.append("\n}");
        return (dumpOut.toString());
    }

    @Override
    public String getPhysicalid() {
        return physicalid;
    }

    @Override
    public void setPhysicalid(String physicalid) {
        this.physicalid = physicalid;
    }
}
