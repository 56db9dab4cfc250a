/*
 * Declares the business-object contract on top of IMatrixObject: named, revisioned objects with
 * lifecycle fields, relationship and file lists, presence checks and text dumps. BusinessObject
 * implements it, and its copy constructor and hydrate read a source only through these methods,
 * pairing each has check with the matching getter before copying.
 */
package com.lanvebex.i3dx.appsmodel.matrix;

import java.util.List;

public interface IBusinessObject extends IMatrixObject {

    public String getPhysicalid();
    public void setPhysicalid( String bphysicalid );

    public String getName();
    public void setName( String bname );

    public String getRevision();
    public void setRevision( String brevision );

    public String getPolicy();
    public void setPolicy( String bpolicy );

    public String getVault();
    public void setVault( String bvault );

    public String getCurrent();
    public void setCurrent( String bcurrent );

    public String getDescription();
    public void setDescription( String bdescription );

    public List<IRelationship> getRelationships();
    public List<FCSFile> getFiles();

    @Override
    int hashCode();
    @Override
    boolean equals(Object obj);

    public boolean hasName();
    public boolean hasPhisycalid();
    public boolean hasRevision();
    public boolean hasTriplet();
    public boolean hasPolicy();
    public boolean hasVault();
    public boolean hasCurrent();
    public boolean hasDescription();

    public void hydrate(IBusinessObject otherBO);

    @Override
    public String toString();
    public String dumplight();
    @Override
    public String dump();
    /**
     * In BusinessObject, dumpdepth counts how many more relationship levels are printed.
     */
    public String dump(int dumpdepth);
}
