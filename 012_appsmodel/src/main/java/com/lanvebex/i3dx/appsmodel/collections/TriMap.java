/*
 * Stores triples (x, y, z) and answers queries from any of the three sides by keeping six
 * two-level indexes, one per ordering of X, Y and Z. Only xyz is written by add. The other five
 * are rebuilt from xyz lazily, each on the first query that needs it after a change, with one
 * dirty bit per view tracked in changed. Because of this, query methods and toString can clear and
 * refill internal maps, and there is no way to remove a triple.
 */
package com.lanvebex.i3dx.appsmodel.collections;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.Set;

public class TriMap<X, Y, Z>
{
    /**
     * xyz is the primary index. Each other field is a derived view named by the order of its
     * levels; for example, zxy maps z to x to the set of y.
     */
    private final MMultiMap<X, Y, Z> xyz = new MMultiMap<>();
    private final MMultiMap<X, Z, Y> xzy = new MMultiMap<>();
    private final MMultiMap<Y, X, Z> yxz = new MMultiMap<>();
    private final MMultiMap<Y, Z, X> yzx = new MMultiMap<>();
    private final MMultiMap<Z, X, Y> zxy = new MMultiMap<>();
    private final MMultiMap<Z, Y, X> zyx = new MMultiMap<>();
    /**
     * Becomes false on the first add and never returns to true.
     */
    private boolean empty = true;
    /**
     * Dirty bits are 1 for xzy, 2 for yxz, 4 for yzx, 8 for zxy and 16 for zyx; a set bit means
     * that view is stale.
     */
    private int changed = 0;

    public void add(X x, Y y, Z z)
    {
        xyz.add(x, y, z);
        empty = false;
        // Marks all five derived views stale. For example, after getY clears bit 2, changed is
        // 0b11101 (29) until the next add sets it back to 31.
        changed = 0b11111;
    }

    /**
     * Copies every triple of term into this map through add, so term is unchanged and duplicate
     * triples collapse in the sets.
     */
    public void merge(TriMap<X, Y, Z> term)
    {
        for (Entry<X, MultiMap<Y, Z>> xEntry : term.xyz.entrySet())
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

    private MMultiMap<X, Z, Y> xzy()
    {
        // The view is rebuilt only when its bit is set: clear it, reinsert every xyz triple in x,
        // z, y order, then clear the bit. The other four rebuilders follow the same pattern with
        // their own bit and order.
        if ((changed & 0b00001) == 0b00001)
        {
            xzy.clear();
            for (Entry<X, MultiMap<Y, Z>> xEntry : xyz.entrySet())
            {
                for (Entry<Y, HashSet<Z>> yEntry : xEntry.getValue().entrySet())
                {
                    for (Z z : yEntry.getValue())
                    {
                        xzy.add(xEntry.getKey(), z, yEntry.getKey());
                    }
                }
            }
            changed = changed & 0b11110;
        }
        return xzy;
    }

    private MMultiMap<Y, X, Z> yxz()
    {
        if ((changed & 0b00010) == 0b00010)
        {
            yxz.clear();
            for (Entry<X, MultiMap<Y, Z>> xEntry : xyz.entrySet())
            {
                for (Entry<Y, HashSet<Z>> yEntry : xEntry.getValue().entrySet())
                {
                    for (Z z : yEntry.getValue())
                    {
                        yxz.add(yEntry.getKey(), xEntry.getKey(), z);
                    }
                }
            }
            changed = changed & 0b11101;
        }
        return yxz;
    }

    private MMultiMap<Y, Z, X> yzx()
    {
        if ((changed & 0b00100) == 0b00100)
        {
            yzx.clear();
            for (Entry<X, MultiMap<Y, Z>> xEntry : xyz.entrySet())
            {
                for (Entry<Y, HashSet<Z>> yEntry : xEntry.getValue().entrySet())
                {
                    for (Z z : yEntry.getValue())
                    {
                        yzx.add(yEntry.getKey(), z, xEntry.getKey());
                    }
                }
            }
            changed = changed & 0b11011;
        }
        return yzx;
    }

    private MMultiMap<Z, X, Y> zxy()
    {
        if ((changed & 0b01000) == 0b01000)
        {
            zxy.clear();
            for (Entry<X, MultiMap<Y, Z>> xEntry : xyz.entrySet())
            {
                for (Entry<Y, HashSet<Z>> yEntry : xEntry.getValue().entrySet())
                {
                    for (Z z : yEntry.getValue())
                    {
                        zxy.add(z, xEntry.getKey(), yEntry.getKey());
                    }
                }
            }
            changed = changed & 0b10111;
        }
        return zxy;
    }

    private MMultiMap<Z, Y, X> zyx()
    {
        if ((changed & 0b10000) == 0b10000)
        {
            zyx.clear();
            for (Entry<X, MultiMap<Y, Z>> xEntry : xyz.entrySet())
            {
                for (Entry<Y, HashSet<Z>> yEntry : xEntry.getValue().entrySet())
                {
                    for (Z z : yEntry.getValue())
                    {
                        zyx.add(z, yEntry.getKey(), xEntry.getKey());
                    }
                }
            }
            changed = changed & 0b01111;
        }
        return zyx;
    }

    // =====================================================================
    //                        Basic "X, Y and Z set" getters
    // =====================================================================

    public Set<X> getX()
    {
        // X keys come straight from xyz, so this getter never triggers a rebuild.
        return Collections.unmodifiableSet(xyz.keySet());
    }

    public Set<Y> getY()
    {
        return Collections.unmodifiableSet(yxz().keySet());
    }

    public Set<Z> getZ()
    {
        return Collections.unmodifiableSet(zxy().keySet());
    }

    // =====================================================================
    //                        Basic "X, Y and Z single" getters
    // =====================================================================

    public Set<X> getX(Y y, Z z)
    {
        // Missing keys give empty sets at both levels through the get overrides, so these lookups
        // return an empty set, never null.
        return Collections.unmodifiableSet(yzx().get(y).get(z));
    }

    public Set<Y> getY(X x, Z z)
    {
        return Collections.unmodifiableSet(xzy().get(x).get(z));
    }

    public Set<Z> getZ(X x, Y y)
    {
        return Collections.unmodifiableSet(xyz.get(x).get(y));
    }

    public Set<X> getXbyY(Y y)
    {
        return Collections.unmodifiableSet(yxz().getY(y));
    }

    public Set<X> getXbyZ(Z z)
    {
        return Collections.unmodifiableSet(zxy().getY(z));
    }

    public Set<Y> getYbyX(X x)
    {
        return Collections.unmodifiableSet(xyz.getY(x));
    }

    public Set<Y> getYbyZ(Z z)
    {
        return Collections.unmodifiableSet(zyx().getY(z));
    }

    public Set<Z> getZbyX(X x)
    {
        // Example: after add(u, e, L), this call rebuilds xzy to u → {L → {e}} and returns the key
        // set {L}.
        return Collections.unmodifiableSet(xzy().getY(x));
    }

    public Set<Z> getZbyY(Y y)
    {
        return Collections.unmodifiableSet(yzx().getY(y));
    }

    // =====================================================================
    //                        Basic "X, Y and Z map" getters
    // =====================================================================

    public MultiMap<X, Y> getXY()
    {
        // Whole-map getters merge a view's inner maps into a new MultiMap with copied sets,
        // grouping over the dropped first level.
        return zxy().getYZ();
    }

    public MultiMap<X, Y> getXY(Z z)
    {
        // Single-key map getters return the view's stored inner map, or a new empty one, without
        // copying. For derived views, a later rebuild replaces that map, so a held result does not
        // follow later adds.
        return zxy().get(z);
    }

    public MultiMap<X, Z> getXZ()
    {
        return yxz().getYZ();
    }

    public MultiMap<X, Z> getXZ(Y y)
    {
        return yxz().get(y);
    }

    public MultiMap<Y, X> getYX()
    {
        return zyx().getYZ();
    }

    public MultiMap<Y, X> getYX(Z z)
    {
        return zyx().get(z);
    }

    public MultiMap<Y, Z> getYZ()
    {
        return xyz.getYZ();
    }

    public MultiMap<Y, Z> getYZ(X x)
    {
        return xyz.get(x);
    }

    public MultiMap<Z, X> getZX()
    {
        return yzx().getYZ();
    }

    public MultiMap<Z, X> getZX(Y y)
    {
        return yzx().get(y);
    }

    public MultiMap<Z, Y> getZY()
    {
        return xzy().getYZ();
    }

    public MultiMap<Z, Y> getZY(X x)
    {
        return xzy().get(x);
    }

    public boolean isEmpty()
    {
        return empty;
    }

    /*
     *     Display methods
     */

    @Override
    public String toString()
    {
        // Calls each view accessor, so printing also rebuilds any stale views.
        StringBuilder sb = new StringBuilder();

        sb.append("TriMap {").append('\n');
        sb.append("xyz =").append('\n').append(xyz.toString(1)).append('\n');
        sb.append("xzy =").append('\n').append(xzy().toString(1)).append('\n');
        sb.append("yxz =").append('\n').append(yxz().toString(1)).append('\n');
        sb.append("yzx =").append('\n').append(yzx().toString(1)).append('\n');
        sb.append("zxy =").append('\n').append(zxy().toString(1)).append('\n');
        sb.append("zyx =").append('\n').append(zyx().toString(1)).append('\n');
        sb.append("}").append('\n');
        return sb.toString();
    }
}
