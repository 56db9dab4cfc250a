/*
 * Stand-in for the kernel's PLMQL com.calnera.plmql.cmd.ErrorManager: gathers the errors of a save
 * and writes them to the save's output when flushed (see README: stubs/).
 */
package com.calnera.plmql.cmd;

import com.calnera.plmql.cmd.save.SaveCorePLMQL;
import com.calnera.plmql.cmd.stream.PLMDataSetSaveWriter;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

public class ErrorManager {

    private final PLMDataSetSaveWriter writer;
    private final List<String> errors = new ArrayList<>();

    public ErrorManager(SaveCorePLMQL save, PLMDataSetSaveWriter writer) {
        this.writer = writer;
    }

    public void addError(String message) {
        errors.add(message);
    }

    public List<String> getErrors() {
        return new ArrayList<>(errors);
    }

    /** Writes each gathered error as an "ERROR ..." line and forgets them. */
    public void flushErrorLog() throws MatrixException {
        for (String e : errors) {
            writer.writeLine("ERROR " + e);
        }
        errors.clear();
    }
}
