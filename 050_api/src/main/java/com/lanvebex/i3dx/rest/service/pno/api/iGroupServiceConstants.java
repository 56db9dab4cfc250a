/*
 * Gathers the fixed strings and numbers a group REST service deals in: JSON property names for a
 * group and its members, selectable expressions over the Title attribute and the Group Member
 * relationship, update operation keywords, error message texts, HTTP status numbers and PNO error
 * codes. It holds no state and no methods, and every value is a compile-time constant.
 */
package com.lanvebex.i3dx.rest.service.pno.api;

/**
 * Declared without an access modifier, so only types in this package can name it; as in any
 * interface, its fields are public, static and final whether or not the modifiers are written.
 */
interface iGroupServiceConstants {
	// GROUP JSON Keys
	public static final String _GROUP_URI_ = "uri";

	public static final String _GROUP_TITLE_ = "title";
	public static final String _GROUP_DESCRIPTION_ = "description";
	public static final String _GROUP_MEMBERS_ = "members";
        public static final String _GROUP_MEMBERS_FULLNAME_ = "membersfullname";
        public static final String _GROUP_MEMBER_NAME_ = "name";
        public static final String _GROUP_MEMBER_FIRSTNAME_="firstname";
        public static final String _GROUP_MEMBER_LASTNAME_ = "lastname";
	public static final String _GROUP_MODIFIED_ = "modified";	
    public static final String _GROUP_OWNER_ = "owner";
	
	public static final String _GROUPS_ = "groups";

	// SELECTABLE
	public static final String _ATTRIBUTE_TITLE_ = "attribute[Title]";
	/**
	 * Same text as the constant above, so either name selects the Title attribute.
	 */
	public static final String _SELECT_ATTRIBUTE_TITLE_ = "attribute[Title]";
	/**
	 * Each member selectable follows the Group Member relationship to the related object and reads
	 * one value from it: its name, or its First Name, Last Name or Email Address attribute.
	 */
	public static final String SELECT_MEMBER = "relationship[Group Member].to.name";
	public static final String _SELECT_MEMBER_FIRSTNAME_ = "relationship[Group Member].to.attribute[First Name]";
	public static final String _SELECT_MEMBER_LASTNAME_ = "relationship[Group Member].to.attribute[Last Name]";
	public static final String _SELECT_MEMBER_EMAIL_ = "relationship[Group Member].to.attribute[Email Address]";

	// Group URI Template
	public static final String _GROUP_URI_TEMPLATE = "<uuid:%1>";
	public static final String _ATTRIBUTE_GROUP_URI_ = "attribute[Group URI].value";

	// UPDATE Operation keys
	public static final String _KEY_OP_ = "op";
	public static final String _OP_REPLACE_ = "replace";
	public static final String _OP_REMOVE_ = "remove";
	public static final String _OP_ADD_ = "add";
	public static final String _KEY_FIELD_ = "field";
	public static final String _KEY_VALUE_ = "value";

	// Common Errors
	public static final String _EMPTY_ = "";

	/**
	 * Messages that end in a colon and a space are prefixes for the offending value; the others
	 * stand on their own as complete texts.
	 */
	public static final String _ERROR_INVALID_TITLE_PATTERN_ = "Invalid Title pattern specified : ";
	public static final String _ERROR_INVALID_GROUP_URI_ = "Invalid URI specified : ";
	public static final String _ERROR_INVALID_SELECTABLES_ = "Invalid Selectables specified : ";
	public static final String _ERROR_UNAUTHORIZED_REQUEST_ = "Forbidden request issued, invalid Context";
        
        public static final String _ERROR_INVALID_GROUP_DEFINITION_ = "Invalid Group Definition : ";
        public static final String _ERROR_GROUP_CREATION_WITH_URI_ = "Failed to create Group ";
	
	public static final String _ERROR_GROUP_EXIST_ = "Group already exists";
	public static final String _ERROR_GROUP_NOT_EXISTS_ = "Group does not exist for identifier : ";
	public static final String _ERROR_FAILED_ADD_MEMBERS_ = "Failed to add members with identifier : ";
	public static final String _ERROR_RETRIEVE_GROUP_DEF_ = "Failed to retrieve group definition with identifier : ";
	public static final String _ERROR_DELETE_GROUP_ = "Failed to delete group with identifier : ";
	public static final String _ERROR_INVALID_OPERATION_ = "Invalid operation specified ";
	public static final String _ERROR_INVALID_PERSON_ = "Invalid member/person specified : ";
	public static final String _ERROR_UNSUPPORT_ENVIRONMENT_ = "Service is not supported OnCloud Environment ";
	public static final String _ERROR_GENERIC_CREATE_ = "Failure in create operation ";
	public static final String _ERROR_GENERIC_UPDATE_ = "Failure in update operation ";
	public static final String _ERROR_GENERIC_DELETE_ = "Failure in delete operation ";
	public static final String _ERROR_NOTADMIN_USER_ = "User has no ADMIN privileges to do the job ";
	public static final String _ERROR_BAD_GROUP_FETCH_= "Bad Group Definition fetched ";
	public static final String _ERROR_FAILED_REMOVE_MEMBERS_ = "Failed to remove members from Group with identifier : ";
	
    
	/**
	 * These phrases name which update operation failed, and the two below prefix the rejected
	 * field or values.
	 */
	public static final String _REPLACE_OPERATION_ = "For operation specified : Replace" ;
	public static final String _ADD_OPERATION_ = "For operation specified : Add";
	public static final String _REMOVE_OPERATION_ = "For operation specified : Remove";
	public static final String _INVALID_FIELD_ = "Invalid  field: ";
	public static final String _INVALID_value_ = "Invalid  value/s: ";
	public static final String _ERROR_INVALID_CSRF_ = "CSRF Enabled environment and valid CSRF token is required as Request Header" ;
	
	//HTTP Status Codes
	public static final int _BAD_REQUEST_ = 400;
        /**
         * Standard HTTP codes: 204 No Content goes by the name deleted and 201 Created by created,
         * while 400, 404 and 403 are Bad Request, Not Found and Forbidden.
         */
        public static final int _OK_ = 200;
	public static final int _NOT_FOUND_ = 404;
	public static final int _DELETED_ = 204;
	public static final int _CREATED_ = 201;
	public static final int _FORBIDDEN_ = 403;
       
  
	
	//Error Codes
	public static final String PNO001 = "PNO001";
	public static final String PNO002 = "PNO002";
	public static final String PNO003 = "PNO003";
	public static final String PNO004 = "PNO004";
	public static final String PNO005 = "PNO005";
	public static final String PNO006 = "PNO006";
	public static final String PNO007 = "PNO007";
	public static final String PNO008 = "PNO008";
	public static final String PNO009 = "PNO009";
	public static final String PNO010 = "PNO010";
	public static final String PNO011 = "PNO011";
	public static final String PNO012 = "PNO012";
	public static final String PNO013 = "PNO013";
        public static final String PNO014 = "PNO014";
        public static final String PNO015 = "PNO015";
        public static final String PNO016 = "PNO016";
        public static final String PNO017 = "PNO017";
        public static final String PNO018 = "PNO018";
	/**
	 * Not an error code despite where it sits: it holds a key name for the CSRF token that the
	 * CSRF message above requires.
	 */
	public static final String ENO_CSRF_KEY = "ENO_CSRF_TOKEN";

}
