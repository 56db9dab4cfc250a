package com.lanvebex.i3dx.pno.usersgroup.clientsynchro;

/**
 * Interface of the UserGroup Client Listener.<br>
 *
 */
public interface IUserGroupClientSynchro {

	/** group attribute : "label" */
	public final static String GROUP_ATTRIBUTE_LABEL = "label";
	/** group attribute : "comment" */
	public final static String GROUP_ATTRIBUTE_COMMENT = "comment";
	/** group attribute : "stamp" */
	public final static String GROUP_ATTRIBUTE_STAMP = "stamp";
	/** group attribute : "owner" */
	public final static String GROUP_ATTRIBUTE_OWNER = "owner";

	/**
	 * Called when a User Group has been created, to allow you to add your own synchronization treatments.
	 * 
	 * @param tenant
	 *            : name of the Tenant
	 * @param groupLogicalId
	 *            : logical id of the User Group
	 */
	public void onCreateGroup(String tenant, String groupLogicalId);

	/**
	 * Called when a User Group has been deleted, to allow you to add your own synchronization treatments.
	 * 
	 * @param tenant
	 *            : name of the Tenant
	 * @param groupLogicalId
	 *            : logical id of the User Group
	 */
	public void onDeleteGroup(String tenant, String groupLogicalId);

	/**
	 * Called when an attribute of the User Group has been set, to allow you to add your own synchronization treatments.
	 * 
	 * @param tenant
	 *            : name of the Tenant
	 * @param groupLogicalId
	 *            : logical id of the User Group
	 * @param propertyName
	 *            : name of the attribute of the User Group
	 * @param propertyValue
	 *            : value of the attribute of the User Group
	 */
	public void onSetGroupAttribute(String tenant, String groupLogicalId, String propertyName, String propertyValue);

	/**
	 * Called when an attribute of the User Group has been unset, to allow you to add your own synchronization treatments.
	 * 
	 * @param tenant
	 *            : name of the Tenant
	 * @param groupLogicalId
	 *            : logical id of the User Group
	 * @param propertyName
	 *            : name of the attribute of the User Group
	 * @param propertyValue
	 *            : removed value of the attribute of the User Group
	 */
	public void onUnsetGroupAttribute(String tenant, String groupLogicalId, String propertyName, String propertyValue);

	/**
	 * Called when a User has been added to the User Group, to allow you to add your own synchronization treatments.
	 * 
	 * @param tenant
	 *            : name of the Tenant
	 * @param groupLogicalId
	 *            : logical id of the User Group
	 * @param userLogicalId
	 *            : logical id of the User
	 */
	public void onAddMember(String tenant, String groupLogicalId, String userLogicalId);

	/**
	 * Called when a User has been removed from the User Group, to allow you to add your own synchronization treatments.
	 * 
	 * @param tenant
	 *            : name of the Tenant
	 * @param groupLogicalId
	 *            : logical id of the User Group
	 * @param userLogicalId
	 *            : logical id of the User
	 */
	public void onRemoveMember(String tenant, String groupLogicalId, String userLogicalId);

}
