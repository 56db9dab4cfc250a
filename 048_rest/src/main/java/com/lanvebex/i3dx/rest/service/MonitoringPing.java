/*
 * Handles GET /monitoring/ping. It logs in to the database as the given user, with a password
 * decrypted from the pwd query parameter, and runs an MQL print of that person's name. On success
 * the trimmed name is returned as plain text. If MQL reports an error or anything throws, the
 * error message is returned with status 500.
 */
package com.lanvebex.i3dx.rest.service;

import com.lanvebex.platform.restServices.RestService;

import java.security.Key;
import java.text.DateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.xml.bind.DatatypeConverter;

import matrix.db.MQLCommand;

@Path("/monitoring")
public class MonitoringPing extends RestService{

	private static final String ALGO = "AES";
	private static final String key = "<SECRET_KEY>";

	@GET
	@Produces("text/plain")
	@Path("/ping")
	public Response Ping (
		@Context HttpServletRequest request,
		@DefaultValue("") @QueryParam("userid") String userid,
		@QueryParam("pwd") String cryptedPwd ) {

		// $1 is bound to userid as a command argument rather than joined into the command text.
		String command = "print person $1 select name dump";
		Response ret = null ;
		matrix.db.Context _context = null ;
		MQLCommand _mql_cmd =new MQLCommand() ;

		String _sError = "";
		try {

			_context = new matrix.db.Context(""); 
			_context.setUser(userid);
			_context.setPassword(decrypt(cryptedPwd, key));
			_context.connect();
			_mql_cmd.open(_context);
			_mql_cmd.executeCommand(_context, command,new String[]{userid});
			_sError = _mql_cmd.getError();
			// An empty MQL error string is treated as success.
			if (_sError.equals("")){
				ret = Response.ok(_mql_cmd.getResult().trim()).build();
			}else{
				ret = Response.serverError().entity(_mql_cmd.getError().toString()).build();
			}
		} catch (Exception e) {
			System.err.println(getCurrentDate()+": MonitoringPing() webservice errror: "+e.getMessage());
			ret = Response.serverError().entity(e.getMessage()).build();
		} finally {
			// Failures while closing are ignored, so the response built above is still returned.
			// If close throws, shutdown is not reached.
			try {
				_mql_cmd.close(_context);
				_context.shutdown();
			} catch (Exception e) {
			}
			_context = null ;
			_mql_cmd = null ;
		}

		return ret;
	}
	/**
	 * The input is Base64-decoded and then decrypted with AES, using the secret's bytes directly
	 * as the key. Both the key bytes and the resulting text use the platform default charset. The
	 * key must be 16, 24 or 32 bytes long, or init throws.
	 */
	public static String decrypt(String encryptedData, String secret)
			throws Exception {
		Key key = generateKey(secret);
		Cipher cipher = Cipher.getInstance(ALGO);
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] decodedValue = DatatypeConverter.parseBase64Binary(encryptedData);
		byte[] decryptedValue = cipher.doFinal(decodedValue);
		String decryptedData = new String(decryptedValue);
		return decryptedData;
	}

	private static Key generateKey(String secret) throws Exception {
		Key key = new SecretKeySpec(secret.getBytes(), ALGO);
		return key;
	}

	/**
	 * The timestamp uses the default locale's date-time format and prefixes the error messages
	 * written to stderr.
	 */
	public static String getCurrentDate(){
		Date date = new Date();
		return DateFormat.getDateTimeInstance().format(date);
	}
}
