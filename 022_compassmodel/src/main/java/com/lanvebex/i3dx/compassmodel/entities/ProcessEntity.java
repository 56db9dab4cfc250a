/*
 * Mutable record for one process, filled by chained setters of the same name that return this. It
 * carries a solution id string beside its own id, and its description and media strings are
 * exposed as content() and media().
 */
package com.lanvebex.i3dx.compassmodel.entities;

public class ProcessEntity {

	private String id, title, solutionId;
	/**
	 * Marked deprecated, yet still read and written through rolesId(); it stays null unless a
	 * caller sets it.
	 */
	@Deprecated
	private String rolesId;
	/**
	 * iconTemplate is reached through icon(), description through content() and descriptionMedias
	 * through media(), so the accessor names differ from the field names.
	 */
	private String iconTemplate, description, tagLine, descriptionMedias;
	
	public ProcessEntity() {
		
	}
	
	public String id() {
		return id;
	}
	
	public ProcessEntity id(String id) {
		this.id = id;
		return this;
	}
	
	public String title() {
		return title;
	}
	
	public ProcessEntity title(String title) {
		this.title = title;
		return this;
	}
	
	public String solutionId() {
		return solutionId;
	}
	
	public ProcessEntity solutionId(String solutionId) {
		this.solutionId = solutionId;
		return this;
	}

	public String icon() {
		return iconTemplate;
	}
	
	public ProcessEntity icon(String iconTemplate) {
		this.iconTemplate = iconTemplate;
		return this;
	}
	
	public String content() {
		return description;
	}

	public ProcessEntity content(String description) {
		this.description = description;
		return this;
	}

	public String tagLine() {
		return tagLine;
	}

	public ProcessEntity tagLine(String tagLine) {
		this.tagLine = tagLine;
		return this;
	}

	public String media() {
		return descriptionMedias;
	}

	public ProcessEntity media(String descriptionMedias) {
		this.descriptionMedias = descriptionMedias;
		return this;
	}	
	
	public String rolesId() {
		return rolesId;
	}
	
	public ProcessEntity rolesId(String rolesId) {
		this.rolesId = rolesId;
		return this;
	}
}
