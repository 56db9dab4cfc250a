/* Stand-in for one licence the licence server lists; the refusing stand-in never gives one. */
package com.lanvebex.licensing.wa;

public class WALicData {
    private String licenseName;
    private String customerId;
    private int licenseQuantity;
    private int inUseLicenseQuantity;
    private long expirationDate;
    private int maxUsageDurationInHours;
    private int recyclableStatus;
    private WALicModel model;
    private WACommercialType commercialType;

    public String getLicenseName() { return licenseName; }
    public String getCustomerId() { return customerId; }
    public int getLicenseQuantity() { return licenseQuantity; }
    public int getInUseLicenseQuantity() { return inUseLicenseQuantity; }
    public long getExpirationDate() { return expirationDate; }
    public int getMaxUsageDurationInHours() { return maxUsageDurationInHours; }
    public int getRecyclableStatus() { return recyclableStatus; }
    public WALicModel getModel() { return model; }
    public WACommercialType getCommercialType() { return commercialType; }
}
