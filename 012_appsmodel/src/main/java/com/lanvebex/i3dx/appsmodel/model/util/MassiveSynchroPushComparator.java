/*
 * Sorts MassiveSynchroPush entries by the user name of their push with a locale collator; primary
 * strength ignores case and accent differences, so "émile" and "Emile" compare equal.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsmodel.model.MassiveSynchroPush;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Enable ordering the list of {@link MassiveSynchroPush} by push user in the UI.
 */
public class MassiveSynchroPushComparator implements Comparator<MassiveSynchroPush> {

    private Collator col;
    private int ascending;

    public MassiveSynchroPushComparator(Locale locale, boolean ascending) {
        col = Collator.getInstance(locale);
        col.setStrength(Collator.PRIMARY);
        // Stored as a sign multiplier: -1 negates every collator result, which gives descending
        // order without a second comparison path.
        this.ascending = ascending ? 1 : -1;
    }

    public MassiveSynchroPushComparator(Locale locale) {
        this(locale, true);
    }

    @Override
    public int compare(MassiveSynchroPush o1, MassiveSynchroPush o2) {
        return ascending * col.compare(o1.getPush().getUser(), o2.getPush().getUser());
    }

}
