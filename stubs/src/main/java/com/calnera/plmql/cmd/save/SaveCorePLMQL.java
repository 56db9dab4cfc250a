/*
 * Stand-in for the kernel's PLMQL save engine com.calnera.plmql.cmd.save.SaveCorePLMQL: applies
 * change events and reports each one, as "<operation> <target>", on its writer (see README: stubs/).
 */
package com.calnera.plmql.cmd.save;

import com.calnera.plmql.cmd.history.IPEvent;
import com.calnera.plmql.cmd.stream.PLMDataSetSaveWriter;

import matrix.db.Context;
import matrix.util.MatrixException;

public class SaveCorePLMQL {

    private final PLMDataSetSaveWriter writer;

    public SaveCorePLMQL(Context context, PLMDataSetSaveWriter writer) {
        this.writer = writer;
    }

    public void save(IPEvent event) throws MatrixException {
        writer.writeLine(event.getOperationName() + " " + event.getTargetId());
    }
}
