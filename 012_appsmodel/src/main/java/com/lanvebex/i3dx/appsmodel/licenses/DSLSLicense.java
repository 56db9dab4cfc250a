/*
 * Holds one license entry: its name, total and in-use counts, expiry, casual hours, recyclability,
 * model, online instance and A2X flag. It is built from a loosely typed key/value map, from a
 * WALicData record, or from just the three identity values. The map constructor walks every entry,
 * copies only values of the expected type, logs and skips the rest, and rejects a result with no
 * license name. Equality and hashing use only name, casual hours, online instance and A2X flag, so
 * counts and expiry never affect identity.
 */
package com.lanvebex.i3dx.appsmodel.licenses;

import com.lanvebex.licensing.wa.WALicData;
import com.lanvebex.licensing.wa.WALicModel;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DSLSLicense {

    /**
     * licname
     */
    private String trigram;
    /**
     * total
     */
    private int total;
    /**
     * inuse
     */
    private int inuse;
    /**
     * expiredate
     */
    private Date expire;
    /**
     * casualhour
     */
    private int casual;
    /**
     * notrecyclable. Defaults to true, set to false only when notrecyclable is non-zero.
     */
    private boolean recyclable;

    /**
     * Maps each commercial type to the code string it is compared against; only A2X's value is
     * read here, matched against the name() of WALicData's commercial type.
     */
    public enum CommercialType {
        STANDARD("STD"),
        A2X("A2X");

        private final String value;

        CommercialType(String commercialType) {
            this.value = commercialType;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Holds the customer id from WALicData, or the literal "OnPremise" when that id is null or
     * empty; the map constructor never sets it, so it stays null there.
     */
    public final String onlineInstance() {
        return onlineInstance;
    }

    public boolean isA2x() {
        return a2x;
    }

    /**
     * Set only by the WALicData constructor; the map and three-argument constructors leave it
     * false.
     */
    private boolean a2x = false;

    /**
     * @return licname
     */
    public String getTrigram() {
        return trigram;
    }

    /**
     * @return total
     */
    public int getTotal() {
        return total;
    }

    /**
     * @return inuse
     */
    public int getInuse() {
        return inuse;
    }

    /**
     * @return expiredate
     */
    public Date getExpire() {
        return expire;
    }

    /**
     * @return casualhour
     */
    public int getCasual() {
        return casual;
    }

    /**
     * @return true if this License is recyclable, otherwise false
     */
    public boolean isRecyclable() {
        return recyclable;
    }

    // Constructors

    /**
     * @param map of info to build the object from commands return
     * @throws DSLSException
     */
    public DSLSLicense(Map<String, Object> map) throws DSLSException {
        Logger logger = LoggerFactory.getLogger(DSLSLicense.class);
        // Defaults are assigned before the loop so that a key missing from the map leaves a known
        // value: null name and expiry, zero counts, recyclable true.
        this.trigram = null;
        this.total = 0;
        this.inuse = 0;
        this.expire = null;
        this.casual = 0;
        this.recyclable = true;
        // Map keys are unique, so each handled key is applied at most once; a null value is
        // skipped and its field keeps the default.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                logger.debug("Construct DSLSLicense with infos having key {} with null value", key);
                continue;
            }
            switch (key) {
                case "licname":
                    if (value instanceof String) {
                        this.trigram = (String) value;
                    } else {
                        logger.warn("Construct DSLSLicense with infos having " + "licname" + " key instanceof {}, expecting class {}", value.getClass().getName(), String.class);
                    }
                    break;
                case "total":
                    if (value instanceof Integer) {
                        // Negative counts are folded to their magnitude, e.g. -5 is stored as 5;
                        // Math.abs(Integer.MIN_VALUE) stays negative in Java.
                        this.total = Math.abs((Integer) value);
                    } else {
                        logger.warn("Construct DSLSLicense with infos having " + "total" + " key instanceof {}, expecting class {}", value.getClass().getName(), Integer.class);
                    }
                    break;
                case "inuse":
                    if (value instanceof Integer) {
                        this.inuse = Math.abs((Integer) value);
                    } else {
                        logger.warn("Construct DSLSLicense with infos having " + "inuse" + " key instanceof {}, expecting class {}", value.getClass().getName(), Integer.class);
                    }
                    break;
                case "expiredate":
                    if (value instanceof Date) {
                        this.expire = (Date) value;
                    } else {
                        // The trigram in this message is whatever licname has been read so far,
                        // which is null if licname comes later in the iteration order.
                        logger.warn("Construct DSLSLicense {} with infos having " + "expiredate" + " key instanceof {}, expecting class {}", trigram, value.getClass().getName(), Date.class);
                    }
                    break;
                case "casualhour":
                    if (value instanceof Integer) {
                        this.casual = Math.abs((Integer) value);
                    } else {
                        logger.warn("Construct DSLSLicense with infos having " + "casualhour" + " key instanceof {}, expecting class {}", value.getClass().getName(), Integer.class);
                    }
                    break;
                case "notrecyclable":
                    if (value instanceof Integer) {
                        // recyclable only when notrecyclable is 0
                        this.recyclable = (Integer) value == 0;
                    } else {
                        // warn when the value is not an Integer
                        logger.warn("Construct DSLSLicense with infos having " + "notrecyclable" + " key instanceof {}, expecting class {}", value.getClass().getName(), Integer.class);
                    }
                    break;
                // Unknown keys are only logged at debug level and change nothing.
                default:
                    logger.debug("Construct DSLSLicense with infos having key {} instanceof {} which is not handled", key, value.getClass().getName());
                    break;
            }
        }
        // Checked after the loop, so licname may appear anywhere in the map; a missing, non-String
        // or empty licname ends in DSLSException.
        if (this.trigram == null || this.trigram.isEmpty()) {
            logger.error("Construct DSLSLicense with infos that contain null or empty licname key");
            throw new DSLSException("Construct DSLSLicense with infos that contain null or empty licname key");
        }
    }

    /**
     * Copies counts without the abs folding the map constructor applies, and passes the expiration
     * value to new Date(long), which reads it as milliseconds since the epoch.
     */
    public DSLSLicense(WALicData walicData) {
        this.trigram = walicData.getLicenseName();
        this.total = walicData.getLicenseQuantity();
        this.inuse = walicData.getInUseLicenseQuantity();
        this.expire = new Date(walicData.getExpirationDate());
        this.casual = walicData.getMaxUsageDurationInHours();
        // a recyclable status of 1 means not recyclable
        this.recyclable = walicData.getRecyclableStatus() != 1;
        // Unlike the map constructor, this one sets model, online instance and a2x; a2x is true
        // only when the commercial type's enum name equals "A2X", and false for a null type.
        this.model = walicData.getModel();
        // a null or empty customer id means on premise
        this.onlineInstance = walicData.getCustomerId() != null && !walicData.getCustomerId().isEmpty() ? walicData.getCustomerId() : "OnPremise";
        // Set isA2X
        this.a2x = walicData.getCommercialType() == null ? false : CommercialType.A2X.getValue().equals(walicData.getCommercialType().name());
    }

    /**
     * Sets only the identity fields: counts stay zero, expire and model stay null, and recyclable
     * keeps its field default of false.
     */
    public DSLSLicense(String onlineInstance, String trigram, int casual) {
        this.onlineInstance = onlineInstance;
        this.trigram = trigram;
        this.casual = casual;
    }

    /**
     * @return this License to a String
     */
    @Override
    public String toString() {
        return "DSLSLicense{" + "trigram=" + trigram + ", total=" + total + ", inuse=" + inuse + ", expire=" + expire + ", casual=" + casual + ", recyclable=" + recyclable + ", a2x=" + a2x + ", onlineInstance=" + onlineInstance + '}';
    }

    @Override
    public int hashCode() {
        // Concatenates instance, name, casual hours and flag into one string and hashes it, so it
        // tracks the same four fields equals compares; e.g. "OnPremise", "ABC", 8, false hashes
        // "OnPremiseABC8false".
        return (this.onlineInstance() + this.getTrigram() + this.getCasual() + this.isA2x()).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DSLSLicense) {
            // Compares name, casual hours, online instance and A2X flag; anything that is not a
            // DSLSLicense, including null, is unequal.
            return (((DSLSLicense) obj).getTrigram().equals(this.getTrigram()) && ((DSLSLicense) obj).getCasual() == this.getCasual() && ((DSLSLicense) obj).onlineInstance().equals(this.onlineInstance()) && ((DSLSLicense) obj).isA2x() == this.isA2x());
        } else {
            return false;
        }
    }

    /**
     * Model is null unless the WALicData constructor or setModel filled it, and then both this and
     * isToken return false.
     */
    public boolean isCredit() {
        return WALicModel.CREDIT.equals(this.model);
    }

    public boolean isToken() {
        return WALicModel.TOKEN.equals(this.model);
    }

    private WALicModel model;

    private String onlineInstance;

    public void setModel(WALicModel model) {
        this.model = model;
    }

    /**
     * Returns the lower-cased enum name, e.g. CREDIT gives "credit".
     */
    public String getModel() {
        return this.model.name().toLowerCase();
    }

}
