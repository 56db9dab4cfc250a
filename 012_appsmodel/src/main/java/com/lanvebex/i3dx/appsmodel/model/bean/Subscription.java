package com.lanvebex.i3dx.appsmodel.model.bean;

import java.util.HashSet;
import java.util.Set;

/**
 * One user's subscription on an online instance, as the subscription service sends it: the roles
 * subscribed, the quantity and the quantity not renewed automatically (both as the service's text).
 */
public class Subscription {

	private String name;
	/**
	 * The roles start as an empty set. setRoles stores the given set itself, so later changes to
	 * it show here.
	 */
	private Set<String> roles = new HashSet<>();
	/**
	 * Both quantities are kept as the service's text and are never parsed here.
	 */
	private String quantity;
	private String qtyNotAutomaticlyRenewed;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Set<String> getRoles() { return roles; }
	public void setRoles(Set<String> roles) { this.roles = roles; }
	public String getQuantity() { return quantity; }
	public void setQuantity(String quantity) { this.quantity = quantity; }
	public String getQtyNotAutomaticlyRenewed() { return qtyNotAutomaticlyRenewed; }
	public void setQtyNotAutomaticlyRenewed(String qtyNotAutomaticlyRenewed) { this.qtyNotAutomaticlyRenewed = qtyNotAutomaticlyRenewed; }
}
