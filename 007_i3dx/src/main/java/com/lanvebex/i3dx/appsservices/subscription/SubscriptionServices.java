/*
 * Asks a commerce service for the subscriptions of one online instance and compares them with the
 * role assignments stored in the matrix. getSubscriptions posts a JSON body to the service URL
 * configured for the context and turns each entry of the returned object into a Subscription.
 * getUserLicenseMap totals the renewable quantity per role from those subscriptions and keeps the
 * roles whose assigned users are fewer than that total. userLicenseMapToJson renders that map as a
 * response body, so the three calls chain in that order.
 */
package com.lanvebex.i3dx.appsservices.subscription;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.bean.Subscription;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;
import com.lanvebex.i3dx.appsmodel.util.PCS;
import com.lanvebex.i3dx.appsmodel.util.UserRoleUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.CharsetUtils;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionServices {

    private static final Logger logger = LoggerFactory.getLogger(SubscriptionServices.class);

    /**
     * Returns one Subscription per top-level key of the response object, named by that key;
     * release and version are sent empty. The HTTP client and the response are closed by
     * try-with-resources even when parsing throws.
     */
    public static Set<Subscription> getSubscriptions(String onlineInstanceId, Matrix matrix) throws URISyntaxException, IOException, MQLException, MatrixException {
        PCS pcs = new PCS("subscription-request");
        Set<Subscription> subscriptionSet = new HashSet<>();

        logger.debug("Send request to get Subscriptions for tenant {}", onlineInstanceId);

        StringBuilder url = new StringBuilder();
        url.append(EnvPropertyUtil.getDSCommerceURL(matrix.getContext()));
        url.append("/integration/rest/product/getSubscriptionRoles");

        logger.debug("URL for Subscription is : {}", url.toString());
        pcs.lap("uri-subscription");

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {

            String jsonStringBody = Json.createObjectBuilder()
                    .add("onlineInstanceID", onlineInstanceId)
                    .add("release", "")
                    .add("version", "")
                    .build().toString();
            pcs.lap("body-request");

            HttpPost httpPost = new HttpPost(url.toString());
            StringEntity entity = new StringEntity(jsonStringBody, CharsetUtils.get("UTF-8"));
            httpPost.setEntity(entity);
            httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
            httpPost.setHeader("Accept", "application/json");
            pcs.lap("set-post");

            // Stays empty when the response carries no entity; the reader then finds no object to
            // read and throws a parsing exception.
            String response = "";

            try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
                pcs.lap("request");

                StatusLine statusLine = httpResponse.getStatusLine();
                logger.debug("Got response {}", statusLine);

                HttpEntity httpEntity = httpResponse.getEntity();

                if (httpEntity != null) {
                    response = EntityUtils.toString(httpEntity);
                    logger.debug("Response body is\n{}", response);
                }

                // The body must be a JSON object. Each value must itself be an object with string
                // fields quantity and qtyNotAutomaticlyRenewed, or getString throws.
                try (JsonReader jsonReader = Json.createReader(new StringReader(response))) {
                    JsonObject subscriptions = jsonReader.readObject();

                    for (String username : subscriptions.keySet()) {
                        Subscription subscription = new Subscription();
                        Set<String> setRoleId = new HashSet<>();

                        JsonArray roles = subscriptions.getJsonObject(username).getJsonArray("roles");

                        // A missing roles array gives a subscription with no roles. Each array
                        // element must be an object with a string roleId, and repeated ids
                        // collapse in the set.
                        if (roles != null) {
                            int nbRoles = roles.size();
                            for (int i = 0; i < nbRoles; i++) {
                                setRoleId.add(roles.getJsonObject(i).getString("roleId"));
                            }
                        }

                        subscription.setName(username);
                        subscription.setRoles(setRoleId);
                        subscription.setQtyNotAutomaticlyRenewed(subscriptions.getJsonObject(username).getString("qtyNotAutomaticlyRenewed"));
                        subscription.setQuantity(subscriptions.getJsonObject(username).getString("quantity"));

                        subscriptionSet.add(subscription);
                    }
                }
            }

        }

        pcs.lap("return-set-subscription");

        return subscriptionSet;
    }


    /**
     * For each role id, sums quantity minus qtyNotAutomaticlyRenewed over every subscription
     * holding that role; both strings must parse as int or NumberFormatException is thrown.
     * Example: subscriptions of 10−3 and 5−0 on one role give 12, and with 9 users assigned, 9 <
     * 12, so the role maps to those 9 users. A role with 12 or more assigned users is left out.
     */
    public static Map<String, Set<String>> getUserLicenseMap(String onlineInstanceId, Matrix matrix)
            throws URISyntaxException, IOException, MQLException, MatrixException {
        PCS pcs = new PCS("subscription-request");
        Set<Subscription> subscriptionSet = new HashSet<>(getSubscriptions(onlineInstanceId, matrix));
        Map<String, Integer> usersLicenses = new HashMap<>();

        for (Subscription subscription : subscriptionSet) {
            int quantity = Integer.parseInt(subscription.getQuantity()) -
                    Integer.parseInt(subscription.getQtyNotAutomaticlyRenewed());

            for (String role : subscription.getRoles()) {
                if (usersLicenses.containsKey(role)) {
                    usersLicenses.put(role, usersLicenses.get(role) + quantity);
                } else {
                    usersLicenses.put(role, quantity);
                }
            }
        }

        Map<String, Set<String>> usersLicensesMap = new HashMap<>();

        // One query per role, returning the users assigned that role within the online instance.
        for (Map.Entry<String, Integer> entry : usersLicenses.entrySet()) {
            Set<String> assignedLic = UserRoleUtil
                    .getProducts(matrix, entry.getKey(), onlineInstanceId)
                    .getUsers(onlineInstanceId, new License(entry.getKey()));

            if (assignedLic.size() < entry.getValue()) {
                usersLicensesMap.put(entry.getKey(), assignedLic);
            }
        }
        pcs.lap("subscription-usersPerLicense");
        return usersLicensesMap;
    }


    /**
     * Builds the response {"code":0,"roles":[...]}, with one object per assigned user, keyed by
     * its role.
     */
    public static JsonObject userLicenseMapToJson(Map<String, Set<String>> userLicensesMap) throws MatrixException {
        PCS pcs = new PCS("subscription-userLicenseMap-toJson");
        JsonObjectBuilder rootBuilder = Json.createObjectBuilder();
        JsonArrayBuilder rolesBuilder = Json.createArrayBuilder();

        // Example: {R=[u1,u2], S=[]} yields roles [{R:u1},{R:u2},{}], in the map's iteration
        // order.
        for (Map.Entry<String, Set<String>> line : userLicensesMap.entrySet()) {
            JsonObjectBuilder userBuilder = Json.createObjectBuilder();

            for (String userId : line.getValue()) {
                // Each user gets its own object, keyed by the role.
                rolesBuilder.add(Json.createObjectBuilder().add(line.getKey(), userId));
            }

            // A role with no users still contributes one entry, an empty object, so its role key
            // does not appear in the output.
            if (line.getValue().isEmpty()) {
                rolesBuilder.add(userBuilder);
            }
        }

        // The code is always 0; this object signals no failure.
        rootBuilder.add("code", 0);
        rootBuilder.add("roles", rolesBuilder);

        JsonObject result = rootBuilder.build();

        pcs.lap("return Json").log();
        return result;
    }
}
