package com.lanvebex.i3dx.completion.api;

import com.lanvebex.i3dx.completion.internal.DSInternal;

import java.util.List;

/**
 * An occurrence describe an physicalId path to match a match from a root to a particular Object.
 */
@DSInternal
public interface Occurrence { 
	public String getRoot();
	public List<String> getElementPids();
	public String getLeaf();
	/**
	 * Tests whether this occurrence's path begins with the given one's path.
	 */
	public boolean startWith(Occurrence occ);
}
