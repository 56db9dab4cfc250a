/*
 * Immutable holder for the owner, organization and project strings attached to a tag. Values are
 * stored exactly as given, and null is accepted for any of them.
 */
package com.lanvebex.i3dx.tag;

public final class Ownership {
	private final String owner;
	private final String organization;
	private final String project;
	
	public Ownership(String owner, String organization, String project) {
		this.owner = owner;
		this.organization = organization;
		this.project = project;
	}

	public String getOwner() {
		return owner;
	}

	public String getOrganization() {
		return organization;
	}

	public String getProject() {
		return project;
	}
}
