/*
 * Serves GET /monitoring/ping as a login check: the pwd query parameter is Base64-decoded and
 * AES-decrypted with the class key, a matrix Context is connected as userid with that password,
 * and an MQL print person command reads the user's name back. When the returned name equals
 * userid, the JSON body has status OK and carries that name. Any MQL error, a different name or a
 * thrown exception gives status KO with a message instead. Every branch answers HTTP 200, so
 * callers must read the outcome from status, and the context is shut down in the finally block
 * whichever branch returns.
 */
package com.lanvebex.i3dx.rest.appservices;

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

    private final static String ALGO = "AES"; // Default uses ECB PKCS5Padding

    /**
     * Its bytes, in the platform default charset, become the AES key in generateKey; AES accepts
     * only 16, 24 or 32 byte keys, so a value of another length makes cipher init throw, which
     * Ping reports as KO.
     */
    private final static String KEY = "REPLACE_ME_KEY16";

    /**
     * Names of the two members of every JSON reply built by Ping.
     */
    final String JSON_STATUS_KEY = "status";
    final String JSON_MESSAGE_KEY = "message";

    private static final Logger LOGGER = LoggerFactory.getLogger(MonitoringPing.class);

    /**
     * Set only in Ping, to the trimmed output of the print person command.
     */
    String result;

    /**
     * GET probe service Ping
     *
     * @return output JSON with status and message
     *             <p/>
     *             <p/>
     *             Method : GET<br>
     *             Type: {@link MonitoringPing}<br>
     *             Return application/json <br>
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/ping")
    public Response Ping(@Context HttpServletRequest request,
            @DefaultValue("") @QueryParam("userid") String userId,
            @QueryParam("pwd") String pwd) {

        String MESSAGE;
        matrix.db.Context context = null;
        MQLCommand mqlCommand = new MQLCommand();
        JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();

        try {
            context = new matrix.db.Context("");
            context.setUser(userId);
            // The password is decrypted before connect, so a bad Base64 value, wrong key or bad
            // padding throws here and ends as KO through the catch block without any login
            // attempt.
            context.setPassword(decrypt(pwd, KEY));
            context.connect();

            // read back the connected person's name
            mqlCommand.executeCommand(context, "print person $1 select name dump", new String[] { userId });

            // An empty error string is the success test; otherwise the MQL error text itself
            // becomes the KO message.
            if (mqlCommand.getError().equals("")) {
                result = mqlCommand.getResult().trim();
                // Trimming drops surrounding whitespace, so an output of u1 followed by a line
                // break still matches userid u1 and gives OK.
                if (result.equals(userId)) {
                    MESSAGE = result;
                    jsonBuilder.add(JSON_STATUS_KEY, "OK");
                    jsonBuilder.add(JSON_MESSAGE_KEY, MESSAGE);
                    return Response.ok(jsonBuilder.build().toString()).build();
                } else {
                    MESSAGE = "unexpected result " + result;
                    jsonBuilder.add(JSON_STATUS_KEY, "KO");
                    jsonBuilder.add(JSON_MESSAGE_KEY, MESSAGE);
                    return Response.ok(jsonBuilder.build().toString()).build();
                }
            } else {
                MESSAGE = mqlCommand.getError();
                jsonBuilder.add(JSON_STATUS_KEY, "KO");
                jsonBuilder.add(JSON_MESSAGE_KEY, MESSAGE);
                return Response.ok(jsonBuilder.build().toString()).build();
            }
        } catch (Exception e) {
            // Any failure, from decryption, connect or the MQL call, ends here as status KO with
            // the exception message, still with HTTP 200.
            LOGGER.error("MonitoringPing() webservice error: " + e.getMessage());
            MESSAGE = e.getMessage();
            jsonBuilder.add(JSON_STATUS_KEY, "KO");
            jsonBuilder.add(JSON_MESSAGE_KEY, MESSAGE);
            return Response.ok(jsonBuilder.build().toString()).build();
        } finally {
            // Shutdown runs for every outcome once the Context object exists; a MatrixException
            // from it is dropped so it cannot replace the response already chosen.
            try {
                if (null != context) {
                    context.shutdown();
                }
            } catch (MatrixException e) {
                // Nothing to do
            }
        }
    }

    /**
     * Base64 text is decoded to bytes and decrypted in one doFinal call with the ALGO
     * transformation, and the plain bytes become a String in the platform default charset; any
     * decoding, key or padding error is thrown to the caller.
     */
    public static String decrypt(String encypted, String keyToSpec) throws Exception {
        Key key = generateKey(keyToSpec);
        Cipher c = Cipher.getInstance(ALGO);
        c.init(Cipher.DECRYPT_MODE, key);
        byte[] decordedValue = DatatypeConverter.parseBase64Binary(encypted);
        byte[] decValue = c.doFinal(decordedValue);
        return new String(decValue);
    }

    /**
     * Wraps the raw bytes of the key string as an AES SecretKeySpec with no derivation step, so
     * the string's byte length alone decides the key size.
     */
    private static Key generateKey(String keyToSpec) throws Exception {
        return new SecretKeySpec(keyToSpec.getBytes(), ALGO);
    }
}
