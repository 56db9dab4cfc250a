package com.lanvebex.i3dx.compassservices.bo;

import com.lanvebex.i3dx.compassmodel.entities.ApplicationEntity;

/**
 * <p>Exposition data structure for the representation of an application.</p>
 */
public class Application {

	/**
	 * Transient keeps the wrapped entity out of Java serialization; the accessors below read it
	 * live, so a null entity fails on first access.
	 */
	private transient ApplicationEntity app;
	
	public Application(ApplicationEntity app){
		this.app = app;
	}

	public String id() {
		return app.id();
	}
	
	public String displayName() {
		return app.displayName();
	}
	
	public String icon() {
		return app.icon();
	}
}
