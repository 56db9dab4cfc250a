/*
 * Holds one license usage row: license name, user, customer environment, acidname, grant and
 * expiry dates, casual hours and consumption, recyclability, A2X flag, model and pricing
 * structure. It is built from a command-output map, from positional values, or from slot i of the
 * parallel arrays in a WAUsageData. The map constructor copies only correctly typed values and
 * then requires a non-empty license name, user and customer id. The shorter positional
 * constructors chain to the eleven-argument one, and the WAUsageData constructor then adds model
 * and pricing structure, which that constructor has no parameters for. Identity rests on
 * environment, name and user.
 */
package com.lanvebex.i3dx.appsmodel.licenses;

import com.lanvebex.licensing.wa.WALicModel;
import com.lanvebex.licensing.wa.WAUsageData;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DSLSLicenseUsage {

    /**
     * licname
     */
    private String trigram;
    /**
     * username
     */
    private String user;
    /**
     * customerid
     */
    private String environment;
    /**
     * acidname
     */
    private String acidname;
    /**
     * grantdate
     */
    private Date grant;
    /**
     * expiredate
     */
    private Date expire;
    /**
     * casualhour
     */
    private int casual;
    /**
     * casualconsumption
     */
    private int casualconsumption;
    /**
     * notrecyclable
     */
    private boolean recyclable;

    /**
     * Same mapping as the enum in DSLSLicense; only A2X's value is read, compared with the name()
     * of the usage data's commercial type at slot i.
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

    public boolean isA2x() {
        return a2x;
    }

    private boolean a2x = false;

    /**
     * Null until set from outside; this class stores the pair but never reads its Boolean or
     * String.
     */
    public Map.Entry<Boolean, String> getReleasableInformation() {
        return releasableInformation;
    }

    public void setReleasableInformation(Map.Entry<Boolean, String> releasableInformation) {
        this.releasableInformation = releasableInformation;
    }

    private Map.Entry<Boolean, String> releasableInformation = null;
    /**
     * Model and pricing structure are set only by the WAUsageData constructor; elsewhere they stay
     * null, so isToken and isCredit return false.
     */
    private WALicModel model;
    private String pricingStructure;
    /**
     * Filled only through the eleven-argument constructor chain; the map constructor and the
     * shorter positional ones leave it null.
     */
    private Date lastUsedDates;

    /**
     * @return pricing structure
     */
    public final String getPricingStructure() {
        return pricingStructure;
    }

    /**
     * @return licname
     */
    public String getTrigram() {
        return trigram;
    }

    /**
     * @return username
     */
    public String getUser() {
        return user;
    }

    /**
     * @return customerid
     */
    public String getEnvironment() {
        return environment;
    }

    /**
     * @return acidname
     */
    public String getAcidname() {
        return acidname;
    }

    /**
     * @return grantdate
     */
    public Date getGrant() {
        return grant;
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
     * @return casualconsumption
     */
    public int getCasualConsumption() {
        return casualconsumption;
    }

    /**
     * @return true if this License is recyclable, otherwise false
     */
    public boolean isRecyclable() {
        return recyclable;
    }

    public long getNBDaysSinceLastUsage() {
        // Converts the last-used instant to a calendar date in the JVM default zone and counts
        // whole days to today's date there; e.g. last used on the 3rd at 23:00 and checked on the
        // 5th at 01:00 gives 2, ignoring hours. A last-used date after today gives a negative
        // count.
        return ChronoUnit.DAYS.between(this.lastUsedDates.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(), LocalDate.now());
    }

    /**
     * @param map of info to build the object from commands return
     * @throws DSLSException
     */
    public DSLSLicenseUsage(Map<String, Object> map) throws DSLSException {
        Logger logger = LoggerFactory.getLogger(DSLSLicenseUsage.class);
        // Defaults are assigned before the loop: null strings and dates, zero counts, recyclable
        // true, so a missing key keeps its default.
        this.trigram = null;
        this.user = null;
        this.environment = null;
        this.acidname = null;
        this.grant = null;
        this.expire = null;
        this.casual = 0;
        this.casualconsumption = 0;
        this.recyclable = true;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // A null value is skipped, so that field keeps its default and may still fail the
            // required-field checks after the loop.
            if (value == null) {
                logger.debug("Construct DSLSLicenseUsage with infos having key {} with null value", key);
                continue;
            }
            switch (key) {
                case "licname":
                    if (value instanceof String) {
                        this.trigram = (String) value;
                    } else {
                        logger.warn("Construct DSLSLicenseUsage with infos having " + "licname" + " key instanceof {}, expecting class {}", value.getClass().getName(), String.class);
                    }
                    break;
                case "username":
                    if (value instanceof String) {
                        this.user = (String) value;
                    } else {
                        logger.warn("Construct DSLSLicenseUsage with infos having " + "username" + " key instanceof {}, expecting class {}", value.getClass().getName(), String.class);
                    }
                    break;
                // The customerid key fills the environment field, which is one of the three
                // required values.
                case "customerid":
                    if (value instanceof String) {
                        this.environment = (String) value;
                    } else {
                        logger.warn("Construct DSLSLicenseUsage with infos having " + "customerid" + " key instanceof {}, expecting class {}", value.getClass().getName(), String.class);
                    }
                    break;
                case "acidname":
                    if (value instanceof String) {
                        this.acidname = (String) value;
                    } else {
                        logger.warn("Construct DSLSLicenseUsage with infos having " + "acidname" + " key instanceof {}, expecting class {}", value.getClass().getName(), String.class);
                    }
                    break;
                case "grantdate":
                    if (value instanceof Date) {
                        this.grant = (Date) value;
                    } else {
                        logger.warn("Construct DSLSLicenseUsage with infos having " + "grantdate" + " key instanceof {}, expecting class {}", value.getClass().getName(), Date.class);
                    }
                    break;
                case "expiredate":
                    if (value instanceof Date) {
                        this.expire = (Date) value;
                    } else {
                        logger.warn("Construct DSLSLicenseUsage with infos having " + "expiredate" + " key instanceof {}, expecting class {}", value.getClass().getName(), Date.class);
                    }
                    break;
                case "casualhour":
                    if (value instanceof Integer) {
                        // Negative hours are folded to their magnitude, e.g. -4 becomes 4; the
                        // same applies to casualconsumption.
                        this.casual = Math.abs((Integer) value);
                    } else {
                        logger.warn("Construct DSLSLicenseUsage with infos having "+"casualhour"+" key instanceof {}, expecting class {}", value.getClass().getName(), Integer.class);
                    }
                    break;
                case "casualconsumption":
                    if (value instanceof Integer) {
                        this.casualconsumption = Math.abs((Integer) value);
                    } else {
                        logger.warn("Construct DSLSLicenseUsage with infos having "+"casualconsumption"+" key instanceof {}, expecting class {}", value.getClass().getName(), Integer.class);
                    }
                    break;
                case "notrecyclable":
                    // Any non-zero integer, e.g. 1 or 2, marks the usage as not recyclable.
                    if (value instanceof Integer) {
                        // recyclable only when notrecyclable is 0
                        this.recyclable = (Integer) value == 0;
                    } else {
                        // warn when the value is not an Integer
                        logger.warn("Construct DSLSLicense with infos having " + "notrecyclable" + " key instanceof {}, expecting class {}", value.getClass().getName(), Integer.class);
                    }
                    break;
                // Unknown keys are logged at debug level and ignored.
                default:
                    logger.debug("Construct DSLSLicenseUsage with infos having key {} instanceof {} which is not handled", key, value.getClass().getName());
                    break;
            }
        }
        // The three checks run after the loop in this order, so the first missing or empty value
        // among licname, username and customerid decides the DSLSException message.
        if (this.trigram == null || this.trigram.isEmpty()) {
            logger.error("Construct DSLSLicenseUsage with infos that contain null or empty licname key");
            throw new DSLSException("Construct DSLSLicenseUsage with infos that contain null or empty licname key");
        }
        if (this.user == null || this.user.isEmpty()) {
            logger.error("Construct DSLSLicenseUsage with infos that contain null or empty username key");
            throw new DSLSException("Construct DSLSLicenseUsage with infos that contain null or empty username key");
        }
        if (this.environment == null || this.environment.isEmpty()) {
            logger.error("Construct DSLSLicenseUsage with infos that contain null or empty customerid key");
            throw new DSLSException("Construct DSLSLicenseUsage with infos that contain null or empty customerid key");
        }
    }

    /**
     * @param trigram
     * @param user
     * @param environment
     * @param acidname
     * @param grant
     * @param expire
     * @param casual
     * @param casualconsumption
     * @param recyclable
     * @param lastUsedDates
     * @param a2x
     */
    public DSLSLicenseUsage(String trigram, String user, String environment, String acidname, Date grant, Date expire, int casual, int casualconsumption, boolean recyclable, Date lastUsedDates, boolean a2x) {
        // Assigns every argument as given, with no null checks or abs folding, unlike the map
        // constructor; model and pricing structure stay null here.
        this.trigram = trigram;
        this.user = user;
        this.environment = environment;
        this.acidname = acidname;
        this.grant = grant;
        this.expire = expire;
        this.casual = casual;
        this.casualconsumption = casualconsumption;
        this.recyclable = recyclable;
        this.lastUsedDates = lastUsedDates;
        this.a2x = a2x;
    }

    /**
     * Chains with lastUsedDates null and a2x false.
     */
    public DSLSLicenseUsage(String trigram, String user, String environment, String acidname, Date grant, Date expire, int casual, int casualconsumption, boolean recyclable) {
        this(trigram, user, environment, acidname, grant, expire, casual, casualconsumption, recyclable, null, false);
    }

    /**
     * Fills only the identity fields; acidname and dates are null, counts zero and recyclable
     * true.
     */
    public DSLSLicenseUsage(String trigram, String user, String environment) {
        this(trigram, user, environment, null, null, null, 0, 0, true);
    }

    /**
     * Reads slot i of each parallel array in data, so i must be a valid index into every array
     * read. The logon name fills both user and acidname, the tenant id fills environment, and
     * recyclable is true unless the status is exactly 1. The grant, expiry and last-used values go
     * through new Date(long) as epoch milliseconds. A2X holds only when the commercial type array
     * exists, its slot i is non-null and its name() equals "A2X".
     */
    public DSLSLicenseUsage(WAUsageData data, int i) {
        this(data.getLicenseName(),
                data.getLogonNames()[i],
                data.getTenantIDs()[i],
                data.getLogonNames()[i],
                new Date(data.getGrantDates()[i]),
                new Date(data.getExpirationDates()[i]),
                data.getMaxUsageDurationsInHours()[i],
                data.getCasualConsumptionsInMinutes()[i],
                data.getRecyclableStatus()[i] != 1,
                new Date(data.getLastUsedDates()[i]),
                data.getLicenseCommercialTypes() == null || data.getLicenseCommercialTypes()[i] == null ? false : CommercialType.A2X.getValue().equals(data.getLicenseCommercialTypes()[i].name()));
        // Assigned after the chained call because the eleven-argument constructor has no parameter
        // for model or pricing structure.
        this.model = data.getLicenseModels()[i];
        this.pricingStructure = data.getPricingStructures()[i];
    }

    /**
     * @return this License to a String
     */
    @Override
    public String toString() {
        return "DSLSLicenseUsage{" + "trigram=" + trigram + ", user=" + user + ", environment=" + environment + ", acidname=" + acidname + ", grant=" + grant + ", expire=" + expire + ", casual=" + casual + ", a2x=" + a2x +  ", casualconsumption=" + casualconsumption + ", recyclable=" + recyclable + ", pricingStructure=" + pricingStructure + ", lastUsedDates=" + lastUsedDates + '}';
    }

    /**
     * Returns false when model is null; the same holds for isCredit.
     */
    public boolean isToken()  {
        return WALicModel.TOKEN.equals(this.model);
    }

    public boolean isCredit()  {
        return WALicModel.CREDIT.equals(this.model);
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination of environment, trigram and user, with 0 for a null
        // field; a2x is left out, and since equals only adds checks on top of these three fields,
        // equal objects still get equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((environment == null) ? 0 : environment.hashCode());
        result = prime * result + ((trigram == null) ? 0 : trigram.hashCode());
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity short-circuits; after that, the getClass comparison means a subclass instance
        // never equals this class.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DSLSLicenseUsage other = (DSLSLicenseUsage) obj;
        // Compares environment, trigram and user null-safely, in that order, returning false at
        // the first mismatch.
        if (environment == null) {
            if (other.environment != null)
                return false;
        } else if (!environment.equals(other.environment))
            return false;
        if (trigram == null) {
            if (other.trigram != null)
                return false;
        } else if (!trigram.equals(other.trigram))
            return false;
        if (user == null) {
            if (other.user != null)
                return false;
        } else if (!user.equals(other.user))
            return false;
        else if(a2x!=other.a2x)
            return false;
        return true;
    }
}
