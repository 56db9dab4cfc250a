/*
 * Stand-in for the 3DPassport sign-in server's user services (see README: stubs/), under the passport URL as
 * 007's DSPassportServicesREST and DSPassportServicesSOAP call them: a POST to the root answers 200 (ping);
 * api/public/skey answers a service key ("SK-...", a JSON string); api/private/user/v2/get, with a service key it
 * issued (header skey) and {"username":..} or {"email":..}, answers {"code":0,"userDetails":{"fields":{..}}} with
 * the kernel person's username, user_uuid (the id of its Person object), email, firstName and lastName (the
 * attributes CASLoginServlet reads), or {"code":-1,"messages":["user.not.found"],"userDetails":null} when no
 * kernel person has that login or email; api/wsdl answers the SOAP getLogin (a service key) and
 * getUserDetails_3ds (the same fields in its return, none for an unknown user). A call without an issued key is
 * answered 401.
 */
package com.lanvebex.dspassport.cas.client;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import matrix.db.Kernel;
import matrix.util.MatrixException;

public class PassportUserServlet extends HttpServlet {

    private static final Set<String> SERVICE_KEYS = ConcurrentHashMap.newKeySet();

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = String.valueOf(request.getPathInfo());
        String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        boolean soap = path.equals("/api/wsdl");
        String key = soap ? value(body, "skey") : request.getHeader("skey");
        if (path.equals("/")) {
            return;
        } else if (path.equals("/api/public/skey") || soap && body.contains("getLogin")) {
            String issued = "SK-" + UUID.randomUUID();
            SERVICE_KEYS.add(issued);
            response.setContentType(soap ? "text/xml;charset=UTF-8" : "application/json");
            response.getWriter().write(soap ? envelope("getLogin", issued) : "\"" + issued + "\"");
        } else if (!path.equals("/api/private/user/v2/get") && !soap) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else if (!SERVICE_KEYS.contains(String.valueOf(key))) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else if (soap) {
            StringBuilder fields = new StringBuilder();
            fields(value(body, "usertoken"), value(body, "usertoken")).forEach((k, v) -> fields.append('<').append(k).append('>')
                    .append(((String) v).replace("&", "&amp;").replace("<", "&lt;")).append("</").append(k).append('>'));
            response.setContentType("text/xml;charset=UTF-8");
            response.getWriter().write(envelope("getUserDetails_3ds", fields.toString()));
        } else {
            JsonObject search = Json.createReader(new StringReader(body)).readObject();
            Map<String, Object> fields = fields(search.getString("username", null), search.getString("email", null));
            JsonObjectBuilder answer = fields.isEmpty()
                    ? Json.createObjectBuilder().add("code", -1).add("messages", Json.createArrayBuilder().add("user.not.found"))
                            .addNull("userDetails")
                    : Json.createObjectBuilder().add("code", 0)
                            .add("userDetails", Json.createObjectBuilder().add("fields", Json.createObjectBuilder(fields)));
            response.setContentType("application/json");
            response.getWriter().write(answer.build().toString());
        }
    }

    /** The passport fields of the kernel person with that login, or whose Person object has that email; none for none. */
    private static Map<String, Object> fields(String username, String email) {
        Map<String, Object> fields = new LinkedHashMap<>();
        try {
            List<String> persons = Arrays.asList(Kernel.get().execute(null, "list person").split("\n"));
            for (Kernel.Bus b : Kernel.get().find("Person", "*", "*", null)) {
                if (persons.contains(b.name) && (b.name.equals(username)
                        || b.attributes.getOrDefault("Email Address", "").equalsIgnoreCase(String.valueOf(email)))) {
                    fields.put("username", b.name);
                    fields.put("user_uuid", b.id);
                    fields.putAll(CASLoginServlet.attributes(b.name));
                }
            }
        } catch (MatrixException e) { // list and find without where clause: nothing to fail
        }
        return fields;
    }

    /** The text of the first element of that name in a SOAP request, or null. */
    private static String value(String soap, String element) {
        Matcher m = Pattern.compile("<" + element + "\\b[^>]*>([^<]*)<").matcher(soap);
        return m.find() ? m.group(1) : null;
    }

    private static String envelope(String operation, String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
                + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:3dscomauth\"><soapenv:Body>"
                + "<urn:" + operation + "Response><return>" + content + "</return></urn:" + operation + "Response>"
                + "</soapenv:Body></soapenv:Envelope>";
    }
}
