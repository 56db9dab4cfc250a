/*
 * Stand-in for the SIDL server's SidlChunkedInputStream (host CAD server, see README: stubs/): reads the
 * frames SidlChunkedOutputStream writes ('D' data, 'I' internal skipped, 'Z' end) and serves the data bytes.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SidlChunkedInputStream {

    private final DataInputStream in;
    private final SidlChunkedSharedData shared;
    private char type;
    private int length;
    private byte[] chunk = new byte[0];
    private int pos;
    private boolean end;

    public SidlChunkedInputStream(InputStream in, SidlChunkedSharedData shared) {
        this.in = new DataInputStream(in);
        this.shared = shared;
    }

    /** Reads the next frame's type and length; the end of the input counts as an end frame. */
    public void getNextHeader() throws IOException {
        byte[] head = new byte[5];
        try {
            in.readFully(head);
        } catch (EOFException e) {
            end = true;
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(head).order(shared.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        type = (char) b.get();
        length = b.getInt();
        end = type == 'Z';
    }

    /** Reads the bytes of the frame whose header was read last. */
    public void getNextChunk() throws IOException {
        chunk = new byte[end ? 0 : length];
        in.readFully(chunk);
        pos = 0;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        while (pos >= chunk.length || type != 'D') {
            if (end) {
                return -1;
            }
            getNextHeader();
            getNextChunk();
        }
        int n = Math.min(len, chunk.length - pos);
        System.arraycopy(chunk, pos, b, off, n);
        pos += n;
        return n;
    }

    public void close() throws IOException {
        in.close();
    }
}
