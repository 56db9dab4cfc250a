/*
 * Orders products by title with a locale-aware collator, using English when the locale is null.
 */
package com.lanvebex.i3dx.appsmodel.util;

import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Product comparator, containing a Collator to manage locale.
 */
public class ProductComparator implements Comparator<Product> {

	private Collator col;
	private int ascending;

	public ProductComparator(Locale locale, boolean asc) {
		col = Collator.getInstance(locale != null ? locale : Locale.ENGLISH);
		// Primary strength compares base letters only, so titles that differ only in case or
		// accents compare equal; an ascending value of -1 reverses the order.
		col.setStrength(Collator.PRIMARY);
		ascending = asc ? 1 : -1;
	}

	public ProductComparator(Locale locale) {
		this(locale, true);
	}

	@Override
	public int compare(Product p1, Product p2) {
		return ascending
				* (col.compare(p1.getTitle(), p2.getTitle()));
	}

}
