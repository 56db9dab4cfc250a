/*
 * Builds a disconnect statement step by step, and the return type of each step decides which
 * clause may come next. Disconnecting by connection takes a single id field. Disconnecting a
 * business object goes on to a relationship and then one direction, to or from, naming the other
 * object. All nested builders are handed the same statement, so every word and argument lands in
 * one pattern and one argument list in call order.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLDisconnect extends MQLStatementHolder {

	public MQLDisconnect()  {
		pattern()
		.word("disconnect");
	}

	public MQLStatementBuilder connection(final String id) {
		// The id fills the one field slot; the plain builder returned offers no further disconnect
		// clauses.
		pattern().word("connection").field();
		arguments().add(id);
		return new MQLStatementBuilder(statement);
	}

	public MQLDisconnectBus businessobject(final BusinessObjectName name) {
		pattern().word("businessobject").fields(name.fields());
		arguments().addAll(name.arguments());
		return new MQLDisconnectBus(statement);
	}

	public class MQLDisconnectBus extends MQLStatementHolder {

		public MQLDisconnectBus(final MQLStatement s) {
			super(s);
		}

		public MQLDisconnectBusDir relationship(final String editableName) {
			// The relationship name is a field, not a literal word, so its value travels in the
			// argument list.
			pattern().word("relationship").field();
			arguments().add(editableName);
			return new MQLDisconnectBusDir(statement);
		}
	}


	public class MQLDisconnectBusDir extends MQLStatementBuilder {

		public MQLDisconnectBusDir(final MQLStatement s) {
			super(s);
		}

		public MQLStatementBuilder to(final BusinessObjectName name) {
			pattern().word("to").fields(name.fields());
			arguments().addAll(name.arguments());
			return new MQLStatementBuilder(statement);
		}

		public MQLStatementBuilder from(final BusinessObjectName name) {
			pattern().word("from").fields(name.fields());
			arguments().addAll(name.arguments());
			return new MQLStatementBuilder(statement);
		}
	}


}
