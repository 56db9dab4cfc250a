package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.Relationship;

/**
 * MassiveSynchroPush definition
 */
public class MassiveSynchroPush extends Relationship {


	/**
	 * Type definition.
	 */
	public static final String	REL_TYPE						= "MassiveSynchroPush";

	/**
	 * Status attribute definition.
	 */
	public static final String	ATTR_STATUS				= "SynchroStatus";

	/**
	 * Retrieves the synchro result status on the relation.
	 * 
	 * @return The synchro result status of the user
	 */
	public String getStatus() {
		return getAttribute(ATTR_STATUS);
	}
	
	/**
	 * Defines the status on the relation.
	 * 
	 * @param status
	 *            The {@link MassiveSynchroPush} status to set.
	 */
	public final void setStatus(String status) {
		setAttribute(ATTR_STATUS, status);
	}	

	/**
	 * Retrieves the MassiveSynchro of the relationship.
	 * 
	 * @return The {@link MassiveSynchroPush MassiveSynchro} in the relationship as a {@link MassiveSynchro} object.
	 */
	public final MassiveSynchro getMassiveSynchro() {
		// Lazily wraps a plain loaded object as a MassiveSynchro and caches it in place, so later
		// calls return the same instance.
		if (!(getFromBusinessobject() instanceof MassiveSynchro)) {
			setFromBusinessobject(new MassiveSynchro(getFromBusinessobject()));
		}
		return (MassiveSynchro) getFromBusinessobject();
	}

	/**
	 * Defines the MassiveSynchro of this relationship.
	 * 
	 * @param massiveSynchro
	 *            The {@link MassiveSynchroPush MassiveSynchro} to set of this {@link MassiveSynchroPush}
	 * 
	 */
	public final void setMassiveSynchro(MassiveSynchro massiveSynchro) {
		setFromBusinessobject(massiveSynchro);
	}

	/**
	 * Retrieves the Push of the relationship.
	 * 
	 * @return The Push in the relationship as a {@link Push} object.
	 */
	public final Push getPush() {
		// Lazily wraps the target as a Push and caches it, like getMassiveSynchro.
		if (!(getToBusinessobject() instanceof Push)) {
			setToBusinessobject(new Push(getToBusinessobject()));
		}
		return (Push) getToBusinessobject();
	}

	/**
	 * Defines the Push of this relationship.
	 * 
	 * @param push
	 *            The {@link Push} to set of this {@link MassiveSynchroPush}
	 * 
	 */
	public final void setPush(Push push) {
		setToBusinessobject(push);
	}

	/**
	 * Creates an empty relationship that links MassiveSynchro and Push.
	 */
	public MassiveSynchroPush() {
		// The status attribute is declared empty so that it exists before any setter runs.
		super(REL_TYPE);
		// Initialize Attributes
		setAttribute(ATTR_STATUS);
	}
	
	/**
	 * Creates a relationship that links the given MassiveSynchro and Push.
	 * 
	 * @param massiveSynchro
	 *            The {@link MassiveSynchro} to set of this relationship.
	 * @param push
	 *            The {@link Push} to set of this relationship.
	 */
	public MassiveSynchroPush(MassiveSynchro massiveSynchro, Push push) {
		this();
		setMassiveSynchro(massiveSynchro);
		setPush(push);
	}
	
	/**
	 * Creates a relationship that links the given MassiveSynchro and Push.
	 * 
	 * @param push
	 *            The {@link Push} to set of this relationship.
	 * @param massiveSynchro
	 *            The {@link MassiveSynchro} to set of this relationship.
	 */
	public MassiveSynchroPush(Push push, MassiveSynchro massiveSynchro) {
		// Argument order only; both constructors build the same relationship.
		this(massiveSynchro, push);
	}
	
	/**
	 * Initializes this MassiveSynchroPush from a an {@link IRelationship}. All the {@link MassiveSynchroPush MassiveSynchroPush} attributes will be
	 * set with the given relationship.
	 * 
	 * @param relationship
	 *            The {@link IRelationship} to get the information from
	 */
	public MassiveSynchroPush(final IRelationship relationship) {
		super(relationship);
		// Replaces both ends with typed wrappers eagerly, so the getters never need to convert
		// them.
		setFromBusinessobject(new MassiveSynchro(getFromBusinessobject()));
		setToBusinessobject(new Push(getToBusinessobject()));
		setStatus(getAttribute(ATTR_STATUS));
		// Clears the updated marks set by setStatus so that a loaded relationship reports no
		// pending changes.
		resetUpdatedAttributes();
	}

	@Override
	public void hydrate(IRelationship relationship) {
		super.hydrate(relationship);
		setFromBusinessobject(new MassiveSynchro(getFromBusinessobject()));
		setToBusinessobject(new Push(getToBusinessobject()));
		setStatus(getAttribute(ATTR_STATUS));
		resetUpdatedAttributes();
	}

}
