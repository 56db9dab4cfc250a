/*
 * Orders applications by display name using a collator for the given locale, or English when it is
 * null. Primary strength makes case and accent differences alone compare equal. The ascending flag
 * becomes a factor of 1 or -1 that reverses the order.
 */
package com.lanvebex.i3dx.appsmodel.util;

import com.lanvebex.i3dx.appsmodel.model.Application;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class ApplicationComparator implements Comparator<Application> {

  private Collator col;
  private int ascending;

  public ApplicationComparator(Locale locale, boolean ascending) {
    Locale loc = (locale != null) ? locale : Locale.ENGLISH;
    col = Collator.getInstance(loc);
    col.setStrength(Collator.PRIMARY);
    this.ascending = ascending ? 1 : -1;
  }

  public ApplicationComparator(Locale locale) {
    this(locale, true);
  }

  @Override
  public int compare(Application app1, Application app2) {
    return this.ascending * col.compare(app1.getDisplayName(), app2.getDisplayName());
  }
}
