/*
 * Stand-in for the SIDL server's SidlChunkedOutputStream (host CAD server, see README: stubs/). Frames:
 * one type byte ('D' data, 'I' internal/ping, 'E' error text, 'Z' end) and a 4-byte length in the
 * request's byte order, then the bytes. Writes are serialised on the request's ping mutex.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException;

public class SidlChunkedOutputStream {

    private final OutputStream out;
    private final SidlChunkedSharedData shared;
    private boolean ended;

    public SidlChunkedOutputStream(OutputStream out, SidlChunkedSharedData shared, int unused1, int unused2) {
        this.out = out;
        this.shared = shared;
    }

    void frame(char type, byte[] b, int off, int len) throws IOException {
        synchronized (shared.pingMutex) {
            if (ended) {
                throw new IOException("SIDL stream closed");
            }
            ByteBuffer head = ByteBuffer.allocate(5).order(shared.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            head.put((byte) type).putInt(len);
            out.write(head.array());
            out.write(b, off, len);
            out.flush();
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        frame('D', b, off, len);
    }

    public void writeInt(int i) throws IOException {
        byte[] b = ByteBuffer.allocate(4).order(shared.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN).putInt(i).array();
        frame('D', b, 0, 4);
    }

    public void SendInternalData(byte[] b, int offset) throws IOException {
        frame('I', b, offset, b.length - offset);
    }

    public void sendError(CATSidlException e) throws IOException {
        byte[] text = (e.getCatalog() + ":" + e.getMessageId() + ":" + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        frame('E', text, 0, text.length);
    }

    public boolean isEnded() {
        synchronized (shared.pingMutex) {
            return ended;
        }
    }

    public void close() throws IOException {
        synchronized (shared.pingMutex) {
            out.flush();
        }
    }

    /** Ends the SIDL stream once; later calls do nothing. */
    public void Sidlclose() throws IOException {
        synchronized (shared.pingMutex) {
            if (!ended) {
                frame('Z', new byte[0], 0, 0);
                ended = true;
            }
        }
    }
}
