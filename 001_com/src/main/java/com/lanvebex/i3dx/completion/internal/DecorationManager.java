/*
 * Keeps one process-wide registry of Decorator lists per modeler name and applies them to a
 * NavigationSet, gathering the connection ids each returns. A decorator takes part in invoke only
 * after declare has registered it.
 */
package com.lanvebex.i3dx.completion.internal;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton of {@link DecorationManagerItf}
 *
 */
public final class DecorationManager implements DecorationManagerItf {

	private static final DecorationManager INSTANCE = new DecorationManager();

	// modeler name / decorators
	private Map<String, List<Decorator>> _decoratorMap = new HashMap<>();

	private DecorationManager() {
	}

	/**
	 * @return this singleton instance
	 */
	public static DecorationManager getInstance() {
		return INSTANCE;
	}

	public void declare(String modeler, Decorator decorator) {
		List<Decorator> list;
		// The map lock only guards get-or-create of the list; adding then locks the list alone, so
		// declarations for different modelers don't wait on each other.
		synchronized (_decoratorMap) {
			list = _decoratorMap.get(modeler);
			if (list == null) {
				list = new ArrayList<>();
				_decoratorMap.put(modeler, list);
			}
		}
		synchronized (list) {
			list.add(decorator);
		}
	}

	public NavigationSetWithConnections invoke(CompletionContext context, NavigationSet set) throws Exception {
		Set<String> connections = new HashSet<>();

		List<Decorator> list = _decoratorMap.get(set.getModelerName());
		if (list != null) {
			// Decorators run in declaration order and the HashSet drops ids returned more than
			// once; an exception from one stops the loop and propagates.
			for (Decorator decorator : list) {
				connections.addAll(decorator.decorate(context, set));
			}
		}
		return new NavigationSetWithConnections(set, connections);
	}

}
