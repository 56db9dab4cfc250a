/*
 * Stand-in for the PLM kernel's MQL result stream callback: receives a command's output in chunks
 * (see README: stubs/).
 */
package com.lanvebex.enovia.db;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface MQLResultProcessor {

    /** Takes one chunk of output; false stops the stream. */
    boolean processChunk(Context context, byte[] bytes) throws MatrixException;
}
