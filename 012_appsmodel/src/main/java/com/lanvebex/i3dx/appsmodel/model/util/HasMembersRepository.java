/*
 * Checks through an MQLDriverV2 whether a Computing Environment business object has a Has Members
 * connection in the ACTIVE user state. The constructor builds the driver from the context, and the
 * fluent driver(...) method can replace it before queries run.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriverV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLObjectV2;
import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLQueryFactory;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;

import java.util.List;

import matrix.db.Context;

public class HasMembersRepository {

	private Context context;
	private MQLDriverV2 driver;

	public HasMembersRepository(Context context) {
		this.context = context;
		this.driver = new MQLDriverV2(this.context);
	}

	public HasMembersRepository driver(MQLDriverV2 driver) {
		this.driver = driver;
		return this;
	}

	public boolean hasMembersActive(String computingEnvironment) {
		// Selects Has Members connections filtered on CEnv User State equal to ACTIVE, read from
		// the object with revision "-".
		String relationship = MQLQueryFactory.col()
				.relationship("Has Members", MQLQueryFactory.is(MQLQueryFactory.col().attribute("CEnv User State"))
						.eq(HasMembers.State.ACTIVE.toString()).toString())
				.toString();
		List<MQLObjectV2> result = MQLQueryFactory
				.businessobject("Computing Environment", computingEnvironment, "-")
				.select(new String[] { relationship }).tcl().execute(this.driver);
		// Returns false when no object comes back or the select is absent; otherwise it returns
		// true if the returned value contains "TRUE".
		return (!result.isEmpty() && result.get(0).hasAttribute("relationship[Has Members]")
				&& result.get(0).attribute("relationship[Has Members]").contains("TRUE"));
	}
}
