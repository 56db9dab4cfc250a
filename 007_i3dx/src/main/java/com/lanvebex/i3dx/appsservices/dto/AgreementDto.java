package com.lanvebex.i3dx.appsservices.dto;

/**
 * Data exchange object for agreements information
 *
 */
public class AgreementDto {
    /**
     * Agreement PCS code
     */
    private String id;
    
    /**
     * Agreement PCS category
     */
    private String category;
    
    /**
     * Agreement PCS version
     */
    private String version;
    
    /**
     * Fingerprint of agreement on PCS
     */
    private String fp;
    
    /**
     * Date of agreement (if any)
     */
    private String date;
    
    /**
     * Link to agreement text
     */
    private String url;
    
    /**
     * Link to download agreement PDF version
     */
    private String downloadUrl;
    
    /**
     * Kept as a plain String rather than the STATES enum, so any value can be set here and no
     * check ties it to NEW, UPDATED or OK.
     */
    private String state;

    /**
     * method to get the fingerprint of the agreement
     * @return fp
     */
    public String getFp() {
        return fp;
    }

    /**
     * method to set the fp of the agreement
     * @param fp
     * @return this
     */
    public AgreementDto setFp(String fp) {
        this.fp = fp;
        return this;
    }

    /**
     * method to get the date of agreement
     * @return date
     */
    public String getDate() {
        return date;
    }

    /**
     * method to set the date of agreement
     * @param date
     * @return this
     */
    public AgreementDto setDate(String date) {
        this.date = date;
        return this;
    }

    /**
     * method to get the Pcs Code assigned to agreement
     * @return id
     */
    public String getId() {
        return id;
    }

    /**
     * method to set the Pcs Code assigned to agreement
     * @param id
     * @return this
     */
    public AgreementDto setId(String id) {
        this.id = id;
        return this;
    }

    /**
     * method to get the category assigned to agreement
     * @return category
     */
    public String getCategory() {
        return category;
    }

    /**
     * method to set the category assigned to agreement
     * @param category
     * @return this
     */
    public AgreementDto setCategory(String category) {
        this.category = category;
        return this;
    }

    /**
     * method to get the version of the agreement
     * @return version
     */
    public String getVersion() {
        return version;
    }

    /**
     * method to set the version of the agreement
     * @param version
     * @return this
     */
    public AgreementDto setVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * method to get the url of the agreement
     * @return url
     */
    public String getUrl() {
        return url;
    }

    /**
     * method to set the url of the agreement
     * @param url
     * @return this
     */

    public AgreementDto setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * method to get the download url of the agreement
     * @return downloadUrl
     */

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * method to set the download url of the agreement
     * @param downloadUrl
     * @return this
     */

    public AgreementDto setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }

    /**
     * Unlike the other setters, this one returns void, so it ends a chain of fluent calls.
     */
    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    /**
     * Lists the expected values for the state field; the field itself is a String and is not
     * checked against this list.
     */
    public enum STATES {
        NEW, UPDATED, OK
    }
}
