package com.lanvebex.i3dx.pno.group;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessInterfaceList;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.Relationship;
import matrix.db.RelationshipType;
import matrix.db.RelationshipWithSelect;
import matrix.db.Visuals;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Static helpers for Group Proxy creation and membership. The push and pop handles are shared
 * static state set by initProxyUtil.
 */
@SuppressWarnings("deprecation")
public class GroupProxyUtil {

	// SELECT

	// Generic selects
	public static final String SELECT_PHYSICALID = "physicalid";
	public static final String SELECT_NAME = "name";
	public static final String SELECT_OWNER = "owner";

	// GROUP RELATED
	public final static String RELATION_GROUP_MEMBER = "Group Member";
	// URI Attributes
	public final static String ATTRIBUTE_GROUP_URI = "Group URI";
	// UUID Attributes
	public final static String ATTRIBUTE_GROUP_CESTAMP = "Group CEStamp";
	// Name Attribute
	public final static String GROUP_TITLE = "Title";
	public final static String GROUP_DESCRIPTION = "description";
	// Generic default values
	public final static String REVISION_DEFAULT = "-";
	public final static String VAULT_DEFAULT = "eService Production";

	// Types
	public static final String TYPE_PERSON = "Person";
	public final static String TYPE_GROUP = "Group Proxy";

	// Policy
	public static final String POLICY_GROUP = "Group Proxy";

	// Person Unique Business ID
	public static final String PERSON_IDENTIFIER = "attribute[PersonUniqueID]";

	// Possible values of PersonUniqueID
	private static final String EXPANDED_IAM = "http://iam.3ds.com/";
	private static final String PREFIX_UUID = "uuid:";
	
	// Context methods
	private static Method PUSHCONTEXTMETHOD = null;
	private static Method POPCONTEXTMETHOD = null;

	/**
	 * <p>
	 * This method is used to initialize the methods present in Context Proxy
	 * class.
	 * </p>
	 * 
	 * @throws Exception when operation fails
	 */
	public static void initProxyUtil() throws Exception {
		try {
			// The class is resolved by name at run time. A missing class or method is rethrown,
			// and every call overwrites both static handles.
			Class<?> cX = Class.forName("com.calnera.apps.domain.util.ContextUtil");
			PUSHCONTEXTMETHOD = cX.getMethod("pushContext", Context.class);
			POPCONTEXTMETHOD = cX.getMethod("popContext", Context.class);
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * <p>
	 * This method invokes ContextUtil.pushContext on the given context.
	 * </p>
	 * <p>
	 * <b>NOTE</b> It is advised to retrieve the context of backup before executing
	 * this method/operation by using the MQL Command <code>print context</code> and
	 * then parse the user values to be used in case of case of push and pop pair.
	 * </p>
	 * 
	 * @param cContext (A Context) is the User's Context which needs to be pushed
	 * @throws IllegalAccessException when the method cannot be accessed
	 * @throws IllegalArgumentException when the method rejects the argument
	 * @throws InvocationTargetException when the invoked method fails
	 */
	public static void pushContext(Context cContext)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// pushContext is invoked as a static method, hence the null target.
		if (PUSHCONTEXTMETHOD != null)
			PUSHCONTEXTMETHOD.invoke(null, cContext);
		else
			throw new UnsupportedOperationException("ContextUtil.pushContext method not found");
	}

	/**
	 * <p>
	 * This method invokes ContextUtil.popContext on the given context.
	 * </p>
	 * <p>
	 * <b>NOTE</b> 
	 * This method is used to pop the push context.
	 * </p>
	 * 
	 * @param cContext (A Context) is the User's Context which needs to be popped
	 * @throws IllegalAccessException when the method cannot be accessed
	 * @throws IllegalArgumentException when the method rejects the argument
	 * @throws InvocationTargetException when the invoked method fails
	 */
	public static void popContext(Context cContext)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		if (POPCONTEXTMETHOD != null)
			POPCONTEXTMETHOD.invoke(null, cContext);
		else
			throw new UnsupportedOperationException("ContextUtil.popContext method not found");
	}
	
	/**
	 * <p>This method validates an input if it is "empty" or "null", for the group definition
	 * Another check - fixed template of group definition title - "<String>"</p>
	 * 
	 * @param sGroupUri (A String) is the URI of the group which Group Proxy to be created
	 * @param sGroupName (A String) is the Group Name which Group Proxy to be created
	 * @return true if data is deemed as valid else false
	 */
	public static boolean isValidGroupDefinition(String sGroupUri, String sGroupName) throws Exception { 
		// Example: URI "<abc>" with name "abc" or " abc " is valid. The same URI with name "ABC"
		// or "<abc>" is not.
		boolean bValidity = false;
		
		// A simple sanity check for invalid data or non-conformant data
		if (sGroupUri != null && !sGroupUri.isEmpty() 
				&& sGroupUri.startsWith("<") && sGroupUri.endsWith(">")) {
			if (sGroupName != null && !sGroupName.isEmpty() 
					&& !sGroupName.startsWith("<") && !sGroupName.endsWith(">")
					&& sGroupUri.equals("<"+sGroupName.trim()+">")) {
				bValidity = true;
			}
		}
		
		return bValidity;
	}
	
	/**
	 * <p>This method converts the Group URI from traditional URI format to RDF
	 * Compatible URI Format. URIs in RDF are delimited by tag <> </p>
	 * 
	 * Returns an group URI URL which is RDF format
	 *
	 * @param sGroupURIS (A String) is the URI of the group which Group Proxy to be
	 * created
	 * @return (A StringList) is the list of URIs in RDF format
	 */
	public static StringList getRDFCompatibleGroupURI(StringList sGroupURIS) throws Exception {
		// Example: "abc" becomes "<abc>" and "<abc>" is kept. "<abc" or "abc>" is dropped, which
		// makes the size check below throw. "" becomes "<>". A null entry throws
		// NullPointerException.
		StringList newList = new StringList();
		
		for (Iterator iterator = sGroupURIS.iterator(); iterator.hasNext();) {
			String sGroupURI = (String) iterator.next();
			
			StringBuffer sTmp = new StringBuffer("<");
			
			if (sGroupURI.startsWith("<") || sGroupURI.endsWith(">")) {
				
				if (sGroupURI.startsWith("<") && sGroupURI.endsWith(">"))
					newList.add(sGroupURI);
				
				
			} else newList.add(sTmp.append(sGroupURI).append(">").toString());
			
			
		}
		
		if (sGroupURIS.size() != newList.size()) throw new Exception("Failed to process group URIs into RDF format");
		
		return newList;
	}

	/**
	 * <p>
	 * This method is used to create the Group Object in PnO Workspace as well as
	 * assign the Owner to it. This method is Client Service Interface.
	 * </p>
	 * 
	 * @param context   (A Context) is the context of the User
	 * @param mAttrsTbs (A Map) is the attributes that needs to be assigned for Group Object
	 * @return (A String) is the physical id of newly created Group Proxy
	 * @throws Exception when operation fails
	 */
	public static String createGroupProxy(Context context, Map mAttrsTbs) throws Exception {
		String sGroupProxyPid = null;

		String sOwner = (String) mAttrsTbs.get(PnOConstants._OWNER_);
		// The user is read before pushContext, so the fallback owner is the calling user, not the
		// pushed one.
		String sUser = context.getUser();

		// TRANSACTION - START
		boolean bTrxActive = false;

		String sGroupURI = (String) mAttrsTbs.get(GroupProxyUtil.ATTRIBUTE_GROUP_URI);
		boolean bPushed = false;

		try {
			sGroupURI = (String) getRDFCompatibleGroupURI(new StringList(sGroupURI)).get(0);

			if (sGroupURI == null || sGroupURI.isEmpty()) throw new Exception("Invalid Group Definition");
			else mAttrsTbs.put(GroupProxyUtil.ATTRIBUTE_GROUP_URI, sGroupURI);
			
			
			// Start index 6 is PREFIX_UUID plus the leading "<". End index 42 takes the 36
			// characters of a UUID string, which becomes the object name. A shorter URI throws
			// StringIndexOutOfBoundsException, reported as "Failed to create Group Proxy".
			String sUUID = sGroupURI.substring(GroupProxyUtil.PREFIX_UUID.length()+1, 42);

			pushContext(context);

			// bPushed makes the finally block pop only after a successful push.
			bPushed = true;

			// Create the Group Object
			try {
				// START
				if (!context.isTransactionActive()) {
					// A transaction is started only when none is active. Commit or abort then
					// touches only that one, leaving an outer transaction to its owner.
					bTrxActive = true;
				}
				if (bTrxActive)
					context.start(true);
				
				// The owner is set by the MQL command below instead, so it is removed from the
				// caller's map before the map becomes the attribute list.
				mAttrsTbs.remove(PnOConstants._OWNER_);
				// Create the Group Object
				String sOID = createBusinessObject(context, GroupProxyUtil.TYPE_GROUP, sUUID, GroupProxyUtil.REVISION_DEFAULT, GroupProxyUtil.POLICY_GROUP, GroupProxyUtil.VAULT_DEFAULT, "", "", mAttrsTbs);

				if (sOID == null || sOID.isEmpty()) throw new Exception("Failure in GroupProxy instantiation, no physicalid is retrieved");
				else sGroupProxyPid = sOID;

				// Attempt to assign the Owner of the Group
				MQLCommand query = new MQLCommand();    
				// $1 and $2 are bound in order from listQryData: the new object id, then the owner
				// name.
				String s = "modify bus $1 owner $2";          
				List listQryData = new ArrayList();
				listQryData.add(sOID);    
				
				String sOwnerName;
				try {
					// If the owner resolves to no Person name, or the lookup throws, the context
					// user becomes the owner.
					String sPersonName = getPersonName(context, sOwner);
					if (sPersonName != null && !sPersonName.isEmpty()) sOwnerName = sPersonName;
					else sOwnerName = sUser;
				} catch (Exception e) { sOwnerName = sUser; }
				listQryData.add(sOwnerName);
				
				// The object is opened around the command and closed before a failed result is
				// thrown.
				BusinessObject busObject = new BusinessObject(sOID);
	            if (busObject == null) throw new Exception();
	            else busObject.open(context);
				
            	boolean bSuccess = query.executeCommand(context, s, listQryData);
                
				if (busObject.isOpen()) busObject.close(context);

				if (!bSuccess) throw new Exception("Failed to update the Owner of Group Proxy");

				// Commit the operation
				if (bTrxActive)
					context.commit();
			} catch (Exception e) {
				// ABORT
				if (bTrxActive)
					context.abort();
				throw e;
			}
		} catch (Exception e) {
			// Every failure, including a malformed URI, surfaces as the same message. The original
			// cause is only printed.
			e.printStackTrace();
			throw new Exception("Failed to create Group Proxy");
		} finally {
			// An exception from popContext replaces any exception already being thrown.
			try {
				if (bPushed) GroupProxyUtil.popContext(context);
			} catch (Exception e) {
				throw new Exception("Failure in updating the context");
			}
		}

		return sGroupProxyPid;

	}

	/**
	 * <p>
	 * This method is used to create a Connection between Persons and Group Objects.
	 * This method is Client Service Interface. This method will not open the Objects
	 * while doing this operation. It is assumed that all of the IDs passed as
	 * candidate applied for creation of Relationship between Persons and Group
	 * Objects should be with Physical ID
	 * </p>
	 * 
	 * @param context    (A Context) is context of the User
	 * @param sGroupId   (String) is the physical ID of the Group
	 * @param lstMembers (String array) are the Physical IDs of the Persons to be
	 *                   attached with Group Objects
	 * @throws Exception when the operation fails
	 */
	public static void assignMembers(Context context, String sGroupId, List<String> lstMembers)
			throws Exception {

		// When this method starts the transaction, all members are connected in it, so one failed
		// connect aborts every connection.
		String sRelationship = GroupProxyUtil.RELATION_GROUP_MEMBER;

		boolean bTrxActive = false;

		try {
			pushContext(context);

			try {
				// Start Transaction if required
				if (!context.isTransactionActive()) {
					bTrxActive = true;
				}
				if (bTrxActive)
					context.start(true);

				for (String sPersonID : lstMembers) {
					createRelationship(context, sRelationship, sGroupId, sPersonID, null, null, null);
				}

				// Commit
				if (bTrxActive) context.commit();
			} catch (Exception e) {
				// Abort
				if (bTrxActive) context.abort();
				
				throw new MatrixException(e);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Failure in assigning Persons as Group Member");
		} finally {
			try {
				popContext(context);
			} catch (Exception e) {
				throw new Exception("Failure in updating the context");
			}
		}

	}

	/**
	 * <p>
	 * This method creates the Business Object connectible to Context Object
	 * </p>
	 * 
	 * @param cContext       (A Context) is the requester's Context
	 * @param sType          (String) is the type of Business object to be created
	 * @param sName          (String) is the name of the Business object
	 * @param sRev           (String) is the revision of the object
	 * @param sPolicy        (String) is the policy of the object
	 * @param sVault         (String) is the container information of the Object
	 * @param sPortalContext (String) is the portal information of the Object
	 * @param sVisuals       (String) optional for providing the visuals information
	 * @param mAttrsTbs (Attribute Map) is the attribute map to add the attributes update the
	 *                   Group Proxy Object
	 * @return (String) is the Physical ID of the newly created Business Object
	 * @throws MatrixException when operation fails
	 */
	public static String createBusinessObject(Context cContext, String sType, String sName, String sRev, String sPolicy,
			String sVault, String sPortalContext, String sVisuals, Map<String, String> mAttrsTbs) throws MatrixException {

		String sPID = null;

		// The description is set through setDescription after creation, so it is taken out of the
		// map first. The key equals PnOConstants._DESCRIPTION_.
		String sDescription = mAttrsTbs.get(GroupProxyUtil.GROUP_DESCRIPTION);
		mAttrsTbs.remove(GroupProxyUtil.GROUP_DESCRIPTION);

		BusinessObject busObject = null;

		busObject = new BusinessObject(sType, sName, sRev, sVault);

		AttributeList atrList = new AttributeList();

		if (mAttrsTbs != null) {
			Iterator<?> itrKeys = mAttrsTbs.keySet().iterator();
			while (itrKeys.hasNext()) {
				String sAttrKey = (String) itrKeys.next();
				// Every remaining key becomes an attribute name, e.g. "Group URI", "Group CEStamp"
				// and "Title" from GroupProxy.
				atrList.add(new Attribute(new AttributeType(sAttrKey), mAttrsTbs.get(sAttrKey)));
			}
		}

		// Create the Group Proxy with objects
		busObject.create(cContext, sPolicy, new Visuals(), atrList, sPortalContext, sVisuals,
				new BusinessInterfaceList());

		// Attempt to add the description
		busObject.setDescription(cContext, sDescription);

		// Get the Physical ID of the Object
		List<String> lstSelects = new ArrayList<String>();
		lstSelects.add(SELECT_PHYSICALID);
		// The physical id is selected after creation and returned. The object id is only used for
		// this lookup.
		Map<String, Object> mAttrsRet = getBusinessObjectAttributeValues(cContext, busObject.getObjectId(), lstSelects);
		sPID = (String) mAttrsRet.get(SELECT_PHYSICALID);

		return sPID;
	}

	/**
	 * <p>
	 * This method gets the attribute data of the Business Object
	 * </p>
	 * 
	 * @param cContext            (A Context) is the requester's context
	 * @param sBusObjectId         (String) is the Business Object Id (Object ID or Physical ID) to retrieve the attributes
	 * @param listAttributesNames (String list) is the attribute list to be retrieved from the Group Proxy object
	 * @return (A Map) containing attribute values of the Business Object
	 * @throws MatrixException when operation fails 
	 */
	public static Map<String, Object> getBusinessObjectAttributeValues(Context cContext, String sBusObjectId,
			List<String> listAttributesNames) throws MatrixException {

		List<String> listBusIds = new ArrayList<String>();
		listBusIds.add(sBusObjectId);

		StringList slSelectList = new StringList(listAttributesNames.toArray(new String[listAttributesNames.size()]));

		// Get the BusinessObjectWithSelect based on the id of the Business Object
		BusinessObjectWithSelect bows = (BusinessObjectWithSelect) BusinessObject
				.getSelectBusinessObjectData(cContext, listBusIds.toArray(new String[0]), slSelectList, false)
				.firstElement();

		// Keys of the result are the names passed in, matched by position with the select list.
		Map<String, Object> attrValueMap = new HashMap<>(listAttributesNames.size());
		for (int i = 0; i < listAttributesNames.size(); i++) {
			attrValueMap.put(listAttributesNames.get(i), (Object) bows.getSelectData((String) slSelectList.get(i)));
		}

		return attrValueMap;
	}
	
	/**
	 * <p>This method retrieves the Name of the Person identified by the given input</p>
	 * 
	 * @param cContext (A Context) is the user running the Server for all operations
	 * @param sPersonSectorId (A String) is the BusinessUnique Name of Person
	 * @return (A String) is the Name of the Person
	 * @throws Exception when operation fails 
	 */
	private static String getPersonName(Context cContext, String sPersonSectorId) throws Exception {
		// The id goes into a quoted where literal, so a quote is rejected up front.
		if (sPersonSectorId.indexOf('\'') >= 0) throw new Exception("Invalid Person identifier");

		String sName = null;
		
		int nIndexIAM = sPersonSectorId.indexOf(GroupProxyUtil.EXPANDED_IAM);
		// Index 1 allows exactly one leading character. "<" + EXPANDED_IAM + "abc>" and
		// "<uuid:abc>" both reduce to "abc", with the last character dropped. Any other form is
		// used as is.
		if (nIndexIAM == 1)
			sPersonSectorId = sPersonSectorId.substring(nIndexIAM + GroupProxyUtil.EXPANDED_IAM.length(), sPersonSectorId.length()-1);
		else {
			// UUID check
			nIndexIAM = sPersonSectorId.indexOf(GroupProxyUtil.PREFIX_UUID);
			if (nIndexIAM == 1)
				sPersonSectorId = sPersonSectorId.substring(nIndexIAM + GroupProxyUtil.PREFIX_UUID.length(), sPersonSectorId.length()-1);
		}

		Query query = new Query();
		query.open(cContext);
		query.setBusinessObjectType(GroupProxyUtil.TYPE_PERSON);
		query.setBusinessObjectRevision(GroupProxyUtil.REVISION_DEFAULT);
		// Matches either the Person name or PersonUniqueID at revision "-". Only the first hit is
		// used, and null means no match.
		query.setWhereExpression(SELECT_NAME + " == const '" + sPersonSectorId + "' OR " + PERSON_IDENTIFIER + " == const '" + sPersonSectorId +"'");

		StringList slSelects = new StringList(1);
		slSelects.add(SELECT_NAME);

		try (QueryIterator cIt = query.getIterator(cContext, slSelects, (short)1, new StringList(0));) {
			while (cIt.hasNext()) {
				sName = ((BusinessObjectWithSelect) cIt.next()).getSelectData(SELECT_NAME);
				break;
			}
		}
		
		return sName;
	}

	/**
	 * <p>This method is used to retrieve the Physical ID of the person for the given user 
	 * name</p>
	 *  <p>
	 * <b>Note:</b> An input in the expanded IAM or &lt;uuid:...&gt; form is reduced to its identifier
	 * before the lookup
	 * <p>
	 * 
	 * @param cContext (A Context) is the user running the Server for all operations
	 * @param sPersonSectorId (A String) is the BusinessUnique Name of Person
	 * @return (A String) is the Physical ID of the Person
	 * @throws Exception when operation fails
	 */
	public static String getPersonPhysicalID(Context cContext, String sPersonSectorId) throws Exception {
		if (sPersonSectorId.indexOf('\'') >= 0) throw new Exception("Invalid Person identifier");

		String sPID = null;
		
		// Same reduction as in getPersonName.
		int nIndexIAM = sPersonSectorId.indexOf(GroupProxyUtil.EXPANDED_IAM);
		if (nIndexIAM == 1)
			sPersonSectorId = sPersonSectorId.substring(nIndexIAM + GroupProxyUtil.EXPANDED_IAM.length(), sPersonSectorId.length()-1);
		else {
			// UUID check
			nIndexIAM = sPersonSectorId.indexOf(GroupProxyUtil.PREFIX_UUID);
			if (nIndexIAM == 1)
				sPersonSectorId = sPersonSectorId.substring(nIndexIAM + GroupProxyUtil.PREFIX_UUID.length(), sPersonSectorId.length()-1);
		}

		Query query = new Query();
		query.open(cContext);
		query.setBusinessObjectType(GroupProxyUtil.TYPE_PERSON);
		query.setBusinessObjectRevision(GroupProxyUtil.REVISION_DEFAULT);
		// Same query as in getPersonName, selecting physicalid instead of the name.
		query.setWhereExpression(SELECT_NAME + " == const '" + sPersonSectorId + "' OR " + PERSON_IDENTIFIER + " == const '" + sPersonSectorId +"'");

		StringList slSelects = new StringList(1);
		slSelects.add(SELECT_PHYSICALID);

		// This iterator is closed by hand after the first hit.
		QueryIterator cIt = query.getIterator(cContext, slSelects, (short)1, new StringList(0));

		while (cIt.hasNext()) {
			sPID = (String) ((BusinessObjectWithSelect) cIt.next()).getSelectData(SELECT_PHYSICALID);
			break;
		}
		cIt.close();
		
		return sPID;
	}
	
	/**
	 * <p>This method is used to check if a Group Proxy with the given Group URI exists
	 * </p>
	 * <p>When the URI is null, empty or "*", any existing Group Proxy is matched
	 * </p>
	 * 
	 * @param cContext (A Context) is the user connecting to the server
	 * @param sGroupURI (A String) is the group identifier
	 * @return (Boolean) true if a matching Group Proxy exists
	 * @throws Exception when operation fails 
	 */
	public static boolean doesGroupProxyExists(Context cContext, String sGroupURI) throws Exception {
		
		Query query = new Query();
		query.open(cContext);
		query.setBusinessObjectType(GroupProxyUtil.TYPE_GROUP);

		// if condition is specified
		if ( (sGroupURI != null && !sGroupURI.isEmpty()) && (!sGroupURI.equals("*"))) {
			if (sGroupURI.indexOf('\'') >= 0) throw new Exception("Invalid Group URI");
			// An unbracketed URI is wrapped first, so "abc" finds a stored "<abc>".
			StringList sl = GroupProxyUtil.getRDFCompatibleGroupURI(new StringList(new String[] {sGroupURI}));
			query.setWhereExpression("attribute[" + GroupProxyUtil.ATTRIBUTE_GROUP_URI + "] == '"+ (String) sl.firstElement() +"'");
		}

		QueryIterator cIt = query.getIterator(cContext, new StringList(new String[] {"id"}), (short)1);

		List<String> lstIds = new ArrayList<String>();
				
		// The first result is enough. The iterator is closed before returning.
		while (cIt.hasNext()) {
			cIt.close();
			return true;
		}

		cIt.close();

		return false;
	}

	/**
	 * <p>
	 * This method creates the Relationship amongst the Business Objects
	 * </p>
	 * <p>
	 * This method first connects the objects based on provided relationship name
	 * </p>
	 * <p>
	 * If provided, it also sets the attributes of the Relationship, which are
	 * optional
	 * </p>
	 * <p>
	 * Return the physical ID of the newly created Relationship
	 * </p>
	 * 
	 * @param cContext          (A Context) user's context
	 * @param sRelName           (String) is the Relationship physical name
	 * @param sFromBusObjId     (String) is the Business Object from id (Object
	 *                           Id/Physical ID)
	 * @param sToBusObjId      (String) is the Business Object to id (Object
	 *                           Id/Physical ID)
	 * @param sPACPassProperty   (String) optional value passed to the connect operation
	 * @param sPACProperty       (String) optional value passed to the connect operation
	 * @param osRelAttrValueList (Object Attributes) pass the Object which contains
	 *                           the attributes needed to set
	 * @return String Relationship Physical ID
	 * @exception MatrixException if the operation fails
	 */
	public static String createRelationship(Context cContext, String sRelName, String sFromBusObjId, String sToBusObjId,
			String sPACPassProperty, String sPACProperty, Map<String, Object> osRelAttrValueList)
			throws MatrixException {

		// The first id is the from side. assignMembers passes the group there and the person on
		// the to side.
		RelationshipType relationshipType = new RelationshipType(sRelName);
		BusinessObject fromBusObj = new BusinessObject(sFromBusObjId);
		BusinessObject toBusObj = new BusinessObject(sToBusObjId);

		Relationship relationship = null;

		// Add the attributes provided for relationship
		AttributeList relAttList = new AttributeList();
		if (osRelAttrValueList != null) {
			Iterator<?> itrKeys = osRelAttrValueList.keySet().iterator();
			while (itrKeys.hasNext()) {
				String sAttrKey = (String) itrKeys.next();
				relAttList.add(new Attribute(new AttributeType(sAttrKey), (String) osRelAttrValueList.get(sAttrKey)));
			}
		}

		// from/to side changes
		relationship = fromBusObj.connect(cContext, new Visuals(), relationshipType, true, toBusObj,
				new BusinessInterfaceList(), relAttList, null, sPACPassProperty, sPACProperty);

		// Create a List of String type select expressions and add "physicalid" to the
		// list.
		List<String> listAttributesNames = new ArrayList<String>();
		listAttributesNames.add(SELECT_PHYSICALID);
		
		// The name returned by connect is used as the relationship id for the select.
		Map<String, Object> mAttributeList = getRelationshipAttributeValues(cContext, relationship.getName(),
				listAttributesNames);

		// Return the physical ID of the newly created Relationship
		String sPID = (String) mAttributeList.get(SELECT_PHYSICALID);

		return sPID;
	}

	/**
	 * <p>
	 * This method gets the attribute data of the Relationship line
	 * </p>
	 * 
	 * @param cContext             (A Context) is the User's user context
	 * @param sRelationshipId        (String) is the Relationship Object ID
	 * @param listAttributesNames (String List) is the attribute list needs to be
	 *                            retrieved from the Relationship
	 * @return (A MAP) map containing key-value pairs of attribute values
	 * @throws MatrixException when operation fails
	 */
	public static Map<String, Object> getRelationshipAttributeValues(Context cContext, String sRelationshipId,
			List<String> listAttributesNames) throws MatrixException {

		List<String> listRelationshipIds = new ArrayList<String>();
		listRelationshipIds.add(sRelationshipId);
		StringList slSelectList = new StringList(listAttributesNames.toArray(new String[listAttributesNames.size()]));

		// Get the RelationshipWithSelect based on physical ID of Relationship
		RelationshipWithSelect rws = (RelationshipWithSelect) Relationship
				.getSelectRelationshipData(cContext, listRelationshipIds.toArray(new String[0]), slSelectList, false)
				.firstElement();

		Map<String, Object> attrValueMap = new HashMap<>(listAttributesNames.size());
		for (int i = 0; i < listAttributesNames.size(); i++) {
			attrValueMap.put(listAttributesNames.get(i), (Object) rws.getSelectData((String) slSelectList.get(i)));
		}

		return attrValueMap;
	}

}
