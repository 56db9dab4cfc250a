/*
 * Maps each tracker field or structural element to a name and a selectable expression. Field
 * entries wrap their name as column[...], the row-UUID entries use the bare name, and table or
 * structural entries have no selectable. Callers can read getName from every entry, but
 * getSelectable fails for entries without one.
 */
package com.lanvebex.i3dx.core.contenttracker.util;

public enum I3DXContentTrackerSelectable{
    
    CONTENT_ID("ContentId","column[ContentId]"),
    MODULE_ID("ModuleId","column[ModuleId]"),
    REPO_ID("RepoId","column[RepoId]"),
    PARENT_CONTAINER_ID("ParentContainerId","column[ParentContainerId]"),
    CONTAINER_NAME("ContainerName","column[ContainerName]"),
    KIND("Kind","column[Kind]"),
    STATE_ID("StateId","column[StateId]"),
    CONTENT_REF("ContentReference","column[ContentReference]"),
    IS_DELETED("IsDeleted","column[IsDeleted]"),
    PREV_STATE_ID("PrevStateId","column[PrevStateId]"),
    TAG_NAME("TagName","column[TagName]"),
    CONTENT_STATE_ID("ContentStateId","column[ContentStateId]"),
    TYPE("Type","column[Type]"),
    FROM_TYPE("FromType","column[FromType]"),
    TO_TYPE("ToType","column[ToType]"),
    FROM_CONTENT_ID("FromContentId","column[FromContentId]"),
    TO_CONTENT_ID("ToContentId","column[ToContentId]"),
    IS_COMPOSITIONAL("IsCompositional","column[IsCompositional]"),
    /**
     * Uses the one-argument constructor, so its selectable is the bare "rowuuid" rather than a
     * column[...] form.
     */
    ROW_UUID("rowuuid"),
    M_ROW_UUID("mrowuuid","column[mrowuuid]"),
    MASTER_ROW_UUID("masterrowuuid"),
    /**
     * From here on, every entry passes a null selectable, so only getName is usable for them.
     */
    CONTENT_STATE_TABLE("ContentState", null),
    CONTENT_HISTORY_TABLE("ContentHistory", null),
    CONTENT_TAG_TABLE("ContentTag", null),
    CONTAINER_TABLE("ContainerTable", null),
    CONTENT_NAVIGATION("ContentNavigation", null),
    MASTER("master", null),
    DETAIL("detail", null),
    VIEW("view", null),
    JSON("json", null), 
    SELECT_DATA("selectdata", null);
    
    private String name;
    private String selectable;
    
    /**
     * Reuses the name as the selectable, so getSelectable never throws for these entries.
     */
    I3DXContentTrackerSelectable(String name){
        this.name = name;
        this.selectable = name;
    }

    I3DXContentTrackerSelectable(String name, String selectable){
        this.name = name;
        this.selectable = selectable;
    }
    
    public String getName() {
        return name;
    }
    
    public String getSelectable() {
        // Only entries given an explicit null reach this check; for example, VIEW.getSelectable()
        // throws and names "view" in its message.
        if(this.selectable == null){
            throw new UnsupportedOperationException("No selectable is defined for the entry: " + this.name);
        }
        return selectable;
    }

};
