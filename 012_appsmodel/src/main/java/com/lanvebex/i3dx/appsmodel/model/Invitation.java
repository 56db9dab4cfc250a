/*
 * Models an invitation notification as a business object whose fields are stored as named string
 * attributes, each read and written through getAttribute and setAttribute. The invitation type is
 * the one value also held in a Java field; setInvitationType keeps that field and the type
 * attribute in step. A new invitation is built from an ID with its attribute names set up and the
 * type INVITATION. An invitation loaded from an existing object, or refreshed through hydrate,
 * gets its type by parsing the stored type attribute.
 */
package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;

import org.slf4j.LoggerFactory;

public class Invitation extends BusinessObject {
	public static final String BO_TYPE =  "Invitation Notification";
	
	public static final String ATTR_ID =  "Invitation ID";
	public static final String ATTR_EMAIL =  "Invitation Email";
	public static final String ATTR_ACTION =  "Invitation Action";
	public static final String ATTR_MANAGER =  "Invitation Manager";
	public static final String ATTR_CONSUMED =  "Invitation Consumed";
	public static final String ATTR_CONSUMER =  "Consumer ID";
	public static final String ATTR_SENTTIME =  "Sent Time";
	public static final String ATTR_TEXT =  "Invitation Text";
	public static final String ATTR_LANGUAGE =  "Invitation Language";
	public static final String ATTR_TYPE =  "Invitation Type";
	
	public static enum InvitationType {
		INVITATION, REPLACEMENT
	};
	/**
	 * Defaults to INVITATION, so an object whose stored type is missing or unrecognised still
	 * reports INVITATION.
	 */
	private InvitationType invitationType = InvitationType.INVITATION;

	/**
	 * Return the type ({@link InvitationType}) of this invitation.
	 * @return the type
	 */
	public InvitationType getInvitationType() {
		return invitationType;
	}
	
	/**
	 * Return true if this invitation is an invitation.
	 * @return
	 */
	public boolean isInvitation() {
		return invitationType == InvitationType.INVITATION;
	}
	/**
	 * Return true if this invitation is a replacement.
	 * @return
	 */
	public boolean isReplacement() {
		return invitationType == InvitationType.REPLACEMENT;
	}
	
	/**
	 * Set the type of the invitation type.
	 * @param invitationType the invitationType to set
	 */
	public final void setInvitationType(InvitationType invitationType) {
		// A null argument is ignored, leaving both the field and the attribute unchanged.
		if (invitationType!=null) {
			this.invitationType = invitationType;
			// Stores the enum name, for example "REPLACEMENT", which the String overload below
			// reads back without regard to case.
			super.setAttribute(ATTR_TYPE, this.invitationType.toString());
		}
	}
	
	public final void setInvitationType(String typeName) {
		// A null or empty name is skipped without a warning; only a non-empty unknown name is
		// logged, and the type stays as it was.
		if (typeName!=null && !typeName.isEmpty()) {
			// Matching ignores case, so "replacement" or "Replacement" selects REPLACEMENT.
			if (typeName.equalsIgnoreCase(InvitationType.INVITATION.toString())) {
				setInvitationType(InvitationType.INVITATION);
			} else if (typeName.equalsIgnoreCase(InvitationType.REPLACEMENT.toString())) {
				setInvitationType(InvitationType.REPLACEMENT);
			} else {
				LoggerFactory.getLogger(Invitation.class).warn("Tried to set invitation type of " + this + " to '"
						+ typeName + "' which is not a valid value");
			}
		}
	}
	
	public String getInvitationID() {
		return getAttribute(ATTR_ID);
	}

	public void setInvitationID(String id) {
		setAttribute(ATTR_ID,id);
	}
	
	public String getSentTime() {
		return getAttribute(ATTR_SENTTIME);
	}

	public void setSentTime(String sentTime) {
		setAttribute(ATTR_SENTTIME,sentTime);
	}
	
	public String getEmail() {
		return getAttribute(ATTR_EMAIL);
	}

	public void setEmail(String email) {
		setAttribute(ATTR_EMAIL,email);
	}

	public String getAction() {
		return getAttribute(ATTR_ACTION);
	}

	public void setAction(String action) {
		setAttribute(ATTR_ACTION,action);
	}

	public String getManager() {
		return getAttribute(ATTR_MANAGER);
	}

	public void setManager(String manager) {
		setAttribute(ATTR_MANAGER,manager);
	}

	public boolean isConsumed() {
		// Only a value equal to "true" in any case counts as consumed, so the "TRUE" written by
		// setConsumed reads back as true.
		return getAttribute(ATTR_CONSUMED).equalsIgnoreCase("true");
	}

	public void setConsumed(boolean consumed) {
		setAttribute(ATTR_CONSUMED, (consumed ? "TRUE" : "FALSE"));
	}

	public String getConsumer() {
		return getAttribute(ATTR_CONSUMER);
	}

	public void setConsumer(String consumer) {
		setAttribute(ATTR_CONSUMER, consumer);
	}

	public String getText() {
		return getAttribute(ATTR_TEXT);
	}

	public void setText(String text) {
		setAttribute(ATTR_TEXT, text);
	}
	
	public String getLanguage() {
		return getAttribute(ATTR_LANGUAGE);
	}

	public void setLanguage(String language) {
		setAttribute(ATTR_LANGUAGE, language);
	}
	
	
	public Invitation(String id) {
		super(BO_TYPE, id, "-");
		setAttribute(ATTR_ID);
		setAttribute(ATTR_EMAIL);
		setAttribute(ATTR_ACTION);
		setAttribute(ATTR_MANAGER);
		setAttribute(ATTR_CONSUMED);
		setAttribute(ATTR_CONSUMER);
		setAttribute(ATTR_SENTTIME);
		setAttribute(ATTR_TEXT);
		setAttribute(ATTR_LANGUAGE);
		// Written explicitly so the type attribute holds "INVITATION" from the start, not just the
		// field default.
		setInvitationType(InvitationType.INVITATION);
	}

	public Invitation(IBusinessObject bo) {
		super(bo);
		setInvitationType(getAttribute(ATTR_TYPE));
	}
	
	@Override
	public void hydrate(IBusinessObject bo) {
		super.hydrate(bo);
		setInvitationType(getAttribute(ATTR_TYPE));
		// Called after the type is re-read, so the type attribute written during that step is
		// reset along with the rest of the loaded attributes.
		resetUpdatedAttributes();		
	}
	
	

}
