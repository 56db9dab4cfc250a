package com.lanvebex.i3dx.completion.api;

import com.lanvebex.i3dx.completion.internal.DSInternal;

import java.util.Collection;
import java.util.Set;

/**
 * A set of occurrences and serialized relations for a modeler.
 */
public interface NavigationSet {
	

	/**
	 * Create a NavigationSet object from this object
	 * @DSInternal
	 */
	@DSInternal
	public NavigationSet clone();

	/**
	 * Return occurrences
	 * @DSInternal
	 */
	@DSInternal
	public Set<Occurrence> getOccurrences();

	/**
	 * Return modeler name associated with this data
	 * @DSInternal
	 */
	@DSInternal
	public String getModelerName();

	/**
	 * Return all physical ids corresponding to roots
	 * @DSInternal
	 */
	@DSInternal
	public Set<String> getRootPhysicalIds();

	/**
	 * Merge functions, merging one NavigationSet into another one.
	 * @param in
	 */
	public NavigationSet merge(NavigationSet in);
	
	
	
	/**
	 * Get Serialized relations of this object
	 * @DSInternal
	 */
	@DSInternal
	public Collection<SRData> getSRData();

	/**
	 * Set SerializedRelation data
	 * @DSInternal
	 * @param srData
	 */
	@DSInternal
	public void setSRData(Collection<? extends SRData> srData);
	
	/**
	 * Add SerializedRelations to the current data
	 * @DSInternal
	 * @param srData
	 */
	@DSInternal
	public void addSRs(Collection<? extends SRData> srData);  
	
	/**
	 * Add Occurrences to the occurrence Set
	 * @DSInternal
	 * @param occurrences
	 */
	@DSInternal
	public void addOccurrences(Collection<? extends Occurrence> occurrences);

	/**
	 * Set occurrences to the occurrence Set
	 * @DSInternal
	 * @param occurrences
	 */
	@DSInternal
	public void setOccurrences(Collection<? extends Occurrence> occurrences);

}
