/*
 * Stand-in for the licence server's packaging catalogue (products, user experiences). There is no
 * licence server here: every call is refused (see com.lanvebex.licensing.wa.WALicenser).
 */
package com.lanvebex.licensing.authorizations;

public final class WACheckPackaging {
    private WACheckPackaging() {
    }

    public static WAProdStatus getProductInfo(String productName) {
        return new WAProdStatus();
    }

    public static WAProdListStatus getPrerequisiteProductsList(String experience) {
        return new WAProdListStatus();
    }

    public static WAProdListStatus getAuthorizedProductsList(String experience) {
        return new WAProdListStatus();
    }

    public static WAProdListStatus getAuthorizingProductsList(String experience) {
        return new WAProdListStatus();
    }

    public static WAProdListStatus getUserExperiencesList() {
        return new WAProdListStatus();
    }
}
