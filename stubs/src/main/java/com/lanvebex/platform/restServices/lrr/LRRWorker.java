/*
 * Stand-in for the platform's long-running-request worker (see README: stubs/): the work of one job,
 * which writes its result to the given stream.
 */
package com.lanvebex.platform.restServices.lrr;

import java.io.IOException;
import java.io.OutputStream;

public interface LRRWorker {

    void run(OutputStream os) throws IOException;

    void close();
}
