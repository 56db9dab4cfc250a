/*
 * Stand-in for the kernel's PLMQL com.calnera.plmql.cmd.stream.PLMDataSetSaveWriter: writes the
 * result of a save as UTF-8 text lines to the given stream (see README: stubs/).
 */
package com.calnera.plmql.cmd.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PLMDataSetSaveWriter {

    private final OutputStream out;

    public PLMDataSetSaveWriter(Context context, OutputStream out) {
        this.out = out;
    }

    public void writeLine(String line) throws MatrixException {
        try {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new MatrixException(e);
        }
    }
}
