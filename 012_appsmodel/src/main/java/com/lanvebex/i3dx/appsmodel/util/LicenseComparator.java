/*
 * Orders licenses by product title using a collator for the locale, or English when it is null, at
 * primary strength. The ascending flag becomes a factor of 1 or -1 that reverses every result.
 */
package com.lanvebex.i3dx.appsmodel.util;

import com.lanvebex.i3dx.appsmodel.licenses.License;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class LicenseComparator implements Comparator<License> {

  private Collator col;
  private int ascending;
  
  public LicenseComparator(Locale locale, boolean ascending) {
    Locale loc = (locale != null)? locale : Locale.ENGLISH;
    col = Collator.getInstance(loc);
    col.setStrength(Collator.PRIMARY);
    this.ascending = ascending ? 1 : -1;
  }
  
  public LicenseComparator(Locale locale) {
    this(locale, true);
  }
  
  @Override
  public int compare(License license1, License license2) {
    // If either license has no product, the two are ordered by uid through the collator instead.
    if( license1.getProduct() == null || license2.getProduct() == null) {
      return this.ascending * col.compare(license1.getUid(), license2.getUid());
    }
    int compare = col.compare(license1.getProduct().getTitle(), license2.getProduct().getTitle());
    // Equal titles fall back to String.compareTo on the uids, which, unlike the collator, is
    // case-sensitive, e.g. "A1" sorts before "a1".
    if(compare == 0) {
      return this.ascending * license1.getUid().compareTo(license2.getUid());
    }
    return this.ascending * compare;

  }
}
