/*
 * Wraps an appsmodel Application so that compass code reads its name as id(), its display name,
 * and an icon looked up through ApplicationUtil.
 */
package com.lanvebex.i3dx.compassmodel.entities;

import com.lanvebex.i3dx.appsmodel.model.Application;
import com.lanvebex.i3dx.appsmodel.model.util.ApplicationUtil;

public class ApplicationEntity {

	private final Application app;

	public ApplicationEntity(Application app) {
		this.app = app;
	}

	public String id() {
		return app.getName();
	}

	public String displayName() {
		return app.getDisplayName();
	}

	public String icon() {
		return ApplicationUtil.getIcon(app);
	}

	@Override
	public int hashCode() {
		return this.id().hashCode();
	}

	@Override
	public boolean equals(Object object) {
		// Compares the hash codes of the two names, so wrappers of applications with the same name
		// count as equal.
		return object instanceof ApplicationEntity && ((ApplicationEntity) object).hashCode() == this.hashCode();
	}
}
