/*
 * Reads the messaging URL, service user name and secret key kept as properties on the
 * eServiceSystemInformation.tcl program object. The three methods share one pattern: they run an
 * MQL print with a dump selector through the Matrix context, then wrap the output stream in a
 * reader.
 */
package com.lanvebex.i3dx.supportservices;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;

import java.io.BufferedReader;
import java.io.IOException;

import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaasAndSaas { 

    private static final Logger logger = LoggerFactory.getLogger(PaasAndSaas.class);

    public String messagingUrl(Matrix m) throws MatrixException, IOException {
    	// readLine keeps only the first line of output and gives null if the command printed
    	// nothing; the secret-key log check depends on that null.
    	String url = new BufferedReader(MQLCommand.runCommandStream(m.getContext(), "print program eServiceSystemInformation.tcl select property[MessagingURL].value dump |")).readLine();
    	logger.debug("Url : {}", url);
    	return url;
    	}

    public String messagingService(Matrix m) throws MatrixException, IOException {
    	String service = new BufferedReader(MQLCommand.runCommandStream(m.getContext(), "print program eServiceSystemInformation.tcl select property[MessagingService].value dump |")).readLine();
    	logger.debug("Name of service user : {}", service);
    	return service;
    	}

    public String messagingSecretKey(Matrix m) throws MatrixException, IOException {
    	String secretKey = new BufferedReader(MQLCommand.runCommandStream(m.getContext(), "print program eServiceSystemInformation.tcl select property[MessagingSecretKey].value dump |")).readLine();
    	// the secret itself is never written to the log
    	logger.debug("Password :  {}", secretKey != null ? "********" : null);
    	return secretKey;
    	}
}
