/*
 * Supplies parser input from a base64 string: read() decodes it as UTF-8 and returns a reader over
 * the text, keeping the text for getDecoded(). Empty or non-base64 input logs an error, and the
 * reader then covers empty text, so the parser sees no lines.
 */
package com.lanvebex.i3dx.appsservices.synchro;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MassiveSynchroReaderBase64 implements MassiveSynchroReader {

	private static final Logger	logger = LoggerFactory.getLogger(MassiveSynchroReaderBase64.class);

	private String base64;
	/**
	 * Stays empty until a read() call decodes valid input.
	 */
	private String decoded;

	public MassiveSynchroReaderBase64(String base64) {
		this.base64 = base64;
		this.decoded = "";
	}

	@Override
	public Reader read() throws IOException {

		if ( ! base64.isEmpty() && Base64.isBase64(base64)) {
			logger.debug("Data is base64 {}", base64);
			byte[] decodedBytes = Base64.decodeBase64(base64);
			decoded = new String(decodedBytes, StandardCharsets.UTF_8);
			logger.debug("Got plain data\n{}", decoded);
		} else {
			logger.error("Expecting base64 data");
		}

		return new InputStreamReader(new ByteArrayInputStream(decoded.getBytes()));
	}

	public String getDecoded() {
		return decoded;
	}
}
