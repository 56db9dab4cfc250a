/*
 * Mutable record for one role: id, title, brand, icon template and tag line strings, plus buy and
 * granted flags, each set through a chained setter that returns this.
 */
package com.lanvebex.i3dx.compassmodel.entities;

public class RoleEntity {

	private String id;
	private String title, brand, iconTemplate, tagLine;
	/**
	 * Both flags start false and stay false until buy(true) or granted(true) is called, so a flag
	 * that was never set reads the same as one set to false.
	 */
	private boolean buy, granted;
	
	public RoleEntity() {
	
	}
	
	public String id() {
		return this.id;
	}
	
	public RoleEntity id(String id) {
		this.id = id;
		return this;
	}
	
	public String title() {
		return this.title;
	}

	public RoleEntity title(String title) {
		this.title = title;
		return this;
	}
	
	public String brand() {
		return this.brand;
	}
	
	public RoleEntity brand(String brand) {
		this.brand = brand;
		return this;
	}
	
	public String icon() {
		return this.iconTemplate;
	}
	
	public RoleEntity icon(String iconTemplate) {
		this.iconTemplate = iconTemplate;
		return this;
	}
	
	public boolean buy() {
		return this.buy;
	}
	
	public RoleEntity buy(boolean buy) {
		this.buy = buy;
		return this;
	}
	
	public String tagLine() {
		return this.tagLine;
	}
	
	public RoleEntity tagLine(String tagLine) {
		this.tagLine = tagLine;
		return this;
	}
	
	public boolean granted() {
		return this.granted;
	}
	
	public RoleEntity granted(boolean granted) {
		this.granted = granted;
		return this;
	}
}
