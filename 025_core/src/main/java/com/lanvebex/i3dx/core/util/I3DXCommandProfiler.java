/*
 * Records how long each named step of one command takes. start closes any open step before opening
 * the next, and stop closes the last one. toString reports the total time since construction
 * followed by the step map.
 */
package com.lanvebex.i3dx.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Times the named steps of a command: each start closes the step before it.
 */
public class I3DXCommandProfiler {

    private final String name;
    /**
     * Total time counts from construction, not from the first start.
     */
    private final long begin = System.currentTimeMillis();
    private final Map<String, Long> steps = new LinkedHashMap<>();
    private String current;
    private long currentStart;

    public I3DXCommandProfiler(String name) {
        this.name = name;
    }

    public void start(String step) {
        closeStep();
        current = step;
        currentStart = System.currentTimeMillis();
    }

    public long elapsedTime() {
        return System.currentTimeMillis() - begin;
    }

    public I3DXCommandProfiler stop() {
        closeStep();
        return this;
    }

    private void closeStep() {
        if (current != null) {
            // A repeated step name adds to its earlier time: 5 ms then 3 ms gives 8.
            steps.merge(current, System.currentTimeMillis() - currentStart, Long::sum);
            current = null;
        }
    }

    @Override
    public String toString() {
        return name + " " + elapsedTime() + "ms " + steps;
    }
}
