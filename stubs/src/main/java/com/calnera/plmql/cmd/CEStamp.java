/*
 * Stand-in for the kernel's change-event stamp com.calnera.plmql.cmd.CEStamp: the id that marks
 * the changes of one save (see README: stubs/).
 */
package com.calnera.plmql.cmd;

public class CEStamp {

    private final String id;

    public CEStamp(String id) {
        this.id = id;
    }

    /** A new stamp for a save run on the context. */
    public CEStamp(matrix.db.Context context) {
        this(java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase());
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
