package com.lanvebex.i3dx.core.workspace.model;

import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentEntity;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentStateProjection;
import com.lanvebex.i3dx.core.workspace.engine.I3DXWorkspaceEntryManager;
import com.lanvebex.i3dx.core.workspace.util.I3DXValidator;
import com.lanvebex.i3dx.util.ToolBox;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * An entry to handle create operations
 */
public final class I3DXContentCreateEntry implements I3DXContentCRUDEntry
{
    /**
     * The kind of the entry
     */
    private I3DXContentEntity.Kind kind;

    /**
     * The content identifier of the created entry
     */
    private String contentId;

    /**
     * the id of the V6 module associated to the created instance
     */
    private String moduleId;

    /**
     * The id of the V6 repository associated to the created instance
     */
    private String repoId;

    /**
     * The V6 reference of the created entry
     */
    private String contentReference;

    /**
     * The type of the created entry
     */
    private String type;

    /**
     * The type of the relation target V6 object aggregated or connected
     */
    private String toType;

    /**
     * The type of the relation  V6 object aggregating or connecting to the target object
     */
    private String fromType;

    /**
     * The identifier of the V6 object target of the relationship
     */
    private String toContentId;

    /**
     * The identifier of the V6 object origin of the relationship
     */
    private String fromContentId;

    public I3DXContentCreateEntry(String contentId, String moduleId, String repoId, String contentReference, I3DXContentEntity.Kind kind)
    {
        this.kind = kind;

        this.contentId = contentId;
        this.moduleId = moduleId;
        this.repoId = repoId;
        this.contentReference = contentReference;
    }

    /**
     * Sets the navigation fields that validateEntry needs for an ATOM_REL entry; all five must be
     * non-empty.
     */
    public void insertRelNavigationEntity(String type, String fromType, String toType, String fromContentId, String toContentId)
    {

        this.type = type;
        this.fromType = fromType;
        this.toType = toType;

        this.fromContentId = fromContentId;
        this.toContentId = toContentId;
    }

    /**
     * For a composee the target of the relationship is this entry itself, so toContentId is taken
     * from contentId.
     */
    public void insertComposeeNavigationEntity(String toType, String type, String fromType, String fromContentId)
    {

        this.type = type;
        this.fromType = fromType;
        this.toType = toType;

        this.fromContentId = fromContentId;
        this.toContentId = this.contentId;
    }

    @Override
    public String getContentId()
    {
        return contentId;
    }

    /**
     *
     * @return the {@link I3DXContentCreateEntry#contentReference contentReference}
     */
    public String getContentReference()
    {
        return contentReference;
    }

    /**
     *
     * @return the {@link I3DXContentCreateEntry#kind kind}
     */
    public I3DXContentEntity.Kind getKind()
    {
        return kind;
    }

    /**
     *
     * @return the {@link I3DXContentCreateEntry#fromContentId fromContentId}
     */
    public String getFromContentId()
    {
        return fromContentId;
    }

    /**
     *
     * @return the {@link I3DXContentCreateEntry#toContentId toContentId}
     */
    public String getToContentId()
    {
        return toContentId;
    }

    /**
     *
     * @return the {@link I3DXContentCreateEntry#type type}
     */
    public String getType()
    {
        return type;
    }

    /**
     *
     * @return the {@link I3DXContentCreateEntry#fromType fromType}
     */
    public String getFromType()
    {
        return fromType;
    }

    /**
     *
     * @return the {@link I3DXContentCreateEntry#toType toType}
     */
    public String getToType()
    {
        return toType;
    }

    /**
     *
     * @return the {@link I3DXContentCreateEntry#moduleId moduleId}
     */
    public String getModuleId()
    {
        return moduleId;
    }

    /**
     *
     * @return the {@link I3DXContentCreateEntry#repoId repoId}
     */
    public String getRepoId()
    {
        return repoId;
    }

    @Override
    public String toString() {
        return "I3DXContentCreateEntry{" +
                "kind=" + kind +
                ", contentId='" + contentId + '\'' +
                ", moduleId='" + moduleId + '\'' +
                ", repoId='" + repoId + '\'' +
                ", contentReference='" + contentReference + '\'' +
                '}';
    }

    /**
     * The projection is built without a state id, since the created content has none yet, and no
     * duplicate is made.
     */
    @Override
    public I3DXContentCRUDOperationEntry getTargetOperation(Context context, I3DXWorkspaceEntryManager entryManager)
    {
        //A created entry is always inserted as a CREATED projection
        I3DXContentStateProjection projection = new I3DXContentStateProjection(
                ToolBox.genUUID(),
                I3DXContentStateProjection.Status.CREATED,
                contentReference, null,
                contentId,
                moduleId, repoId, kind);

        return new I3DXContentCRUDOperationEntry(projection, I3DXContentCRUDOperationEntry.Operation.INSERT, false);
    }

    @Override
    public void validateEntry(Context context, I3DXWorkspaceEntryManager entryManager) throws MatrixException
    {
        // This check also loads the id into the manager, so later checks on the same id need no
        // further query.
        if (entryManager.isAttachedEntry(context, contentId)) {
            throw new MatrixException("The entry " + this.toString() + " is already attached to the workspace " + entryManager.getWorkspaceName());
        }
        if (kind.equals(I3DXContentEntity.Kind.ATOM_REL)) {

            // Without a prior navigation insert these fields are null and this check throws.
            I3DXValidator.validateNonNullOrEmpty(this, type, fromType, fromContentId, toType, toContentId);

            //Validate the relationship described by checking that input buffer or workspace contains both the `from` and `to` elements
            if (!(entryManager.isAttachedEntry(context, fromContentId) || entryManager.isInputEntry(fromContentId)) ||
                    !(entryManager.isAttachedEntry(context, toContentId) || entryManager.isInputEntry(toContentId))) {

                throw new MatrixException("Both from and to ends of created relationships have to be attached, workspace = " + entryManager.getWorkspaceName() + ", relationship = " + this.toString());

            }
        } else if (kind.equals(I3DXContentEntity.Kind.ATOM_COMP)) {
            I3DXValidator.validateNonNullOrEmpty(this, type, fromType, fromContentId, toType, toContentId);
            // Only the owner is checked, because the target end is this new entry.
            if (!(entryManager.isAttachedEntry(context, fromContentId) || entryManager.isInputEntry(fromContentId))) {
                throw new MatrixException("The owner of the created composee object has to be attached, workspace = " + entryManager.getWorkspaceName() + ", object = " + this.toString());

            }
        }

    }
}
