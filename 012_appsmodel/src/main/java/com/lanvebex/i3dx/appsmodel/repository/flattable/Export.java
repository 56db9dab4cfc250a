/*
 * Presents a business object as an export record whose tenant, state, message and file name live
 * in attributes with fixed names. State is stored as its value string and rebuilt through
 * State.byValue. A new export registers the state, message and file-name attributes on creation.
 * The object's type is kept in BO_TYPE. hydrate copies values from a fetched object into this one.
 */
package com.lanvebex.i3dx.appsmodel.repository.flattable;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.repository.IExport;

public class Export extends BusinessObject implements IExport {

    public static final String ATTR_TENANT = "PLATFORM_ID";

    private static final String ATTR_STATE = "STATE";

    private static final String ATTR_MESSAGE = "MESSAGE";

    private static final String ATTR_FILE_NAME = "FILE_NAME";

    public final String BO_TYPE;

    /**
     * Wraps an existing object and takes its type from it.
     */
    public Export(IBusinessObject bo) {
        super(bo);
        BO_TYPE = bo.getType();
    }

    /**
     * Passes "-" as the third argument to the parent constructor. It also registers the three
     * non-tenant attributes up front so that they exist on the new object.
     */
    public Export(String tenant, String type) {
        super(type, tenant, "-");
        BO_TYPE = type;
        setTenant(tenant);
        setAttribute(ATTR_STATE);
        setAttribute(ATTR_MESSAGE);
        setAttribute(ATTR_FILE_NAME);
    }

    public void setTenant(String tenant) {
        setAttribute(ATTR_TENANT, tenant);
    }

    public String getTenant() {
        return getAttribute(ATTR_TENANT);
    }

    public void setState(State state) {
        setAttribute(ATTR_STATE, state.getValue());
    }

    public State getState() {
        // Converts the stored string back to a State, so the stored value must be one that
        // State.byValue recognises.
        return State.byValue(getAttribute(ATTR_STATE));
    }

    public void setMessage(String message) {
        setAttribute(ATTR_MESSAGE, message);
    }

    public String getMessage() {
        return getAttribute(ATTR_MESSAGE);
    }

    public void setFileName(String fileName) {
        setAttribute(ATTR_FILE_NAME, fileName);
    }

    public String getFileName() {
        return getAttribute(ATTR_FILE_NAME);
    }

    /**
     * Copies the id and the creation and modification dates only when the source object has them,
     * so missing values don't overwrite what is already set. Attributes are then merged in.
     */
    @Override
    public void hydrate(IBusinessObject object) {
        if (object.hasId()) {
            setId(object.getId());
        }
        if (object.hasCreationDate()) {
            setCreated(object.getCreated());
        }
        if (object.hasModificationDate()) {
            setModified(object.getModified());
        }
        getAttributes().hydrate(object.getAttributes());
        // Runs after the merge so that the hydrated values are not recorded as local updates.
        resetUpdatedAttributes();
    }
}
