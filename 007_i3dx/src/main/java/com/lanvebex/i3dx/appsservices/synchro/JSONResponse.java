/*
 * Reads code and message from a JSON text and falls back to -1 and "ko" when a field is absent;
 * malformed JSON throws IOException.
 */
package com.lanvebex.i3dx.appsservices.synchro;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JSONResponse {

	private int    code;
	private String message;

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/* properties can be added as long as the JSON message contains these fields */
	public JSONResponse( String json ) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode node = mapper.readValue(json, JsonNode.class);
		code    = -1;
		message = "ko";
		// Jackson's findValue searches the whole tree, so a nested "code" field also matches.
		JsonNode fnode = node.findValue("code");
		if( fnode != null ) {
			code = fnode.asInt();
		}
		fnode = node.findValue("message");
		if( fnode != null ) {
			message = fnode.asText();
		}	
	}	
}
