/*
 * Hands out a fresh statement starter for each kind of command, plus the select, where and
 * business-object-name helpers those statements take. It holds no state, so each call starts an
 * independent statement. The name helpers and tempQuery apply a fixed vault name in some cases,
 * chosen by the type or by whether the name has a vault.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;

public class MQLFactory {

	public MQLAdd add() {
		return new MQLAdd();
	}
	
	public MQLModify modify() {
		return new MQLModify();
	}

	public MQLDelete delete() {
		return new MQLDelete();
	}
	
	public MQLConnect connect(final BusinessObjectName name) {
		return new MQLConnect(name);
	}

	public MQLDisconnect disconnect() {
		return new MQLDisconnect();
	}
	
	public MQLEvaluate evaluate() {
		return new MQLEvaluate();
	}
	
	public MQLExpand expand() {
		return new MQLExpand();
	}
	
	public MQLSortSet sort(final String name) {
		return new MQLSortSet(name);
	}
	
	public MQLPrint print() {
		return new MQLPrint();
	}

	public MQLList list() {
		return new MQLList();
	}

	public MQLTempQuery tempQuery(final BusinessObjectName name) {
		MQLTempQuery query = new MQLTempQuery(name);
		// vault(...) is only called when the name already carries a vault, and then it passes the
		// fixed vault name rather than the name's own one.
		if (name.getVault() != null) {
			query.vault("eService Production");
		}
		return query;
	}
	
	public MQLQueryConnection queryConnection(final String id) {
		return new MQLQueryConnection(id);
	}
	
	public MQLPromote promote(final BusinessObjectName name) {
		return new MQLPromote(name);
	}

	public MQLDemote demote(final BusinessObjectName name) {
		return new MQLDemote(name);
	}

	public MQLSelect select() {
		return new MQLSelect();
	}

	public MQLWhere where() {
		return new MQLWhere();
	}
	
	public BusinessObjectName businessobject(final IBusinessObject bus) {
		return new BusinessObjectName(bus);
	}
	
	public BusinessObjectName businessobject(final String id) {
		return new BusinessObjectName(id);
	}
	
	public BusinessObjectName businessobject(final String type, final String name, final String rev) {
		// A Person is built without a vault; any other type gets the fixed vault. type.equals
		// throws NullPointerException on a null type.
		if (type.equals("Person")) {
			return new BusinessObjectName(type, name, rev);
		}
		else {
			return new BusinessObjectName(type, name, rev, "eService Production");
		}
	}
	
	public BusinessObjectName businessobject(final String type, final String name) {
		if (type.equals("Person")) {
			// An omitted revision defaults to "-": businessobject("Part", "P1") gives Part, P1,
			// "-" with the fixed vault.
			return new BusinessObjectName(type, name, "-");
		}
		else {
			return new BusinessObjectName(type, name, "-", "eService Production");
		}
	}
	
	public BusinessObjectName businessobject(final String type, final String name, final String rev, final String vault) {
		return new BusinessObjectName(type, name, rev, vault);
	}


	public MQLFlattableQuery flattableQuery() {
		return new MQLFlattableQuery();
	}

	

}
