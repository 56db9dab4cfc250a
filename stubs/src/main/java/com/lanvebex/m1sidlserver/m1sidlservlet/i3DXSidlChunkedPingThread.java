/*
 * Stand-in for the SIDL server's i3DXSidlChunkedPingThread (host CAD server, see README: stubs/): while
 * the request runs, sends an internal one-byte frame every period so the client knows it is alive.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import java.io.IOException;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.IRequestRunner;

public class i3DXSidlChunkedPingThread implements Runnable {

    private final long periodMillis;
    private final SidlChunkedSharedData shared;

    public i3DXSidlChunkedPingThread(long periodMillis, SidlChunkedSharedData shared, IRequestRunner runner) {
        this.periodMillis = periodMillis;
        this.shared = shared;
    }

    @Override
    public void run() {
        try {
            while (true) {
                Thread.sleep(periodMillis);
                SidlChunkedOutputStream os = shared._os;
                if (os == null || os.isEnded()) {
                    return;
                }
                os.SendInternalData(new byte[1], 0);
            }
        } catch (InterruptedException | IOException e) {
            // the stream ended or the request went away: stop pinging
        }
    }
}
