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

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
