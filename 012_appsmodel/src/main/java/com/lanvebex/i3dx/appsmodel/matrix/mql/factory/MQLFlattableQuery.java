/*
 * Builds flat-table row statements by chaining words and field slots onto one statement, every
 * method returning this so calls read in command order. The row kind comes either from a fixed
 * UserRole value or from a business object's type, and row identity from a given id or the
 * object's id. The attribute methods turn name/value pairs into two fields each, or a key field
 * followed by a CSV run sized to the values for multi-valued attributes, skipping null values.
 * where and select add nothing when null or empty.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

import com.lanvebex.i3dx.appsmodel.matrix.Attribute;
import com.lanvebex.i3dx.appsmodel.matrix.Attributes;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;

import java.util.List;
import java.util.Map;

public class MQLFlattableQuery extends MQLStatementBuilder {

	
//	query flattablerow UserRole
	public MQLFlattableQuery query() {
		// fields(1) pairs with the single fixed argument, so the row kind is always UserRole here.
		pattern().word("query").word("flattablerow").fields(1);
		arguments().add("UserRole");
		return this;
	}
	
	public MQLFlattableQuery query(final IBusinessObject bus) {
		pattern().word("query").word("flattablerow").fields(1);
		// Same shape as query(), but the row kind is the object's type.
		arguments().add(bus.getType());
		return this;
	}

//	mod
	public MQLFlattableQuery modify() {
		pattern().word("mod");
		return this;
	}
	

//	delete
	public MQLFlattableQuery delete() {
		pattern().word("delete");
		return this;
	}


//	flattablerow UserRole UserId 
	public MQLFlattableQuery flattablerow(final String id) {
		// Two slots: the fixed UserRole kind, then the caller's id.
		pattern().word("flattablerow").fields(2);
		arguments().add("UserRole");
		arguments().add(id);
		return this;
	}

	public MQLFlattableQuery flattablerow(final IBusinessObject nameObj) {
		// Same two slots as the id overload, filled from the object's type and id.
		pattern().word("flattablerow").fields(2);
		arguments().add(nameObj.getType());
		arguments().add(nameObj.getId());
		return this;
	}
	
//	count
	public MQLFlattableQuery count() {
		pattern().word("count");
		return this;
	}
	
	
//	master/detail
	public MQLFlattableQuery master() {
		pattern().word("master");
		return this;
	}

	public MQLFlattableQuery detail() {
		pattern().word("detail");
		return this;
	}
	
//	view 
	public MQLFlattableQuery view() {
		pattern().word("view");
		return this;
	}

	public MQLFlattableQuery rowuuid(final String rowid) {
		pattern().word(rowid);
		return this;
	}

//	where role...
	public MQLFlattableQuery where(final MQLWhere where) {
		// A null or empty where adds nothing, so no bare where word is written.
		if (where != null && !where.isEmpty()) {
			pattern()
			.word("where").field();
			arguments().add(where.clause());
		}
		
		return this;
	}
	
	public MQLFlattableQuery limit(final int limit) {
		pattern()
		.word("limit").field();
		// The int is turned into a string as is, so limit(0) or a negative value is written
		// unchanged.
		arguments().add(Integer.toString(limit));
		return this;
	}
	
	public MQLFlattableQuery select(final MQLSelect select) {
		// One slot per entry reported by size(), filled from clause(); a null or empty select is
		// skipped.
		if (select != null && !select.isEmpty()) {
			pattern().word("select").fields(select.size());
			arguments().addAll(select.clause());
		}
		
		return this;
	}
	

	public MQLFlattableQuery attribute(final String key, final String value) {
		// No keyword is written; the pair goes in as two bare fields, key then value, and null
		// values are not filtered here.
		pattern().fields(2);
		arguments().add(key);
		arguments().add(value);
		return this;
	}

	public MQLFlattableQuery attributes(final Map<String, String> attrs) {
		for (Map.Entry<String, String>  e : attrs.entrySet()) {
			final String key = e.getKey();
			final String value = e.getValue();
			// Entries with a null value are skipped entirely, key included.
			if (value != null) {
				pattern().fields(2);
				arguments().add(key);
				arguments().add(value);
			}
		}
		return this;
	}
	
	public MQLFlattableQuery attributes(final IBusinessObject bus) {
		for (Map.Entry<String, Attribute>  e : bus.getAttributes().getAttributes().entrySet()) {
			final String key = e.getKey();
			final Attribute value = e.getValue();
			// Only attributes marked updated are written; unchanged ones contribute nothing.
			if (value.isUpdated()) {
				if (value.isMultivalue()) {
					final List<String> values = value.getValues();
					if (values != null) {
						if (!values.isEmpty()) {
							// Example: a multi-valued key K with values [a, b] gives one field
							// plus a CSV run of 2, with arguments K, a, b.
							pattern().field();
							pattern().addCSV(values.size());
							arguments().add(key);
							arguments().addAll(values);
						}
						else {
							// An empty list is written as the key with an empty string value,
							// while a null list writes nothing.
							pattern().fields(2);
							arguments().add(key);
							arguments().add("");
						}
					}
				}
				else {
					final String singlevalue = value.getValue();
					if (singlevalue != null) {
						pattern().fields(2);
						arguments().add(key);
						arguments().add(singlevalue);
					}
				}
			}
		}
		return this;
	}
	
	public MQLFlattableQuery attributes(final Attributes attributes) {
		// Unlike the IBusinessObject overload, every attribute is written whatever its updated
		// flag; the per-value rules are the same.
		for (Map.Entry<String, Attribute>  e : attributes.getAttributes().entrySet()) {
			final String key = e.getKey();
			final Attribute value = e.getValue();
			if (value.isMultivalue()) {
				final List<String> values = value.getValues();
				if (values != null) {
					if (!values.isEmpty()) {
						pattern().field();
						pattern().addCSV(values.size());
						arguments().add(key);
						arguments().addAll(values);
					}
					else {
						pattern().fields(2);
						arguments().add(key);
						arguments().add("");
					}
				}
			}
			else {
				final String singlevalue = value.getValue();
				if (singlevalue != null) {
					pattern().fields(2);
					arguments().add(key);
					arguments().add(singlevalue);
				}
			}
		}
		return this;
	}
	
	public MQLFlattableQuery attributesForModify(final Attributes attributes) {
		for (Map.Entry<String, Attribute>  e : attributes.getAttributes().entrySet()) {
			final String key = e.getKey();
			final Attribute value = e.getValue();
			if (value.isMultivalue()) {
				final List<String> values = value.getValues();
				if (values != null) {
					if (!values.isEmpty()) {
						pattern().field();
						pattern().addCSV(values.size());
						arguments().add(key);
						arguments().addAll(values);
					}
					else {
						pattern().fields(2);
						arguments().add(key);
						arguments().add("");
					}
				}
			}
			else {
				final String singlevalue = value.getValue();
				if (singlevalue != null) {
					// These five keys are left out for single values only; a multi-valued
					// attribute under one of them would still be written.
					if (!(
							key.equals("rowuuid") || 
							key.equals("mrowuuid") || 
							key.equals("originated") || 
							key.equals("modified") || 
							key.equals("tenant")
							)) {
						pattern().fields(2);
						arguments().add(key);
						arguments().add(singlevalue);
					}
				}
			}
		}
		return this;
	}
	
	
}
