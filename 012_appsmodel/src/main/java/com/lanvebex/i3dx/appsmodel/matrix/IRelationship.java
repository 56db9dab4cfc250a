/*
 * Declares a relationship between two business objects, held as IBusinessObject references or as
 * from and to ids, with presence checks for the object ends, hydration from another relationship,
 * and depth-limited dumps that BusinessObject.dump calls for each listed relationship.
 */
package com.lanvebex.i3dx.appsmodel.matrix;

public interface IRelationship extends IMatrixObject {

    public IBusinessObject getFromBusinessobject();
    public void setFromBusinessobject( IBusinessObject bfrombusinessobject );

    public IBusinessObject getToBusinessobject();
    public void setToBusinessobject( IBusinessObject btobusinessobject );

    public String getFrom();
    public void setFrom( String fromid );

    public String getTo();
    public void setTo( String toid );

    public boolean hasFromBusinessobject();
    public boolean hasToBusinessobject();

    public void hydrate(IRelationship otherREL);

    @Override
    public String toString();
    @Override
    public String dump();
    public String dump(int dumpdepth);
}
