/*
 * Map from a key to a set of values, created on demand, used as the inner level of MMultiMap and
 * as the result type of TriMap queries. add and addAll create the key's HashSet on first use and
 * return that live set. get answers a fresh empty set for unknown keys, and the two-argument
 * remove takes one value out of a key's set instead of removing the entry.
 */
package com.lanvebex.i3dx.appsmodel.collections;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MultiMap<X, Y> extends HashMap<X, HashSet<Y>>
{
    public MultiMap(int initialCapacity, float loadFactor)
    {
        super(initialCapacity, loadFactor);
    }

    public MultiMap(int initialCapacity)
    {
        super(initialCapacity);
    }

    public MultiMap()
    {
        super();
    }

    public MultiMap(Map<? extends X, ? extends HashSet<Y>> m)
    {
        super(m);
    }

    public HashSet<Y> add(X x, Y y)
    {
        HashSet<Y> ys = super.get(x);

        if (ys == null)
        {
            ys = new HashSet<>();
            super.put(x, ys);
        }
        ys.add(y);
        return ys;
    }

    public HashSet<Y> addAll(X x, Collection<? extends Y> yc)
    {
        HashSet<Y> ys = super.get(x);

        if (ys == null)
        {
            ys = new HashSet<>();
            super.put(x, ys);
        }
        ys.addAll(yc);
        return ys;
    }

    public void addAll(Map<? extends X, ? extends HashSet<Y>> m)
    {
        for (Entry<? extends X, ? extends HashSet<Y>> entry : m.entrySet())
        {
            addAll(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public HashSet<Y> get(Object x)
    {
        HashSet<Y> ys = super.get(x);

        // The empty set is not stored, so adding to it has no effect on this map.
        if (ys == null)
        {
            return new HashSet<>();
        }
        else
        {
            return ys;
        }
    }

    @Override
    public HashSet<Y> put(X x, HashSet<Y> ys)
    {
        return super.put(x, ys);
    }

    @Override
    public void putAll(Map<? extends X, ? extends HashSet<Y>> m)
    {
        super.putAll(m);
    }

    /**
     * Overrides HashMap's key-and-value remove: it removes y from x's set and returns whether it
     * was present. The key stays mapped even when its set becomes empty.
     */
    @Override
    public boolean remove(Object x, Object y)
    {
        HashSet<Y> ys = super.get(x);

        if (ys == null)
        {
            return false;
        }
        else
        {
            return ys.remove(y);
        }
    }

    public Set<Y> removeAll(X x, Set<? extends Y> collection)
    {
        // Uses the raw lookup, so an unknown x returns null rather than an empty set.
        Set<Y> ys = (Set<Y>) super.get(x);

        if (ys != null)
        {
            ys.removeAll(collection);
        }
        return ys;
    }

    /*
     *    Display methods
     */

    @Override
    public String toString()
    {
        return this.toString(0);
    }

    /**
     * Each line gets tab tab characters as a prefix, so MMultiMap can nest this output one level
     * deeper.
     */
    public String toString(int tab)
    {
        String tabs = "";

        for (int i = 0; i < tab; i++)
        {
            tabs += "\t";
        }
        StringBuilder sb = new StringBuilder();

        sb.append(tabs).append("MultiMap{").append('\n');
        for (Entry<X, HashSet<Y>> entry : entrySet())
        {
            X x = entry.getKey();
            HashSet<Y> ys = entry.getValue();
            sb.append(tabs).append("[").append(x).append("] = ").append(ys).append('\n');
        }
        sb.append(tabs).append("}").append('\n');
        return sb.toString();
    }
}
