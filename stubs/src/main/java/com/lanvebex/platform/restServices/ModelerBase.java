/*
 * Stand-in for the platform's REST base: a Modeler is a JAX-RS Application whose classes are its
 * services (see README: stubs/).
 */
package com.lanvebex.platform.restServices;

import java.util.LinkedHashSet;
import java.util.Set;

import jakarta.ws.rs.core.Application;

public abstract class ModelerBase extends Application {

    public abstract Class<?>[] getServices();

    @Override
    public Set<Class<?>> getClasses() {
        return new LinkedHashSet<>(java.util.Arrays.asList(getServices()));
    }
}
