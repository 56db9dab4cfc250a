package com.lanvebex.i3dx.appsservices.ticket;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsservices.push.data.PushDataRoles;
import com.lanvebex.i3dx.appsservices.util.CASUtil;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

/**
 * Data of a platform ticket consumption pushed to the platform services: the consuming user, the
 * platform, the licences and roles to grant, the user's names and address, and the one-time tokens
 * of the services. {@link #get()} gives it as the form fields of the push request.
 */
public class TicketPushData {

    private final String id;
    private final String platform;
    private final Map<CASUtil.Attribute, String> userInfos;
    /**
     * Insertion-ordered sets keep the order licences and roles are added in the form fields, and
     * send a duplicate once.
     */
    private final Set<String> licenses = new LinkedHashSet<>();
    private final Set<PushDataRoles> roles = new LinkedHashSet<>();
    private final Map<String, String> otts = new LinkedHashMap<>();
    private String firstname = "";
    private String lastname = "";
    private String email = "";
    private String uid = "";

    /**
     * The attribute map is kept as given, not copied. Names, address and uid start empty and are
     * filled by the setters.
     */
    public TicketPushData(Matrix session, String userId, String platform, Map<CASUtil.Attribute, String> userAttributes) {
        this.id = userId;
        this.platform = platform;
        this.userInfos = userAttributes;
    }

    public String getId() {
        return id;
    }

    public String getPlatform() {
        return platform;
    }

    public Map<CASUtil.Attribute, String> getUserInfos() {
        return userInfos;
    }

    public Set<PushDataRoles> getRoles() {
        return roles;
    }

    public void addLicense(String license) {
        licenses.add(license);
    }

    /** Role of the licence on the instance (customer id), not casual. */
    public void addRole(Matrix session, String license, String instance) throws MQLException, MatrixException {
        roles.add(new PushDataRoles(license, 0, instance));
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /** One-time token of a service, sent under its key (e.g. ev6ott, driveott). */
    public void setOtt(String key, String value) {
        // A later token under the same key replaces the earlier one.
        otts.put(key, value);
    }

    /** The form fields of the push request. */
    public Map<String, String> get() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("platform", platform);
        // Nulls given to the four setters are sent as empty fields; only id and platform can reach
        // the form as null.
        m.put("uid", uid == null ? "" : uid);
        m.put("firstname", firstname == null ? "" : firstname);
        m.put("lastname", lastname == null ? "" : lastname);
        m.put("email", email == null ? "" : email);
        // One comma-joined field, e.g. {A, B} gives "A,B"; no licence gives "".
        m.put("licenses", String.join(",", licenses));
        m.put("roles", PushDataRoles.dump(roles));
        // Tokens are put last, so a token whose key matches a standard field (e.g. "email")
        // replaces that field.
        m.putAll(otts);
        return m;
    }

    @Override
    public String toString() {
        // The text holds the one-time tokens, since it is built from get().
        return "TicketPushData " + platform + " " + id + " " + get();
    }
}
