/* Stand-in for one licence's usages (parallel arrays, one slot a grant); the refusing stand-in never gives one. */
package com.lanvebex.licensing.wa;

public class WAUsageData {
    private String licenseName;
    private String[] logonNames = new String[0];
    private String[] tenantIDs = new String[0];
    private long[] grantDates = new long[0];
    private long[] expirationDates = new long[0];
    private long[] lastUsedDates = new long[0];
    private int[] maxUsageDurationsInHours = new int[0];
    private int[] casualConsumptionsInMinutes = new int[0];
    private int[] recyclableStatus = new int[0];
    private WACommercialType[] licenseCommercialTypes = new WACommercialType[0];
    private WALicModel[] licenseModels = new WALicModel[0];
    private String[] pricingStructures = new String[0];

    public String getLicenseName() { return licenseName; }
    public String[] getLogonNames() { return logonNames; }
    public String[] getTenantIDs() { return tenantIDs; }
    public long[] getGrantDates() { return grantDates; }
    public long[] getExpirationDates() { return expirationDates; }
    public long[] getLastUsedDates() { return lastUsedDates; }
    public int[] getMaxUsageDurationsInHours() { return maxUsageDurationsInHours; }
    public int[] getCasualConsumptionsInMinutes() { return casualConsumptionsInMinutes; }
    public int[] getRecyclableStatus() { return recyclableStatus; }
    public WACommercialType[] getLicenseCommercialTypes() { return licenseCommercialTypes; }
    public WALicModel[] getLicenseModels() { return licenseModels; }
    public String[] getPricingStructures() { return pricingStructures; }
}
