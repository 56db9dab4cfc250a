/*
 * Stand-in for the kernel's access-rights API: object and person look-ups (see README: stubs/).
 */
package com.lanvebex.accessrights.model.itf;

import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IServicesBase {

    String getPersonPhysicalID(Context ctx, String personName) throws MatrixException;

    String getPersonName(Context ctx, String personPid) throws MatrixException;

    /** Rows (select expression to first value) of the objects matching type, name, where and revision; limit 0 is none. */
    List<Map<String, String>> queryBusinessObject(Context ctx, String type, String namePattern, String where,
            String revisionPattern, List<String> selects, short limit) throws MatrixException;
}
