/*
 * Exposes a list of path element physical ids and a single connection physical id.
 */
package com.lanvebex.i3dx.completion.api;

import com.lanvebex.i3dx.completion.internal.DSInternal;

import java.util.List;

/**
 * SRData class
 *
 */
@DSInternal
public interface SRData {

	public List<String> getPathElementPhysicalIds();
	public String getConnectionPhysicalid();

}
