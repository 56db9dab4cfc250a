/*
 * Collects one Product per MQLEntryProduct entry into a list in entry order.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.parsers;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;

import java.util.ArrayList;
import java.util.List;

public class MQLParserProduct extends MQLParser {
	
	/**
	 * Never cleared, so repeated parse calls accumulate.
	 */
	List<Product> products;
	
	public MQLParserProduct() {
		products = new ArrayList<>();
	}
	
	public List<Product> getResult(){
		return this.products;
	}

	@Override
	protected MQLEntry readEntry(String s) {
		return new MQLEntryProduct(s);
	}

	@Override
	protected void handleEntry(Object obj) throws MQLException {
		// Null or a non-Product throws MQLException and ends the parse; products added before it
		// stay in the list.
		if(obj!= null) {
			if(!(obj instanceof Product)) {
				throw new MQLException("Required object of type "+ Product.class + " found "+obj.getClass());
			}
			this.products.add((Product) obj);
		}else {
			throw new MQLException("handleEntry called with null object");
		}
	}


}
