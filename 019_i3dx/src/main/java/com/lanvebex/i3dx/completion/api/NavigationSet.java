package com.lanvebex.i3dx.completion.api;

import com.lanvebex.i3dx.completion.internal.DSInternal;

import java.util.Collection;
import java.util.Set;

/**
 * NavigationSet is a set of Occurrences. It is used to represent multiple navigations.
 * A NavigationSet could be merged with another one to produce the set of all occurrence.    
 */
public interface NavigationSet {

	@DSInternal
	NavigationSet clone();

	public @DSInternal Set<Occurrence> getOccurrences();

	public @DSInternal String getModelerName();

	public @DSInternal Set<String> getRootPhysicalIds();

	/**
	 * Combines this set with another into one holding the occurrences of both.
	 */
	public NavigationSet merge(NavigationSet aNavSet);
	
	/**
	 * An empty set means it has no occurrences, whatever its roots or modeler are.
	 */
	public default boolean isEmpty(){
		return getOccurrences().isEmpty();
	}

	@DSInternal
	public void addOccurrences(Collection<? extends Occurrence> toAddOccurrences);

	@DSInternal
	public void setOccurrences(Collection<? extends Occurrence> toSetOccurrences);
	
}
