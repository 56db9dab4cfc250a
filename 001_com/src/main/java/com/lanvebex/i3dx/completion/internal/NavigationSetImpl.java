/*
 * Holds a deduplicated set of occurrences tagged with a modeler name and exposes it to Nashorn
 * scripts as a JavaScript object whose merge and isEmpty members are built in getMember. keySet
 * and hasMember advertise those two names on top of the parent's members so scripts can find them.
 * Java callers change the set through addOccurrences and setOccurrences, while merge returns a
 * fresh instance.
 */
package com.lanvebex.i3dx.completion.internal;

import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.Occurrence;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import matrix.util.MatrixException;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Implementation of the interface {@link NavigationSet}
 */
public class NavigationSetImpl extends AbstractJSObject implements NavigationSet {

	static private final XLogger LOGGER = XLoggerFactory.getXLogger(NavigationSetImpl.class);

	/*
	 * The occurrences of this set
	 */

	private Set<Occurrence> _occs;

	/**
	 * The modeler name. This allows distinguishing PLM edges according to their
	 * node
	 */
	private String _modelerName;

	public NavigationSetImpl(String modelerName) {
		_modelerName = modelerName;
		_occs = new HashSet<>();
	}

	public NavigationSetImpl(String modelerName, Collection<Occurrence> occurrences) {
		// Copying into a HashSet drops duplicate occurrences and keeps the set independent of the
		// caller's collection.
		_occs = new HashSet<>(occurrences);
		_modelerName = modelerName;
	}

	public NavigationSetImpl(NavigationSet navigationSet) {
		this(navigationSet.getModelerName(), navigationSet.getOccurrences());
	}

	@Override
	public NavigationSetImpl clone() {
		return new NavigationSetImpl(this);
	}

	@Override
	public Set<Occurrence> getOccurrences() {
		// Callers get a read-only view; changes go through addOccurrences or setOccurrences.
		return Collections.unmodifiableSet(_occs);
	}

	@Override
	public String getModelerName() {
		return this._modelerName;
	}

	public Set<String> getRootPhysicalIds() {
		
		Set<String> roots = new HashSet<>();
		// Occurrences sharing a root add one entry, so three paths under two roots give a set of
		// two ids.
		for(Occurrence occ: _occs) {
			roots.add(occ.getRoot());
		}

		return roots;
	}
	
	
	@Override
	public NavigationSetImpl merge(NavigationSet other) {
		// Sets from different modelers are refused with IllegalArgumentException; on a match the
		// result is a copy of this set unioned with other, and neither input is changed.
		if (!getModelerName().equals(other.getModelerName())) {
			throw new IllegalArgumentException("Input set (modeler=" + other.getModelerName()
					+ ") cannot be merged with this set (modeler=" + getModelerName() + ")");
		}

		NavigationSetImpl merge = this.clone();
		merge._occs.addAll(other.getOccurrences());

		return merge;
	}

	/**
	 * Add new occurrence to this instance.
	 *
	 * @param newCompactPaths a collection which can contain paths duplicates
	 */
	public void addOccurrences(Collection<? extends Occurrence> newCompactPaths) {
		_occs.addAll(newCompactPaths);
	}

	/**
	 * Replace occurrences of THIS instance by the the input collection.
	 *
	 * @param occurrences a collection which can contain paths duplicates
	 */
	public void setOccurrences(Collection<? extends Occurrence> occurrences) {

		// A Set is used as given since it already holds no duplicates; other collections go
		// through a HashSet first.
		if (occurrences instanceof Set<?>) {
			setOccurrencesFromSet((Set<? extends Occurrence>) occurrences);
		} else {
			// Convert to a set because it automatically removes the duplicates
			setOccurrencesFromSet(new HashSet<>(occurrences));
		}
	}

	private void setOccurrencesFromSet(Set<? extends Occurrence> occurrences) {

		Set<String> pids = new HashSet<>();
		for (Occurrence occurrence : occurrences) {
			pids.addAll(occurrence.getElementPids());
		}

		// Clearing before adding makes this a replacement, not a union as in addOccurrences.
		_occs.clear();
		_occs.addAll(occurrences);
	}

	@Override
	public Set<String> keySet() {
		Set<String> superMembers = super.keySet();
		Set<String> myMembers = new HashSet<>(superMembers.size() + 10);
		// Add properties declared in parent JSObject
		myMembers.addAll(superMembers);
		myMembers.add("merge");
		myMembers.add("isEmpty");
		return myMembers;
	}

	@Override
	public boolean hasMember(String name) {
		return keySet().contains(name);
	}

	@Override
	public Object getMember(String name) {

		try {
			switch (name) {
			default:
				// Any name other than the two script methods falls back to the parent's handling.
				return super.getMember(name);
			case "merge":
				return new AbstractJSObject() {
					@Override
					public Object call(Object thiz, Object... args) {
						try {
							// Verify contract
							if (thiz == null || null == args || args.length <= 0) {
								// Should be impossible
								throw new MatrixException("Input object, query or context object is null");
							}

							// With no argument the MatrixException above is logged and the script
							// gets null; a wrong argument type or a modeler mismatch in merge is
							// not caught here and reaches the script caller.
							NavigationSet other = (NavigationSet) args[0];
							return ((NavigationSetImpl) thiz).merge(other);
						} catch (MatrixException e) {
							LOGGER.catching(e);
						}
						return null;
					}
				};

			case "isEmpty":
				return new AbstractJSObject() {
					@Override
					public Object call(Object thiz, Object... args) {
						return NavigationSetImpl.this.isEmpty();
					}
				};

			} // switch
		} catch (Exception e) {
			LOGGER.catching(e);
		}
		return null;
	}
}
