/*
 * One delete request for a business object or relationship pid, carrying its CE stamp, its loaded
 * source and previous-version objects, and its deletability outcome. The kind flag drives the
 * behaviour: setSource, setPreviousVersionObject and the typed getters all branch on isRel, so
 * setIsRel must be called before anything is attached. setSource also decides whether the request
 * is ignored, and once set, that flag cannot be cleared.
 */
package com.lanvebex.i3dx.core.delete;

import static com.lanvebex.i3dx.core.util.I3DXSelectable.KIND_OF_PLM_CONNECTION;
import static com.lanvebex.i3dx.core.util.I3DXSelectable.KIND_OF_PLM_INSTANCE;
import static com.lanvebex.i3dx.core.util.I3DXSelectable.KIND_OF_PLM_PORT;
import static com.lanvebex.i3dx.core.util.I3DXSelectable.KIND_OF_PLM_REFERENCE;
import static com.lanvebex.i3dx.core.util.I3DXSelectable.PID;

import com.lanvebex.i3dx.core.model.I3DXDeleteInput;

import java.util.List;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.ErrorObject;
import matrix.db.RelationshipWithSelect;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class I3DXDeleteInputInternal implements I3DXDeleteInput {

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(I3DXDeleteInputInternal.class);

	private String ceStamp;
	private String pid;
	/**
	 * Defaults to business object. A relationship passed to setSource before setIsRel is rejected
	 * and only logged.
	 */
	private boolean isRel = false;
	private boolean ignore = false;

	/**
	 * Typed as ErrorObject so one field can hold either kind. The typed getters cast it according
	 * to isRel.
	 */
	private ErrorObject sourceObject = null;
	private ErrorObject previousObject = null;

	/**
	 * Starts true and only becomes false in setNotDeletable. No method sets it back.
	 */
	private boolean isValid = true;

	/* Fields for not deleted objects */
	private String reason;
	private List errorParameters = null;

	/**
	 * @param pid the BO or Rel pid
	 * @param ceStamp the CE stamp
	 */
	public I3DXDeleteInputInternal(final String pid, final String ceStamp) {
		this.pid = pid;
		this.ceStamp = ceStamp;
	}

	@Override
	public String getPid() {
		return this.pid;
	}

	public String getCeStamp() {
		return this.ceStamp;
	}

	@Override
	public boolean isRel() {
		return this.isRel;
	}

	/**
	 * Set this input as a relationship
	 */
	public I3DXDeleteInput setIsRel() {
		this.isRel = true;
		return this;
	}

	/**
	 * Set this input to be ignored
	 */
	public I3DXDeleteInput setToIgnore() {
		this.ignore = true;
		return this;
	}

	/**
	 * Is the input ignored
	 */
	public boolean isIgnored() {
		return this.ignore;
	}

	public I3DXDeleteInput setSource(ErrorObject object) {

		if (isRel() && object instanceof RelationshipWithSelect) {

			this.sourceObject = object;

			// A relationship is kept only when its instance select equals "TRUE" ignoring case.
			// For example "true" is kept, while "FALSE" or an empty value marks it ignored.
			if (!((RelationshipWithSelect) object).getSelectData(KIND_OF_PLM_INSTANCE.getSelectable())
					.equalsIgnoreCase("TRUE")) {
				LOGGER.trace("Object {} is set to ignore (INST={})",
						((RelationshipWithSelect) object).getSelectData(PID.getSelectable()),
						((RelationshipWithSelect) object).getSelectData(KIND_OF_PLM_INSTANCE.getSelectable()));
				this.setToIgnore();
			}

		} else if (!isRel() && object instanceof BusinessObjectWithSelect) {

			this.sourceObject = object;

			// A business object is ignored only when all three kind selects are "FALSE". For
			// example, REF=FALSE, CNX=TRUE and PORT=FALSE keeps it.
			if (((BusinessObjectWithSelect) object).getSelectData(KIND_OF_PLM_REFERENCE.getSelectable())
					.equalsIgnoreCase("FALSE")
					&& ((BusinessObjectWithSelect) object).getSelectData(KIND_OF_PLM_CONNECTION.getSelectable())
							.equalsIgnoreCase("FALSE")
					&& ((BusinessObjectWithSelect) object).getSelectData(KIND_OF_PLM_PORT.getSelectable())
							.equalsIgnoreCase("FALSE")

			) {
				LOGGER.trace("Object {} is set to ignore (REF={} ,CNX={}, PORT={})",
						((BusinessObjectWithSelect) object).getSelectData(PID.getSelectable()),
						((BusinessObjectWithSelect) object).getSelectData(KIND_OF_PLM_REFERENCE.getSelectable()),
						((BusinessObjectWithSelect) object).getSelectData(KIND_OF_PLM_CONNECTION.getSelectable()),
						((BusinessObjectWithSelect) object).getSelectData(KIND_OF_PLM_PORT.getSelectable()));

				this.setToIgnore();
			}

		} else {
			// On a kind/type mismatch nothing is stored and the ignore flag is unchanged, but this
			// is still returned, so a chained caller sees no failure.
			LOGGER.error("trying to store wrong format: isRel {}, class {}", isRel(),
					(object instanceof RelationshipWithSelect) ? "RelationshipWithSelect"
							: "BusinessObjectWithSelect");
		}

		return this;
	}

	public BusinessObjectWithSelect getSourceAsBo() {
		// Also returns null when no source has been accepted yet.
		if (!isRel()) {
			return (BusinessObjectWithSelect) sourceObject;
		}
		LOGGER.error("Asked for wrong format: BO, when is Rel");
		return null;
	}

	public RelationshipWithSelect getSourceAsRel() {
		if (isRel()) {
			return (RelationshipWithSelect) sourceObject;
		}
		LOGGER.error("Asked for wrong format: Rel, when is Bo");
		return null;
	}

	/**
	 * Set previous version object
	 */
	public I3DXDeleteInput setPreviousVersionObject(ErrorObject object) {

		// Same kind check as setSource, but no ignore decision is made for previous versions.
		if ((isRel() && object instanceof RelationshipWithSelect)
				|| (!isRel() && object instanceof BusinessObjectWithSelect)) {
			this.previousObject = object;
		} else {
			LOGGER.error("trying to store wrong format: isRel {}, class {}", isRel(),
					(object instanceof RelationshipWithSelect) ? "RelationshipWithSelect"
							: "BusinessObjectWithSelect");
		}

		return this;
	}

	public BusinessObjectWithSelect getPreviousVersionAsBo() {
		if (!isRel()) {
			return (BusinessObjectWithSelect) previousObject;
		}
		LOGGER.error("Asked for wrong format: BO, when is Rel");
		return null;
	}

	public RelationshipWithSelect getPreviousAsRel() {
		if (isRel()) {
			return (RelationshipWithSelect) previousObject;
		}
		LOGGER.error("Asked for wrong format: Rel, when is Bo");
		return null;
	}

	/* Methods for not deleted objects */

	public void setNotDeletable(String reason, List errorParameters) {
		// The reason and parameter list are stored as given; the list is kept by reference.
		isValid = false;
		this.reason = reason;
		this.errorParameters = errorParameters;
	}

	public boolean isValid() {
		return isValid;
	}

	public String getReason() {
		return this.reason;
	}

	public List getErrorParameters() {
		return this.errorParameters;
	}

    
    /**
     * Produces, for example, I3DXDeleteInputInternal [pid='p', cestamp='c', isBo]; the ignore and
     * validity state are not included.
     */
    @Override
    public String toString() {
        return "I3DXDeleteInputInternal [pid='" + getPid() + "', cestamp='" + getCeStamp()
                + (isRel() ? "', isRel]" : "', isBo]");
    }

}
