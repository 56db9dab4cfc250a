/*
 * Mutable record for one solution, built through chained setters of the same name that return
 * this; it holds an industry id string next to its own id.
 */
package com.lanvebex.i3dx.compassmodel.entities;

public class SolutionEntity {

	/**
	 * Every field starts null. description is read and written as content(), descriptionMedias as
	 * media() and iconTemplate as icon(), so the accessor names differ from the field names.
	 */
	private String id, title, industryId, iconTemplate, description, descriptionMedias, tagLine;

	public SolutionEntity() {

	}

	public String id() {
		return id;
	}

	public SolutionEntity id(String id) {
		this.id = id;
		return this;
	}

	public String title() {
		return title;
	}

	public SolutionEntity title(String title) {
		this.title = title;
		return this;
	}

	public String industryId() {
		return industryId;
	}

	public SolutionEntity industryId(String industryId) {
		this.industryId = industryId;
		return this;
	}

	public String icon() {
		return iconTemplate;
	}

	public SolutionEntity icon(String iconTemplate) {
		this.iconTemplate = iconTemplate;
		return this;
	}

	public String tagLine() {
		return tagLine;
	}

	public SolutionEntity tagLine(String tagLine) {
		this.tagLine = tagLine;
		return this;
	}

	public String content() {
		return description;
	}

	public SolutionEntity content(String description) {
		this.description = description;
		return this;
	}

	public String media() {
		return descriptionMedias;
	}

	public SolutionEntity media(String descriptionMedias) {
		this.descriptionMedias = descriptionMedias;
		return this;
	}
}
