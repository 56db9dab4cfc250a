/*
 * Turns an HTTP reply into a JSON reader. It accepts only status 200 with a body that is not a
 * login page and throws for anything else, logging status, body lines and errors to standard
 * output.
 */
package com.lanvebex.i3dx.common.pno.client;

import jakarta.json.Json;
import jakarta.json.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.apache.http.HttpResponse;

public class ResponseManager {

	private String RESPONSE_ERROR_MESSAGE = "Unexpected response status";


	/**
	 * Reads the body of a successful response into a JSON reader.
	 */
	public JsonReader parseResponse(HttpResponse httpResponse) throws Exception {
		StringBuilder sbBodyResponse = new StringBuilder();
		BufferedReader responseReader = null;
		
		try {
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			System.out.println("ResponseManager parseResponse status = " +responseCode);
			// Any other status throws, e.g. Unexpected response status : 404, including other 2xx
			// codes.
			if(responseCode == 200) {
				InputStream is = httpResponse.getEntity().getContent();
				// Decodes with the platform default charset.
				responseReader = new BufferedReader(new InputStreamReader(is));
				String bodyResponse = null;
				
				// readLine strips line breaks, so the lines are joined without separators before
				// parsing.
				while ((bodyResponse = responseReader.readLine()) != null)
				{
					System.out.println("ResponseManager parseResponse body = "+bodyResponse);
					sbBodyResponse.append(bodyResponse);
				}
				
				
				/*Check for valid Group Definition request*/
				if (sbBodyResponse != null
						&& sbBodyResponse.indexOf("3DPassport - Login") >= 0
						&& sbBodyResponse.indexOf("\"lt\":") >= 0) {
					// Throws only when both marker texts appear, treating the body as a login form
					// served in place of group data.
					throw new Exception("##Error:: ResponseManager: Failed to retrieve Group Definition, un-authenticated Session");
				}
				
				else {
					// Only creates the reader; the JSON is parsed when the caller reads from it,
					// so malformed bodies fail there.
					return Json.createReader(new StringReader(sbBodyResponse.toString()));
				}
			}

			else {
				throw new Exception(RESPONSE_ERROR_MESSAGE + " : "+responseCode);
			}
		}catch(Exception ex) {
			System.out.println("ResponseManager throwing = "+ex.getMessage());
			throw ex;
		}
		finally {
			try {
				// Closing the reader also closes the response content stream.
				if(responseReader != null) {
				responseReader.close();
				}
			}catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}
