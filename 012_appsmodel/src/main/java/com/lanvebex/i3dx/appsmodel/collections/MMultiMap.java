/*
 * Two-level map from an X key to a MultiMap of Y keys to sets of Z values, storing triples (x, y,
 * z) grouped first by x. add interns each Y and Z through the ys and zs tables, so equal values
 * stored under different x keys share the first instance seen, and it creates the inner map on
 * demand. Lookups never return null for a missing x, removal is refused, and clear resets both the
 * entries and the intern tables.
 */
package com.lanvebex.i3dx.appsmodel.collections;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MMultiMap<X, Y, Z> extends HashMap<X, MultiMap<Y, Z>>
{
    /**
     * These intern tables map each Y or Z value to the first equal instance added. Only add fills
     * them, and only clear empties them.
     */
    private final Map<Y, Y> ys = new HashMap<>();
    private final Map<Z, Z> zs = new HashMap<>();

    public MMultiMap(int initialCapacity, float loadFactor)
    {
        super(initialCapacity, loadFactor);
    }

    public MMultiMap(int initialCapacity)
    {
        super(initialCapacity);
    }

    public MMultiMap()
    {
        super();
    }

    public MMultiMap(Map<? extends X, ? extends MultiMap<Y, Z>> m)
    {
        super(m);
    }

    public void add(X x, Y y, Z z)
    {
        Y yp = ys.get(y);

        if (yp == null)
        {
            yp = y;
            ys.put(yp, yp);
        }

        Z zp = zs.get(z);

        if (zp == null)
        {
            zp = z;
            zs.put(zp, zp);
        }

        MultiMap<Y, Z> ym = super.get(x);

        if (ym == null)
        {
            ym = new MultiMap<>();
            super.put(x, ym);
        }
        ym.add(yp, zp);
    }

    /**
     * Unlike add, this path and put/putAll store the given Y and Z objects without interning them.
     */
    public void addAll(X x, Map<? extends Y, ? extends HashSet<Z>> m)
    {
        MultiMap<Y, Z> ym = super.get(x);

        if (ym == null)
        {
            ym = new MultiMap<>();
            super.put(x, ym);
        }
        ym.addAll(m);
    }

    public void addAll(Map<? extends X, ? extends MultiMap<Y, Z>> m)
    {
        for (Entry<? extends X, ? extends MultiMap<Y, Z>> xEntry : m.entrySet())
        {
            for (Entry<Y, HashSet<Z>> yEntry : xEntry.getValue().entrySet())
            {
                for (Z z : yEntry.getValue())
                {
                    add(xEntry.getKey(), yEntry.getKey(), z);
                }
            }
        }
    }

    // ---------- HashMap methods redefinition ---------- /

    @Override
    public MultiMap<Y, Z> get(Object x)
    {
        MultiMap<Y, Z> ym = super.get(x);

        // A missing x yields a fresh empty MultiMap that is not stored, so adding into it does not
        // change this map.
        if (ym == null)
        {
            return new MultiMap<Y, Z>();
        }
        else
        {
            return ym;
        }
    }

    @Override
    public MultiMap<Y, Z> put(X x, MultiMap<Y, Z> ym)
    {
        return super.put(x, ym);
    }

    @Override
    public void putAll(Map<? extends X, ? extends MultiMap<Y, Z>> map)
    {
        super.putAll(map);
    }

    @Override
    public MultiMap<Y, Z> remove(Object x)
    {
        // Both remove forms throw, so entries and intern tables can only be dropped all at once
        // through clear.
        throw new UnsupportedOperationException("Remove is not supported for MMultiMap");
    }

    @Override
    public boolean remove(Object x, Object z)
    {
        throw new UnsupportedOperationException("Remove is not supported for MMultiMap");
    }

    @Override
    public void clear()
    {
        super.clear();
        ys.clear();
        zs.clear();
    }

    // ---------- HashMap methods redefinition end ---------- /

    public Set<Z> getZ(X x, Y y)
    {
        MultiMap<Y, Z> ym = get(x);

        return ym.get(y);
    }

    public Set<Y> getY(X x)
    {
        MultiMap<Y, Z> ym = get(x);

        return ym.keySet();
    }

    /**
     * Flattens all inner maps into a new MultiMap and merges Z sets that share a Y key under
     * different x. The sets are copied through MultiMap.addAll, so changing the result does not
     * touch this map.
     */
    public MultiMap<Y, Z> getYZ()
    {
        MultiMap<Y, Z> xym = new MultiMap<>();

        for (MultiMap<Y, Z> ym : values())
        {
            xym.addAll(ym);
        }
        return xym;
    }

    @Override
    public String toString()
    {
        return this.toString(0);
    }

    public String toString(int tabCount)
    {
        String tabs = "";

        for (int tab = 0; tab < tabCount; tab++)
        {
            tabs += "\t";
        }
        StringBuilder sb = new StringBuilder();

        sb.append(tabs).append("MMultiMap {").append('\n');
        for (Entry<X, MultiMap<Y, Z>> entry : entrySet())
        {
            X x = entry.getKey();
            MultiMap<Y, Z> ym = entry.getValue();
            sb.append(tabs)
                    .append("[").append(x).append("] =").append('\n')
                    .append(ym.toString(tabCount + 1)).append('\n');
        }
        sb.append(tabs).append("}").append('\n');
        return sb.toString();
    }
}
