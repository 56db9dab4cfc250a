package com.lanvebex.i3dx.completion.internal;

import com.lanvebex.i3dx.completion.api.NavigationSet;
import com.lanvebex.i3dx.completion.api.OutputData;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Collects navigation sets under result names, filled from Java via add or from Nashorn scripts
 * through the add member that getMember builds; getNames and getNavigationSets return live views
 * of the same map.
 */
public class OutputDataImpl extends AbstractJSObject implements OutputData {

	private Map<String, NavigationSet> _map;

	static private final XLogger LOGGER = XLoggerFactory.getXLogger(OutputDataImpl.class);

	public OutputDataImpl() {
		_map = new HashMap<>();
	}

	public void add(String name, NavigationSet navigationSet) {
		// Adding a name already present replaces its earlier set.
		_map.put(name, navigationSet);
	}

	public NavigationSet get(String name) {
		return _map.get(name);
	}

	public Set<String> getNames() {
		return _map.keySet();
	}

	public Collection<NavigationSet> getNavigationSets() {
		return _map.values();
	}

	@Override
	public Set<String> keySet() {
		Set<String> superMembers = super.keySet();
		Set<String> myMembers = new HashSet<>(superMembers.size() + 10);
		// Add properties declared in parent JSObject
		myMembers.addAll(superMembers);
		// Listing add here is what makes hasMember report it to scripts.
		myMembers.add("add");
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
				// Names other than add go to the parent's handling.
				return super.getMember(name);
			case "add":
				return new AbstractJSObject() {
					@Override
					public Object call(Object thiz, Object... args) {
						try {
							// Verify contract
							if (thiz == null || null == args || args.length <= 1) {
								// Should be impossible
								throw new MatrixException("Input object or context object is null");
							}

							// Scripts call add(name, set); with fewer than two arguments the
							// MatrixException above is logged and nothing is stored, while
							// arguments of the wrong type raise ClassCastException, which this
							// call does not catch.
							String key = (String) args[0];
							NavigationSet set = (NavigationSet) args[1];

							((OutputDataImpl) thiz).add(key, set);

							return null;
						} catch (MatrixException e) {
							LOGGER.catching(e);
						}
						return null;
					}
				};
			} // switch
		} catch (Exception e) {
			LOGGER.catching(e);
		}
		return null;

	}

}
