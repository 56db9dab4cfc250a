/*
 * Stand-in for the PLM file server client (see README: stubs/): the file server is the kernel
 * stand-in's, so checkin reads each file of the source and gives back a receipt naming the ticket
 * and the files (name, format, size) for Checkin.doIt.
 */
package com.calnera.client.fcs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class FcsClient {

    private FcsClient() {
    }

    public static String checkin(String ticket, String url, InputStreamSource_2 files) throws IOException {
        if (ticket == null || ticket.isEmpty()) {
            throw new IOException("no file server ticket for " + url);
        }
        StringBuilder receipt = new StringBuilder(ticket);
        files.reset();
        while (files.hasNext()) {
            long size;
            try (InputStream in = files.getInputStream()) {
                size = in.readAllBytes().length;
            }
            receipt.append('\n').append(files.getFileName()).append('|').append(files.getFormat()).append('|').append(size);
            files.next();
        }
        return Base64.getEncoder().encodeToString(receipt.toString().getBytes(StandardCharsets.UTF_8));
    }
}
