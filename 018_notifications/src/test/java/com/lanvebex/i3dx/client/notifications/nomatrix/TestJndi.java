/*
 * Supplies a JNDI initial context as a dynamic proxy over the static BOUND map. Tests bind an
 * object by putting it in the map under its full name before the code under test looks it up.
 */
package com.lanvebex.i3dx.client.notifications.nomatrix;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/** JNDI for the tests: the names a web container would bind (java:comp/env/...), held in a map. */
public class TestJndi implements InitialContextFactory {

	/**
	 * Static and concurrent: every context this factory creates reads the same map, and it can be
	 * filled from any thread.
	 */
	static final Map<String, Object> BOUND = new ConcurrentHashMap<>();

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class}, (p, m, a) -> {
			// Only lookup with a String name and close are answered; lookup with a Name and every
			// other Context method throw UnsupportedOperationException.
			if (m.getName().equals("lookup") && a[0] instanceof String name) {
				Object o = BOUND.get(name);
				// A name that is not in the map throws NameNotFoundException, the same exception a
				// real context raises.
				if (o == null) {
					throw new NameNotFoundException(name);
				}
				return o;
			}
			if (m.getName().equals("close")) {
				return null;
			}
			throw new UnsupportedOperationException(m.getName());
		});
	}
}
