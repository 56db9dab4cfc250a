/*
 * JSON keys that GroupProxy reads from each fetched group definition; interface fields are
 * implicitly public, static and final.
 */
package com.lanvebex.i3dx.pno.group;

public interface PnOConstants {

	// JSON

	// JSON d:RestEntity
	public static String _HREF_ = "@href";
	public static String _ID_ = "@id";
	public static String _MASK_ = "@mask";

	// Common Fields
	public static String _GROUPMEMBERS_ = "members";
	/**
	 * Same text as GroupProxyUtil.GROUP_DESCRIPTION, so createBusinessObject takes this entry out
	 * of the attribute map and sets it as the object description.
	 */
	public static String _DESCRIPTION_ = "description";
	public static String _OWNER_ = "owner";

	public static String _NAME_ = "title";

	public static String _CODE_ = "@code";
	public static String _CONTEXT_ = "@context";
	public static String _TYPE_ = "@type";

	// ListResultContainer
	public static String _TOTALITEMS_ = "totalItems";

	// Generic Field
	public static String _MEMBER_ = "member";

	// RESTPrincipal
	public static String _GIVENNAME_ = "givenName";
	public static String _FAMILYNAME_ = "familyName";
	
	/**
	 * When this key is missing, GroupProxy generates a new <uuid:...> stamp.
	 */
	public static String _CESTAMP_ = "cestamp";
}
