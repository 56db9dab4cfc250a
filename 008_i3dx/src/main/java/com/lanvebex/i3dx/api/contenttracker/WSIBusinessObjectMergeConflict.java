/*
 * Specialises the generic merge conflict to business-object atoms, with BusinessObjectWithSelect
 * as the kernel type passed to registerMerge.
 */
package com.lanvebex.i3dx.api.contenttracker;

import matrix.db.BusinessObjectWithSelect;

public class WSIBusinessObjectMergeConflict extends WSIAbstractAtomMergeConflict<WSIBusinessObject,
		BusinessObjectWithSelect> {

	WSIBusinessObjectMergeConflict
	(
			WSIConflictType conflictType,
			WSIBusinessObject local,
			WSIBusinessObject remote,
			WSIModuleMergeConflict wsiModuleMergeConflict
	)
	{

		super(conflictType, local, remote, wsiModuleMergeConflict);
	}

}
