/*
 * Accumulates a where condition as text and renders it wrapped in escape ( ... ), either bare for
 * use as a statement argument (clause) or with a leading where (mql). where starts the text, while
 * andWhere and orWhere always prefix AND or OR, so they expect an earlier term. The three-argument
 * forms write the value as a quoted const literal.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

public class MQLWhere {

    private StringBuilder clause = new StringBuilder();

    /**
     * Operator strings for the three-argument methods; MATCHLIST is the one that adds the list
     * separator suffix.
     */
    public static interface ArithmeticExpression {
        String EQ = "==";
        String NEQ = "!=";
        String LT = "<";
        String GT = ">";
        String LE = "<=";
        String GE = ">=";
        String SMATCH = "~~";
        String NSMATCH = "!~~";
        String MATCH = "~=";
        String NMATCH = "!~=";
        String MATCHLIST = "matchlist";
    }

    /**
     * Copies the other clause's current text into a new buffer, so later changes to either object
     * don't reach the other.
     */
    public void setClause(MQLWhere where) {
        this.clause = new StringBuilder();
        this.clause.append(where.clause);
    }

    public boolean isEmpty() {

        return !(clause.length() > 0);
    }

    public String clause() {

        return (clause.length() > 0) ? "escape (" + clause.toString() + ")" : "";
    }

    public String mql() {

        return (clause.length() > 0) ? " where escape (" + clause.toString() + ")" : "";
    }

    public MQLWhere where(String expression) {

        // A leading escape is stripped, so the clause() output of another MQLWhere can be nested
        // without repeating it: "escape (a)" becomes "( (a))".
        clause.append("(").append(expression.replaceAll("^escape", "")).append(")");

        return this;
    }

    private static String quoteConst(String value) {

        if (value == null) {
            return null;
        }

        // Backslashes are doubled before quotes are escaped, since the reverse order would double
        // the backslash added for each quote. Example: a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public MQLWhere where(String field, String operator, String value) {

        // Example: where("name", "==", "x") appends (name == const'x'). A null value is appended
        // as the text null.
        clause.append("(").append(field).append(" ").append(operator.replaceAll("^escape", "")).append(" ").append("const'").append(quoteConst(value)).append("'");

        // matchlist is compared ignoring case and gets a comma separator argument, giving for
        // example (f matchlist const'a,b' ',').
        if (operator.equalsIgnoreCase("matchlist")) {
            clause.append(" ',')");

        } else {
            clause.append(")");
        }

        return this;
    }

    public MQLWhere andWhere(String expression) {

        clause.append(" AND (").append(expression.replaceAll("^escape", "")).append(")");

        return this;
    }

    public MQLWhere andWhere(String field, String operator, String value) {

        clause.append(" AND (").append(field).append(" ").append(operator.replaceAll("^escape", "")).append(" ").append("const'").append(quoteConst(value)).append("'");

        if (operator.equalsIgnoreCase("matchlist")) {
            clause.append(" ',')");

        } else {
            clause.append(")");
        }

        return this;
    }

    public MQLWhere orWhere(String expression) {

        clause.append(" OR (").append(expression.replaceAll("^escape", "")).append(")");

        return this;
    }

    public MQLWhere orWhere(String field, String operator, String value) {

        clause.append(" OR (").append(field).append(" ").append(operator.replaceAll("^escape", "")).append(" ").append("const'").append(quoteConst(value)).append("'");

        if (operator.equalsIgnoreCase("matchlist")) {
            clause.append(" ',')");

        } else {
            clause.append(")");
        }

        return this;
    }

}
