/* Stand-in for one product of the packaging catalogue; the refusing stand-in never gives one. */
package com.lanvebex.licensing.authorizations;

import java.util.EnumSet;

public class WAProdData {
    private String productName;
    private String description;
    private String serverPartName;
    private String[] authorizedApps = new String[0];
    private String[] authorizedProducts = new String[0];
    private java.util.List<String[]> prerequisites = java.util.List.of();
    private boolean userExperience, noCap, hiddenRoleAndApps, platformProduct, deprecatedProduct, systemProduct,
            credit, token, whereUsedNamedUser, withAdditionnalContent, orPrerequisite;
    private final EnumSet<WAUEProperty> properties = EnumSet.noneOf(WAUEProperty.class);

    public String getProductName() { return productName; }
    public String getDescription() { return description; }
    public String getServerPartName() { return serverPartName; }
    public String[] getAuthorizedApps(boolean recursive) { return authorizedApps; }
    public String[] getAuthorizedProducts(boolean recursive) { return authorizedProducts; }
    public java.util.List<String[]> getPrerequisites() { return prerequisites; }
    public boolean isUserExperience() { return userExperience; }
    public boolean isNoCap() { return noCap; }
    public boolean isHiddenRoleAndApps() { return hiddenRoleAndApps; }
    public boolean isPlatformProduct() { return platformProduct; }
    public boolean isDeprecatedProduct() { return deprecatedProduct; }
    public boolean isSystemProduct() { return systemProduct; }
    public boolean isCredit() { return credit; }
    public boolean isToken() { return token; }
    public boolean isWhereUsedNamedUser() { return whereUsedNamedUser; }
    public boolean isWithAdditionnalContent() { return withAdditionnalContent; }
    public boolean hasOrPrerequisite() { return orPrerequisite; }
    public boolean HasProperty(WAUEProperty property) { return properties.contains(property); }
}
