/*
 * Stand-in for the kernel's PLMQL bridge com.calnera.plmql.cmd.MatrixPLMQL (see README: stubs/).
 */
package com.calnera.plmql.cmd;

import matrix.db.ErrorObject;
import matrix.db.ObjectWithSelect;
import matrix.util.StringList;

public final class MatrixPLMQL {

    private MatrixPLMQL() {
    }

    /** The values of a select on an object read with that select; an object read without selects gives none. */
    public static StringList getSelectDataList(String select, ErrorObject<?> object) {
        return object instanceof ObjectWithSelect o && o.getSelectDataList(select) != null ? o.getSelectDataList(select)
                : new StringList();
    }
}
