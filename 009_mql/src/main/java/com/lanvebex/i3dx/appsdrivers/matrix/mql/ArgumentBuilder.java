package com.lanvebex.i3dx.appsdrivers.matrix.mql;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/*
 * 
 * Follows the Matrix grammar for an optimum match of mql arguments 
 * 
 * argument:   { relationship | generic | value | businessobject | to | from | connect | history }
 *             { name | id | attribute | modifyattribute | changename | originated | modified }
 * value:      column [ attribute | to | from | id | history ]
 * to:         to [relationship | businessobject]
 * from:       from [relationship | businessobject]
 * generic:    generic [ attribute | to | from | id | history ]
 * businessobject: businessobject name
 * relationship: relationship name
 * attribute:  attribute name
 * name:       name
 *
 * attribute[attribute]
 * column[relationship[relationship|name].businessobject[businessobject.to.attribute]]
 * column[from[relationship.businessobject.name]]
 * column[column2[businessobject.to.attribute]].value
 * originated[history[modify]]
 *
 */

public class ArgumentBuilder {

	/**
	 * Ordered keyword entries, each with zero or more values; insertion order is the output order.
	 */
	private List<Pair<String, List<String>>> argument = new ArrayList<Pair<String, List<String>>>();
	
	/**
	 * Records one keyword with its values; a null array is treated as no values.
	 */
	private ArgumentBuilder map(Object... objects) {
		List<String> valueList = Stream.of(Optional.ofNullable(objects).orElseGet(() -> new Object[0]))
				.map(Object::toString)
				.collect(Collectors.toList());
		
		// the name of the calling builder method is used as the argument keyword
		String caller = new Throwable().getStackTrace()[1].getMethodName();
		
		List<String> list = new ArrayList<>();
		argument.add(new Pair<>(caller, list));
		list.addAll(valueList);
		
		return this;
	}
	
	@Override
	public String toString() {
		// Entries join with "." as keyword, keyword[value] or keyword[first|second]; values beyond
		// the second are dropped.
		return argument.stream().map(entry -> {
			if (entry.right.isEmpty()) {
				return String.format("%s", entry.left());
			}
				
			if (entry.right.size() == 1) {
				return String.format("%s[%s]", entry.left(), entry.right().get(0));
			} else {
				return String.format("%s[%s|%s]", entry.left(), entry.right().get(0), entry.right().get(1));
			}
		}).collect(Collectors.joining("."));		
	}
	
	public ArgumentBuilder attribute(String... parameters) {
		// The cast passes the array as the varargs itself rather than as one element.
		return map((Object[]) parameters);
	}
	
	public ArgumentBuilder column(String... parameters) {
		return map((Object[]) parameters);
	}
	
	public ArgumentBuilder relationship(String... parameters) {
		return map((Object[]) parameters);
	}

	public ArgumentBuilder from(String... parameters) {
		return map((Object[]) parameters);
	}

	public ArgumentBuilder to(String... parameters) {
		return map((Object[]) parameters);
	}
	
	/**
	 * The no-argument overload records a bare "to" with no brackets.
	 */
	public ArgumentBuilder to() {
		return map();
	}
	
	public ArgumentBuilder value() {
		return map();
	}
	
	public ArgumentBuilder generic() {
		return map();
	}
	
	public ArgumentBuilder name() {
		return map();
	}
	
	public ArgumentBuilder id() {
		return map();
	}
	
	public ArgumentBuilder history() {
		return map();
	}

	public ArgumentBuilder modifyattribute() {
		return map();
	}
	
	public ArgumentBuilder changename() {
		return map();
	}
	
	public ArgumentBuilder originated() {
		return map();
	}

	public ArgumentBuilder modified() {
		return map();
	}

	public ArgumentBuilder connect() {
		return map();
	}
	
	public ArgumentBuilder businessobject() {
		return map();
	}
	
}
