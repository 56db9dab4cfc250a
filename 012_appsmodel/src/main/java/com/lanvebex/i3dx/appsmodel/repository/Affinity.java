/*
 * Declares a business object that holds string affinities keyed by tenant, each set from a tenant
 * and client ID, plus notification settings with integer values. getNotification is the only
 * member declared to throw a checked Exception.
 */
package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;

import java.util.Map;

/**
 * ENOVIA Affinity on a Person
 */
public interface Affinity extends IBusinessObject {

	Map<String, String> getAffinities();

	String getAffinity(String tenant);

	String getAffinity2(String clientID);

	void setAffinity(String tenant, String clientID);

	String setNotification(Map<String, Integer> notifications);

	void setAffinities(Map<String, String> affinities);

	void clearAffinities();

	void unsetAffinity(String tenant);

	@Override
	void hydrate(IBusinessObject affinity);

	@Override
	String dump();

	Map<String, Integer> getNotification() throws Exception;

	@Override
	String getName();

}
