/*
 * Wraps one library PLMID, built either from type, physical, logical and major ids or from a
 * single string, and exposes those parts through getters. toString gives the PLMQL form, and
 * equality and hashing go to the wrapped PLMID, so two wrappers of equal ids match.
 */
package com.lanvebex.i3dx;

import com.calnera.plmql.cmd.PLMID;

/**
 * A POJO representing a PLMID (pid, lid, mid, type) to be used in the interface between the client of the ChangeLogService
 */
public final class PLM_ID
{
	private final PLMID thePLMID;
	
	public PLM_ID(String iType, String iPID, String iLID, String iMID)
	{
		thePLMID = new PLMID(iType, iPID, iLID, iMID);
	}
	
	public PLM_ID(String iPLMID)
	{
		thePLMID = new PLMID(iPLMID);
	}

	public String getPhysicalID()
	{
		return thePLMID.getPid();
	}
	
	public String getLogicalID()
	{
		return thePLMID.getLid();
	}
	
	public String getMajorID()
	{
		return thePLMID.getMid();
	}
	
	public String getType()
	{
		return thePLMID.getTypeName();
	}

	@Override
	public String toString()
	{
		// This is the same string form that IPConversionServices hands to the one-string
		// constructor when it turns a PLMID back into a PLM_ID.
		return thePLMID.toPLMQLFormat();
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((thePLMID == null) ? 0 : thePLMID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PLM_ID other = (PLM_ID) obj;
		if (thePLMID == null)
		{
			if (other.thePLMID != null)
				return false;
		}
		else if (!thePLMID.equals(other.thePLMID))
			return false;
		return true;
	}
	
	
}
