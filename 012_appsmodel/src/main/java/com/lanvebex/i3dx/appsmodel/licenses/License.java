/*
 * Represents a license role keyed by a uid string built from its recyclable flag, name, casual
 * hours and A2X flag, and parses such a uid back into a License. The constructors chain to the
 * eight-argument one, which computes uid last; uid alone then drives equals and hashCode, so
 * online instance, groups, product and the licensed, restricted and granted flags never affect
 * identity. Product, restricted, licensed, granted and groups are mutable state filled after
 * construction, for instance by hydrate, which looks the product up by name. DSLSLicense and
 * DSLSLicenseUsage convert to License through their own constructors.
 */
package com.lanvebex.i3dx.appsmodel.licenses;

import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class License {

    /**
     * Fixed at construction from getRoleUid() and never recomputed, even if a2x changes later; it
     * is the only field equals and hashCode read.
     */
    protected final String uid;
    protected final String trigram;
    protected String onlineinstance;
    protected final int casual;
    protected final boolean recyclable;

    // hydrated :
    protected Product product;
    /**
     * The fields from product down are mutable and set after construction through setters or
     * hydrate.
     */
    protected boolean restricted;
    protected boolean licensed;
    private boolean granted;
    protected String groups;
    protected boolean a2x;

    public boolean isA2x() {
        return a2x;
    }

    public String getUid() {
        return uid;
    }

    public String getTrigram() {
        return trigram;
    }

    public String getOnlineinstance() {
        return onlineinstance;
    }

    public void setOnlineinstance(String onlineinstance) {
        this.onlineinstance = onlineinstance;
    }

    public int getCasual() {
        return casual;
    }

    public boolean isRecyclable() {
        return recyclable;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public final void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public boolean isLicensed() {
        return licensed;
    }

    public final void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    public Product getProduct() {
        return product;
    }

    public final void setProduct(Product product) {
        this.product = product;
    }

    public boolean isGranted() {
        return granted;
    }

    public void setGranted(boolean granted) {
        this.granted = granted;
    }

    public String getGroups() {
        return groups;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    public void hydrate(Map<Product, Product> products) {
        // The lookup key is a Product made from the trigram, so a hit requires that key to equal a
        // stored one; a miss is logged and stores null, clearing any earlier product.
        Product p = products.get(new Product(trigram));
        if (p == null) {
            LoggerFactory.getLogger(License.class).warn("Hydrate license {}: kernel product {} not found", uid, trigram);
        }
        this.product = p;
    }

    /**
     * Reports true once a product is set, whether by hydrate, a setter or a product-taking
     * constructor.
     */
    public boolean isHydrated() {
        return product != null;
    }

    public License(String trigram, String onlineInstance, int casual, boolean recyclable, boolean licensed, boolean restricted, String groups, boolean isA2x) {
        // A null groups value becomes the empty string, and uid is assigned last because
        // getRoleUid reads trigram, casual, recyclable and a2x, which must already be set.
        this.trigram = trigram;
        this.onlineinstance = onlineInstance;
        this.casual = casual;
        this.recyclable = recyclable;
        this.licensed = licensed;
        this.restricted = restricted;
        this.groups = groups == null ? "" : groups;
        this.a2x = isA2x;
        this.uid = getRoleUid();
    }

    /**
     * Builds the uid: "!" when not recyclable, then the name, then ":casual" only for positive
     * casual, while A2X always writes ":casual:true". E.g. ABC, 8, recyclable gives "ABC:8"; ABC,
     * 0, not recyclable gives "!ABC"; ABC, 0, A2X gives "ABC:0:true".
     */
    public String getRoleUid() {
        String recyclablePrefix = isRecyclable() ? "" : "!";
        // A2X licenses always carry the casual value followed by a true flag
        if (isA2x()) {
            return recyclablePrefix + getTrigram() + ":" + getCasual() + ":true";
        } else {
            return recyclablePrefix + getTrigram() + ((getCasual() > 0) ? (":" + getCasual()) : "");
        }
    }

    public License(String trigram, String onlineInstance, int casual, boolean recyclable, boolean licensed, boolean restricted, boolean isA2x) {
        this(trigram, onlineInstance, casual, recyclable, licensed, restricted, "", isA2x);
    }

    /**
     * Defaults licensed and restricted to true and groups to the empty string.
     */
    public License(String trigram, String onlineInstance, int casual, boolean recyclable, boolean isA2x) {
        this(trigram, onlineInstance, casual, recyclable, true, true, isA2x);
    }

    public License(String trigram, String onlineInstance, int casual, boolean recyclable, boolean licensed, boolean restricted, String groups) {
        this(trigram, onlineInstance, casual, recyclable, licensed, restricted, groups, false);
    }

    public License(String trigram, String onlineInstance, int casual, boolean recyclable, String groups) {
        this(trigram, onlineInstance, casual, recyclable, true, true, groups, false);
    }

    public License(String trigram, String onlineInstance, int casual, boolean recyclable) {
        this(trigram, onlineInstance, casual, recyclable, true, true, "", false);
    }

    public License(String trigram, String onlineInstance, int casual, boolean recyclable, boolean licensed, boolean restricted) {
        this(trigram, onlineInstance, casual, recyclable, licensed, restricted, "", false);
    }

    /**
     * The constructors without an online instance set it to the empty string.
     */
    public License(String trigram, int casual, boolean recyclable, boolean licensed, boolean restricted) {
        this(trigram, "", casual, recyclable, licensed, restricted, false);
    }

    public License(String trigram, int casual, boolean recyclable) {
        this(trigram, "", casual, recyclable, true, true, false);
    }

    public License(String trigram, int casual, boolean recyclable, boolean isA2x) {
        this(trigram, "", casual, recyclable, true, true, isA2x);
    }

    /*Create a license from uid*/
    public static License fromUid(String uuid) throws Exception {
        // Parses what getRoleUid writes: an optional "!", the name up to the first colon, an
        // optional ":digits", then an optional ":flag" that counts as A2X only when it is exactly
        // "true". E.g. "!ABC:8:true" gives ABC, casual 8, not recyclable, A2X, and "ABC:" gives
        // casual 0 because its digit group is empty. A digit run beyond int range makes
        // Integer.parseInt throw NumberFormatException.
        Matcher m = PATTERN_ROLE_UUID_TO_GROUP.matcher(uuid);
        if (m.matches()) {
            String id = m.group("id");
            int casual = 0;
            String t_casual = m.group("casual");
            if (t_casual != null && !t_casual.isEmpty()) {
                casual = Integer.parseInt(t_casual);
            }
            // The recyclable group always takes part in the match, matching empty when there is no
            // "!", so it is never null here.
            boolean recyclable = !m.group("recyclable").equals("!");
            boolean a2x = false;
            String isA2X = m.group("a2x");
            if (isA2X != null && !isA2X.isEmpty()) {
                a2x = isA2X.equals("true");
            }
            return new License(id, casual, recyclable, a2x);
        } else {
            // A uid that does not match, such as an empty string or one starting with ":", throws
            // a plain Exception.
            throw new Exception("Invalid license uid " + uuid);
        }
    }

    /**
     * Shared by both parsing overloads; its named groups recyclable, id, casual and a2x mirror the
     * parts getRoleUid writes.
     */
    static Pattern PATTERN_ROLE_UUID_TO_GROUP = Pattern.compile("^(?<recyclable>!?)(?<id>[^:]+)(:(?<casual>\\d*))?(:(?<a2x>[^:]+))?$");

    /*Create a license from uid*/
    public static License fromUid(String uuid, String onlineInstance, boolean licensed, boolean restricted) throws Exception {
        // Parses the same way as the one-argument overload, but keeps the given online instance,
        // licensed and restricted values instead of the defaults.
        Matcher m = PATTERN_ROLE_UUID_TO_GROUP.matcher(uuid);
        if (m.matches()) {
            String id = m.group("id");
            int casual = 0;
            String t_casual = m.group("casual");
            if (t_casual != null && !t_casual.isEmpty()) {
                casual = Integer.parseInt(t_casual);
            }
            boolean recyclable = !m.group("recyclable").equals("!");
            boolean a2x = false;
            String a2xTxt = m.group("a2x");
            if (a2xTxt != null && !a2xTxt.isEmpty()) {
                a2x = a2xTxt.equals("true");
            }
            return new License(id, onlineInstance, casual, recyclable, licensed, restricted, a2x);
        } else {
            throw new Exception("Invalid license uid " + uuid);
        }
    }

    /*Create  license from uid and product*/
    public static License fromUid(String uuid, Product product) throws Exception {
        // Sets the product straight after parsing, so the result is already hydrated without
        // calling hydrate.
        License l = fromUid(uuid);
        l.setProduct(product);
        return l;
    }

    public License(String trigram) {
        this(trigram, 0, true);
    }

    public License(Product p) {
        // Uses the product's name as the trigram, with casual 0 and recyclable true.
        this(p.getName(), 0, true);
        setProduct(p);
    }

    public License(String trigram, Product p) {
        this(trigram, 0, true);
        setProduct(p);
    }

    public License(String trigram, int casual) {
        this(trigram, casual, true);
    }

    public License(String trigram, int casual, Product p) {
        this(trigram, casual, true);
        setProduct(p);
    }

    public License(DSLSLicense dsLic) {
        // Carries over DSLSLicense's online instance, a customer id or "OnPremise", while licensed
        // and restricted become true.
        this(dsLic.getTrigram(), dsLic.onlineInstance(), dsLic.getCasual(), dsLic.isRecyclable(), dsLic.isA2x());
    }

    /**
     * @param usage of a {@link License} (this is not a {@link License})
     */
    public License(DSLSLicenseUsage usage) {
        // The online instance becomes empty, and the usage's user and environment are not kept.
        this(usage.getTrigram(), usage.getCasual(), usage.isRecyclable(), usage.isA2x());
    }

    @Override
    public int hashCode() {
        // The hash code of a null uid is 0
        // hash = hash * 61 + (uid != null ? uid.hashCode() : 0)
        int hash = 3;
        return 61 * hash + Objects.hashCode(this.uid);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final License other = (License) obj;
        // Only the uid is compared, so two licenses "ABC:8" with different groups or products are
        // equal.
        return Objects.equals(this.uid, other.uid);
    }

    @Override
    public String toString() {
        return "License{" + "uid=" + uid + ", onlineinstance=" + onlineinstance + ", trigram=" + trigram + ", casual=" + casual + ", recyclable=" + recyclable + ", licensed=" + licensed + ", restricted=" + restricted + ", product=" + product + ", groups=" + groups + ", a2x=" + a2x + ", granted=" + granted + '}';
    }

}
