/*
 * Mutable record for one industry: id, title, tag line and icon template. Each field has a getter
 * and a setter of the same name that returns this, so a record is built in one chained call such
 * as new IndustryEntity().id(x).title(y).
 */
package com.lanvebex.i3dx.compassmodel.entities;

public class IndustryEntity {

	private String id;
	private String title;
	private String tagLine;
	private String iconTemplate;

	public IndustryEntity() {
	}

	public String id() {
		return this.id;
	}

	public IndustryEntity id(String id) {
		this.id = id;
		return this;
	}

	public String title() {
		return this.title;
	}

	public IndustryEntity title(String title) {
		this.title = title;
		return this;
	}

	public String tagLine() {
		return this.tagLine;
	}

	public IndustryEntity tagLine(String tagLine) {
		this.tagLine = tagLine;
		return this;
	}

	public String icon() {
		return this.iconTemplate;
	}

	public IndustryEntity icon(String iconTemplate) {
		this.iconTemplate = iconTemplate;
		return this;
	}

}
