/*
 * Stand-in for the PLM file server's file references: gives the reference text of checked-in files
 * (see README: stubs/).
 */
package com.calnera.fcs.mcs;

import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

public final class RefFile {

    private RefFile() {
    }

    public static String doIt(Context ctx, String ticket, String store, String nls, List<RefFileInfo> files)
            throws MatrixException {
        return files.stream().map(f -> store + ":" + f.type + ":" + f.format + ":" + f.path + ":" + f.filePath)
                .collect(Collectors.joining(" "));
    }
}
