/*
 * Stand-in for the PLM kernel's MQL result stream: runs one command on the in-memory kernel and hands
 * its output to a processor in chunks (see README: stubs/). A refused command throws.
 */
package com.lanvebex.enovia.db;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import matrix.db.Context;
import matrix.db.Kernel;
import matrix.util.MatrixException;

public final class MQLResultStream {

    private static final int CHUNK = 8192;

    private MQLResultStream() {
    }

    public static void runCommand(Context ctx, MQLResultProcessor processor, boolean historyOff, boolean triggerOff,
            String command, List<String> params) throws MatrixException {
        byte[] out = Kernel.get().execute(ctx, command, params.toArray(new String[0])).getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < out.length; i += CHUNK) {
            if (!processor.processChunk(ctx, Arrays.copyOfRange(out, i, Math.min(out.length, i + CHUNK)))) {
                return;
            }
        }
    }
}
