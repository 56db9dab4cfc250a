/*
 * Holds one role's display fields and two flags. The fluent setters return this so calls can be
 * chained, as Process does when mapping each RoleEntity.
 */
package com.lanvebex.i3dx.compassservices.bo;

/**
 * <p>Exposition data structure for the representation of a role.</p>
 */
public class Role {

	private String id;
	private String title;
	private String brand;
	private String tagLine;
	private String iconTemplate;
	/**
	 * Both flags read false until set, since primitive boolean fields start false.
	 */
	private boolean buy;
	private boolean granted;

	public String id() { return id;	}
	public Role id(String id) {
		this.id = id;
		return this;
	}
	public String title() {
		return title;
	}
	public Role title(String title) {
		this.title = title;
		return this;
	}
	public String brand() {
		return brand;
	}
	public Role brand(String brand) {
		this.brand = brand;
		return this;
	}
	public String icon() {
		return iconTemplate;
	}
	public Role icon(String iconTemplate) {
		this.iconTemplate = iconTemplate;
		return this;
	}
	public boolean buy() {
		return buy;
	}
	public Role buy(boolean buy) {
		this.buy = buy;
		return this;
	}
	public String tagLine() {
		return tagLine;
	}
	public Role tagLine(String tagLine) {
		this.tagLine = tagLine;
		return this;
	}
	public boolean granted() {
		return granted;
	}
	public Role granted(boolean granted) {
		this.granted = granted;
		return this;
	}
}
