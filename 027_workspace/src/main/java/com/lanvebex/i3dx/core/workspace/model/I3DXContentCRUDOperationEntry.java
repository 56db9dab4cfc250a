package com.lanvebex.i3dx.core.workspace.model;

import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentStateProjection;

/**
 * Target entry for an operation Insert, Delete, Update
 */
public class I3DXContentCRUDOperationEntry
{
    /**
     * NONE means the entry needs no write for its current projection status.
     */
    public enum Operation
    {
        INSERT, UPDATE, DELETE, NONE
    }

    /**
     * The projection to be created, updated or deleted
     */
    private I3DXContentStateProjection projection;

    /**
     * The projection operation Insert, Delete, Update
     */
    private Operation operation;

    /**
     * The boolean condition to generate or not a state
     */
    private boolean contentToDuplicate;

    /**
     * contentToDuplicate is true only for update targets, which need a new state made from the
     * content.
     */
    public I3DXContentCRUDOperationEntry(I3DXContentStateProjection projection, Operation operation, boolean contentToDuplicate)
    {
        this.projection = projection;
        this.operation = operation;
        this.contentToDuplicate = contentToDuplicate;
    }

    /**
     *
     * @return the {@link I3DXContentCRUDOperationEntry#projection projection}
     */
    public I3DXContentStateProjection getProjection()
    {
        return projection;
    }

    /**
     *
     * @return the {@link I3DXContentCRUDOperationEntry#operation operation}
     */
    public Operation getOperation()
    {
        return operation;
    }

    /**
     *
     * @return the {@link I3DXContentCRUDOperationEntry#contentToDuplicate contentToDuplicate}
     */
    public boolean isContentToDuplicate()
    {
        return contentToDuplicate;
    }
}
