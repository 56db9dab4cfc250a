/*
 * Holds one order: the user, licensing scheme, customer site, source, an optional agreement, and a
 * multimap from offer names to quantities. The multimap is filled through add, which drops offers
 * with a missing name or quantity, and isSelfExperience derives a flag from the licensing scheme.
 */
package com.lanvebex.i3dx.appsmodel.model.bean;

import com.lanvebex.i3dx.appsmodel.collections.MultiMap;

public class Order {

    private String userid = null;
    private String licensingScheme;
    private String customerSite;
    private String source;
    /**
     * Final and created in the constructor, so getLicenses never returns null; the getter returns
     * this live map, so changes made by callers affect this order.
     */
    private final MultiMap<String, String> licenses;
	private OrderAgreement agreement = null;

	public OrderAgreement getAgreement() {
		return agreement;
	}

	public Order setAgreement(OrderAgreement arg) {
		this.agreement = arg;
		return this;
	}

	public Order() {
        licensingScheme = null;
        licenses = new MultiMap<String, String>();
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getLicensingScheme() {
        return licensingScheme;
    }

    /**
     * True only for a set scheme other than ELC in any letter case: null gives false, "elc" gives
     * false, and any other value gives true.
     */
    public boolean isSelfExperience() {
        return (licensingScheme != null) && (!licensingScheme.equalsIgnoreCase("ELC"));
    }

    public void setLicensingScheme(String licensingScheme) {
        this.licensingScheme = licensingScheme;
    }
    
    
    public MultiMap<String, String> getLicenses() {
        return licenses;
    }
    
    /**
     * offer must hold at least two elements, with the name at index 0 and the quantity at index 1,
     * or indexing throws. A null or empty name or quantity skips the offer silently, so {"X", ""}
     * adds nothing.
     */
    public void add(String[] offer) {
        String offerName = offer[0];
        String offerQty = offer[1];
        if (offerName != null && !offerName.isEmpty() && offerQty != null && !offerQty.isEmpty()) {
            licenses.add(offerName, offerQty);
        }
    }

    @Override
    public String toString() {
        return "Order{" + "userid=" + userid + ", licensingScheme=" + licensingScheme+ ", licenses=" + licenses + '}';
    }

	public String getCustomerSite() {
		return customerSite;
	}

	public void setCustomerSite(String customerSite) {
		this.customerSite = customerSite;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
    
    
}
