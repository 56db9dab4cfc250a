/*
 * Holds the identifiers of one object or relationship version chosen by a resolution key (physical
 * id, content id, repository id, iteration id and an editable flag), all set in the constructor
 * with no setters.
 */
package com.lanvebex.i3dx.wsi;

/* package */ class WSIObjectReference
{
    private String _physicalid;
    private String _contentid;
    private String _repoId;
    private String _iterationId;
    private boolean _isEditable;

    public WSIObjectReference(String physicalId, String cid, String repoId, String iterationId, boolean isEditable)
    {
        this._physicalid = physicalId;
        this._contentid = cid;
        this._repoId = repoId;
        this._iterationId = iterationId;
        this._isEditable = isEditable;
    }

    public String getPhysicalId()
    {
        return _physicalid;
    }

    public String getContentId()
    {
        return _contentid;
    }

    public String getRepoId()
    {
        return _repoId;
    }

    public String getIterationId()
    {
        return _iterationId;
    }

    public boolean isEditable()
    {
        return _isEditable;
    }

    @Override
    public String toString()
    {
        // Returns only the physical id, which is what the expand iterator's debug and trace logs
        // print for reference collections.
        return getPhysicalId();
    }
}
