/*
 * Exposes a GET /monitoring/ping check that logs in with the given user id and an AES-encrypted,
 * Base64-encoded password. It then runs an MQL query for that person's name and reports OK when
 * the returned name equals the user id. Every outcome, failures included, comes back as HTTP 200
 * with a JSON status and message, so a KO status is what signals a failed check.
 */
package com.lanvebex.i3dx.rest.service;

import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.xml.bind.DatatypeConverter;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/monitoring")
public class MonitoringPing extends RestService {

	// Key Algo
	private static final String ALGO = "AES";

	// Key
	private static final String KEY = "REPLACE_ME_KEY16";

	final String JSON_STATUS_KEY = "status";
	final String JSON_MESSAGE_KEY = "message";

	private static final Logger LOGGER = LoggerFactory.getLogger(MonitoringPing.class);

	/**
	 * Holds the trimmed query output of the latest call; it is an instance field rather than a
	 * local.
	 */
	String result;

	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/ping")
	public Response Ping(@Context HttpServletRequest req, @DefaultValue("") @QueryParam("userid") String xUsername,
	        @QueryParam("pwd") String xPassword) {

		// Declared outside the try so the finally block can shut down whatever context was
		// created.
		matrix.db.Context context = null;
		MQLCommand mqlCommand = new MQLCommand();
		JsonObjectBuilder builderJson = Json.createObjectBuilder();

		Response response;
		try {
			// create context object
			context = new matrix.db.Context("");
			context.setUser(xUsername);
			// decrypt Base64-decodes the pwd parameter and decrypts it with the class key; a
			// malformed or wrongly keyed value throws and ends in the KO branch.
			String pwd = decrypt(xPassword, KEY);
			context.setPassword(pwd);

			context.connect();

			mqlCommand.executeCommand(context, "print person $1 select name dump", new String[] { xUsername });
			// An empty error string means the MQL command succeeded.
			if (mqlCommand.getError().equals("")) {
				result = mqlCommand.getResult().trim();
				// Example: userid X that prints back as X yields OK with X as the message; any
				// other text yields KO with that text.
				if (result.equals(xUsername)) {
					builderJson.add(JSON_STATUS_KEY, "OK");
					builderJson.add(JSON_MESSAGE_KEY, result);
					response = Response.ok((builderJson.build()).toString()).build();
				} else {
					builderJson.add(JSON_STATUS_KEY, "KO");
					builderJson.add(JSON_MESSAGE_KEY, "unexpected result " + result);
					response = Response.ok((builderJson.build()).toString()).build();
				}
			} else {
				builderJson.add(JSON_STATUS_KEY, "KO");
				builderJson.add(JSON_MESSAGE_KEY, mqlCommand.getError());
				response = Response.ok((builderJson.build()).toString()).build();
			}
		} catch (Exception e) {
			LOGGER.error("MonitoringPing() webservice error: " + e.getMessage());
			builderJson.add(JSON_STATUS_KEY, "KO");
			builderJson.add(JSON_MESSAGE_KEY, e.getMessage());
			response = Response.ok((builderJson.build()).toString()).build();
		} finally {
			// A failing shutdown is ignored so it cannot replace the response already built.
			try {
				if (null != context) {
					context.shutdown();
				}

			} catch (MatrixException me) {

			}
		}

		return response;
	}

	/**
	 * Cipher.getInstance with just AES uses the provider's default mode and padding, and the
	 * decrypted bytes become a String in the platform default charset.
	 */
	public static String decrypt(String cryptedPassword, String key) throws Exception {
		Key k = generateKey(key);
		Cipher cipher = Cipher.getInstance(ALGO);
		cipher.init(Cipher.DECRYPT_MODE, k);
		byte[] decodedModuloBytes = DatatypeConverter.parseBase64Binary(cryptedPassword);
		byte[] decrypted = cipher.doFinal(decodedModuloBytes);
		return new String(decrypted);
	}

	private static Key generateKey(String key) throws Exception {
		// The key text's bytes are used directly, so they must come to 16, 24 or 32 bytes, or
		// cipher init throws InvalidKeyException.
		return new SecretKeySpec(key.getBytes(), ALGO);
	}

}
