package com.lanvebex.i3dx.pno.group;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;
import matrix.util.UUID;

/**
 * This class performs the business logic of GroupProxy creation.
 *
 */
public final class GroupProxy {
	
	// Context Information
	private Context _context = null;
	
	// Group Information
	private String _gpURI = null;
	// default is null. This will be populated with Group Definition who is serving the Group
	// Details in the std JSON format using JSONReader java object.
	private List<JsonReader> _gpDefintion = null;
	
	/**
	 *<p>Initializes the instance with the context, the group URI and the group definitions.</p>
	 *
	 * @param context to connect to database
	 * @param gpDefinition (an List) having Group Definition Details
	 * @param groupURI (String) is the URI of the group
	 * @throws Exception if operation fails
	 */
	public void init(Context context, String groupURI, List<JsonReader> gpDefinition) throws Exception {
		
		// References are kept as given. initProxyUtil must succeed here, or every later push and
		// pop of the context throws UnsupportedOperationException.
		_context = context;
		_gpURI = groupURI;
		_gpDefintion = gpDefinition;
		
		// initialize the util class
		GroupProxyUtil.initProxyUtil();
		
	}
	
	/**
	 * <p>Creates GroupProxy object with provided Group Definition and attempts to assign the members
	 * of the Group which is identified by the Group URI provided.</p>
	 *
	 * @throws Exception if the operation fails
	 */
	public void populateGroupProxies() throws Exception {
		
		// Loop through definitions to identify owner, members of the Group
		try {
			
			// A null or empty definition list is an error, so a URI for which the service returned
			// nothing never creates a proxy.
			if (_gpDefintion == null || _gpDefintion.isEmpty()) throw new Exception("##Error:: CM GroupProxy: Invalid Group Definition fetched");
			
			for(JsonReader tmpDefinition : _gpDefintion) {
				
				// readObject consumes the reader, so the same definition list cannot be processed
				// a second time.
				JsonObject rgObject = tmpDefinition.readObject();
				
				// Attribute list
				Map<String, String> mapAttributes = new HashMap<String, String>();
				
				// Populate the Group URI
				mapAttributes.put(GroupProxyUtil.ATTRIBUTE_GROUP_URI, _gpURI);
				
				// Populate group title
				if (rgObject.containsKey(PnOConstants._NAME_) && rgObject.getJsonString(PnOConstants._NAME_) != null)
					mapAttributes.put(GroupProxyUtil.GROUP_TITLE, rgObject.getString(PnOConstants._NAME_));
				else throw new Exception("##Error:: CM GroupProxy: Invalid Group Definition fetched");
				
				// Populate the group owner
				if (rgObject.containsKey(PnOConstants._OWNER_) && rgObject.getJsonString(PnOConstants._OWNER_) != null)
					mapAttributes.put(PnOConstants._OWNER_, rgObject.getString(PnOConstants._OWNER_));
				else throw new Exception("Failure in GroupProxy instantiation, as invalid group definition provided");
				
				// Populate the other details if exists
				if (rgObject.containsKey(PnOConstants._DESCRIPTION_) && rgObject.getJsonString(PnOConstants._DESCRIPTION_) != null)
					mapAttributes.put(PnOConstants._DESCRIPTION_, rgObject.getString(PnOConstants._DESCRIPTION_));
				
				// Populate the group cestamp
				String cestamp = null;
				// A missing cestamp gets a fresh "<uuid:...>" value, which
				// getRDFCompatibleGroupURI keeps as is. A bare value such as "abc" is stored as
				// "<abc>".
				if (rgObject.containsKey(PnOConstants._CESTAMP_) && rgObject.getJsonString(PnOConstants._CESTAMP_) != null) {
					
					cestamp = rgObject.getString(PnOConstants._CESTAMP_);
					
				} else {
					
					// Create <uuid:> form
					cestamp = "<uuid:" + UUID.getNewUUIDString() + ">";
					
				}
				
				// Add the attribute
				mapAttributes
					.put(GroupProxyUtil.ATTRIBUTE_GROUP_CESTAMP, (String) GroupProxyUtil
							.getRDFCompatibleGroupURI(new StringList(cestamp)).get(0));
				
				
				// Identify the members to be added
				List<String> lstMembers = new ArrayList<String>();
				
				// Members are optional. A non-string entry makes getString throw
				// ClassCastException, and an empty id is skipped.
				if(rgObject.containsKey(PnOConstants._GROUPMEMBERS_) && rgObject.getJsonArray(PnOConstants._GROUPMEMBERS_) != null) {
					
					JsonArray aGroupMemberEx = rgObject.getJsonArray(PnOConstants._GROUPMEMBERS_);
					
					for(int k=0; k < aGroupMemberEx.size(); k++) {
						
						String aID = aGroupMemberEx.getString(k);
						
						if (aID != null && !aID.isEmpty()) {
							lstMembers.add(aID);
						}
						
					}
					
				}
				
				// Now, create the Group Proxy Object based on the group definition
				try {
					
					// The proxy is committed in its own transaction before members are attached,
					// so a later member failure leaves the proxy in place.
					String sGroupPhysicalId = null;
					
					// createGroupProxy mutates mapAttributes: the owner key is removed, the
					// description is taken out, and the URI is replaced by its bracketed form.
					sGroupPhysicalId = GroupProxyUtil
						.createGroupProxy(_context, mapAttributes);
					
					// Attempt the member assignment
					List<String> lstMembersPhysicalId = new ArrayList<String>();
					for (String aMemberId : lstMembers) {
						
						String sPersonId = null;
						
						// Get the person physical id
						sPersonId = GroupProxyUtil.getPersonPhysicalID(_context, aMemberId);
						
						// Ids that match no Person are dropped silently. If none match,
						// assignMembers is not called.
						if (sPersonId != null && !sPersonId.isEmpty()) {
							lstMembersPhysicalId.add(sPersonId);
						}
						
					}
					
					// All the Group Proxy objects to be assigned with these members
					
					if (!lstMembersPhysicalId.isEmpty()) 
						GroupProxyUtil.assignMembers(_context, sGroupPhysicalId, lstMembersPhysicalId);
					
				} catch(Exception e) {
					e.printStackTrace();
					throw e;
				}
				
			}
			
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		
	}

}
