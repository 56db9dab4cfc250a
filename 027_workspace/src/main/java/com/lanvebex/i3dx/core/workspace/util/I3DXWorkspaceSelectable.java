/*
 * Maps each workspace attribute to a name and a select expression, where most constants select as
 * "column[Name]", the one-argument ones select by their bare name, and the collection ones have no
 * select expression. Callers use getName for keys and getSelectable for queries; a collection
 * constant fails on getSelectable.
 */
package com.lanvebex.i3dx.core.workspace.util;

/**
 * Base selectables for workspace operation
 */
public enum I3DXWorkspaceSelectable {

    /* BASICS */
    CONTENT_ID("ContentId", "column[ContentId]"),
    MODULE_ID("ModuleId", "column[ModuleId]"),
    REPO_ID("RepoId", "column[RepoId]"),
    PARENT_CONTAINER_ID("ParentContainerId", "column[ParentContainerId]"),
    CONTAINER_NAME("ContainerName", "column[ContainerName]"),
    KIND("Kind", "column[Kind]"),
    STATUS("Status", "column[Status]"),
    STATE_ID("StateId", "column[StateId]"),


    /* WORKSPACE */
    CONTENT_REF("ContentReference", "column[ContentReference]"),
    IS_DELETED("IsDeleted", "column[IsDeleted]"),
    PREV_STATE_ID("PrevStateId", "column[PrevStateId]"),
    TAG_NAME("TagName", "column[TagName]"),


    /* RELATIONSHIP */
    CONTENT_STATE_ID("ContentStateId", "column[ContentStateId]"),
    WORKSPACE_ID("WorkspaceId", "column[WorkspaceId]"),
    ORIGIN_STATE_ID("OriginStateId", "column[OriginStateId]"),
    /**
     * The one-argument constructor copies the name, so ROW_UUID selects as plain "rowuuid" rather
     * than "column[rowuuid]".
     */
    ROW_UUID("rowuuid"),
    M_ROW_UUID("mrowuuid", "column[mrowuuid]"),
    MASTER_ROW_UUID("masterrowuuid"),



    /* COLLECTION */
    CONTENT_PROJECTION("ContentProjection", null),
    MASTER("master", null),
    DETAIL("detail", null),
    VIEW("view", null),
    JSON("json", null),
    SELECT_DATA("selectdata", null)
    ;

    private String name;
    private String selectable;

    /**
     * Used where the selectable equals the name, as for ROW_UUID and MASTER_ROW_UUID.
     */
    I3DXWorkspaceSelectable(String name) {
        this.name = name;
        this.selectable = name;
    }

    I3DXWorkspaceSelectable(String name, String selectable) {
        this.name = name;
        this.selectable = selectable;
    }

    /**
     * The name of the selectable
     * @return the name of the selectable
     */
    public String getName() {
        return name;
    }

    /**
     * The selectable, if it is used as a column it contains 'column[selectable]'
     * @return The selectable
     */
    public String getSelectable() {
        // Null only for the COLLECTION group, such as JSON, so getSelectable on JSON throws while
        // getName still returns "json".
        if( selectable == null )
            throw new UnsupportedOperationException("No selectable are defined on this entry: name=" + name);
        return selectable;
    }
}
