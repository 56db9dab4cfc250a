/*
 * Compiles a configuration string into a tree of nodes and evaluates that tree against a
 * credentials map. parse splits the string on commas into terms joined left to right by OR. Each
 * term may be two operands joined by AND at its first plus sign, and each operand looks up one
 * credential key. The public instance keeps the compiled root in _parsedExpression, so
 * parseExpression must run before evaluate, while the nodes are subclasses that override evaluate.
 * Each matching lookup writes its value into the shared handler under its type, and an AND or OR
 * node that yields false clears the handler.
 */
package com.lanvebex.i3dx.authentication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** <br>
 * üëö Compiler for authClassConfig expression.<br>
 * ‚è© ***/

public class AuthClassConfigExpression
{
    private static final Logger _trace  =
        LoggerFactory.getLogger(AuthClassConfigExpression.class);

    /**
     * Root of the compiled tree, set only by parseExpression; node instances leave it null because
     * they override evaluate.
     */
    private AuthClassConfigExpression _parsedExpression = null;


    /** <br>
     * üëö Empty constructor.<br>
     * ‚è© ***/

    public AuthClassConfigExpression()
    { }


    /** <br>
     * üëö Evaluate authClassConfig expression with credentials.<br>
     * ‚è© ***/

    public boolean evaluate(Map<String, String>   crdts,
                            AuthClassConfigHandler handler )
    {
        // With no prior parseExpression there is no tree, so the call fails with a
        // RuntimeException.
        if( _parsedExpression == null )
            throw new RuntimeException("No configuration was set thru MX_PAM_AUTHENTICATE_ARG");

        return _parsedExpression.evaluate(crdts, handler);
    }


    /** <br>
     * üëö Is the config set ?<br>
     * ‚è© ***/

    public boolean isNull()
    {
        return (_parsedExpression == null);
    }


    /** <br>
     * üëö Parse a "type=name" term; without a type it is a user term.<br>
     * ‚è© ***/

    private static AuthClassConfigExpression parseTyped(String expr)
    {
        int pos;
        // The type must be non-empty: in "=x" the equals sign is at index 0, so the whole term is
        // a user lookup of the key "=x". Only the first equals sign splits, so "t=a=b" looks up
        // the key "a=b".
        if( (pos = expr.indexOf("=")) > 0 )
        {
            String type = expr.substring(0, pos);
            String name = expr.substring(pos+1);

            // Type letters match ignoring case, so "T=tenant" and "t=tenant" both give a tenant
            // lookup of the key "tenant"; any other letter is rejected at parse time.
            if( "t".equalsIgnoreCase(type) )
                return new TypedExpression.TenantExpression(name);
            else if( "u".equalsIgnoreCase(type) )
                return new TypedExpression.UuidExpression(name);
            else
                throw new IllegalArgumentException("Unexpected type '"+type+"' in expression '"+ expr + "'");
        }
        else
            return new TypedExpression.UuidExpression(expr);
    }


    /** <br>
     * üëö Parse a term, "a+b" being AND(a, b).<br>
     * ‚è© ***/

    private static AuthClassConfigExpression parseTerm(String expr, boolean and_auth)
    {
        int pos;
        // Only the first plus sign splits, and each side goes to parseTyped: "t=x+u=y" gives
        // AND(tenant x, user y), while "a+b+c" gives AND(user a, user "b+c"). A plus at index 0 is
        // not a split point.
        if( and_auth && (pos = expr.indexOf("+")) > 0 )
        {
            String expr1 = expr.substring(0, pos  );
            String expr2 = expr.substring(pos + 1);

            return new ANDExpression(parseTyped(expr1), parseTyped(expr2));
        }
        else
        {
            return parseTyped(expr);
        }
    }


    /** <br>
     * üëö Parse comma separated terms, combined with OR.<br>
     * ‚è© ***/

    public static AuthClassConfigExpression parse(String expr)
    {
        String[] terms = split(expr, ",", 0); // no limit

        // Only a null string gives null here; an empty string splits into one empty term, which
        // becomes a user lookup of the empty key.
        if( terms == null || terms.length == 0 )
            throw new IllegalArgumentException("No configuration");

        AuthClassConfigExpression total = null;
        for( int i = 0; i < terms.length; i++ )
        {
            String term = terms[i];
            _trace.debug("parse(): expression => {}", term);
            // Example: "t=tenant+user_uuid,remote_user" gives the terms AND(tenant, user_uuid) and
            // user remote_user.
            AuthClassConfigExpression expr_term = parseTerm(term, true);
            if( expr_term != null )
            {
                // Terms fold to the left, so a,b,c gives OR(OR(a, b), c), and evaluation tries
                // them in written order.
                if( total != null )
                    total = new ORExpression(total, expr_term);
                else
                    total = expr_term;
            }
        }
        // Not null at this point, because parseTerm returns a node for every term, even an empty
        // one.
        return total;
    }


    /** <br>
     * üëö Split str on separator, keeping at most maxTokens tokens (no limit if <= 0).<br>
     * ‚è© ***/

    public static String[] split(
            String str,
            String separator,
            int maxTokens )
    {
        String[] returnValue = null;
        // A null input returns null rather than an empty array.
        if ( str == null )
        {
            return returnValue;
        }

        List<String> list = new ArrayList<String>();
        int sepLength = separator.length();
        int pos = 0;
        int nextSep = 0;
        String item = null;

        // An empty separator would be found at pos on every pass and never advance it, so the
        // whole string is returned as one token.
        if ( sepLength <= 0 )
        {
            returnValue = new String[1];
            returnValue[0] = str;
            return returnValue;
        }

        do
        {
            // Trace for "a,,b" with ",": the tokens are "a", "" and "b". A trailing separator, as
            // in "a,", adds a final empty token, and an empty string gives one empty token.
            nextSep = str.indexOf(separator, pos);
            if ( nextSep >= 0 )
            {
                item = str.substring(pos, nextSep);
                pos = nextSep + sepLength;
            }
            else
            {
                item = str.substring(pos);
                // A pos of -1 ends the loop after this last token.
                pos = -1;
            }
            // Tokens past maxTokens are dropped, not merged into the last one: split("a,b,c", ",",
            // 2) gives ["a", "b"], although the loop still scans to the end.
            if ( maxTokens <= 0 || list.size() < maxTokens )
            {
                list.add(item);
            }
        }
        while ( pos >= 0 );


        if ( !list.isEmpty() )
        {
            String[] stringArray = new String[list.size()];
            returnValue = list.toArray(stringArray);
        }

        return returnValue;
    }


    /** <br>
     * üëö Compile the expression.<br>
     * ‚è© ***/

    public void parseExpression(String expr)
    {
        // Replaces any earlier tree; if parse throws, the old tree stays because the assignment
        // never runs.
        _parsedExpression = parse(expr);
    }


    /** <br>
     * üëö Abstract binary expression.<br>
     * ‚è© ***/

    private static abstract class BinaryExpression extends AuthClassConfigExpression
    {
        protected AuthClassConfigExpression _exp1;
        protected AuthClassConfigExpression _exp2;

        public BinaryExpression(AuthClassConfigExpression exp1, AuthClassConfigExpression exp2)
        {
            _exp1 = exp1;
            _exp2 = exp2;
        }
    }


    /** <br>
     * üëö AND(exp1, exp2)<br>
     * ‚è© ***/

    private static final class ANDExpression
    extends BinaryExpression
    {
        public ANDExpression(AuthClassConfigExpression exp1, AuthClassConfigExpression exp2)
        {
            super(exp1, exp2);
        }

        @Override
        public String toString()
        {
            return "[" + _exp1 + " and " + _exp2 + "]";
        }

        public boolean evaluate(Map<String, String> crdts, AuthClassConfigHandler handler)
        {
            // && short-circuits, so exp2 is skipped when exp1 is false. A false result empties the
            // whole handler, dropping anything exp1 already wrote.
            boolean condition = _exp1.evaluate(crdts, handler) && _exp2.evaluate(crdts, handler);
            if(condition == false)
                handler.clear();

            return condition;
        }

    }


    /** <br>
     * üëö OR(exp1, exp2)<br>
     * ‚è© ***/

    private static final class ORExpression
    extends BinaryExpression
    {
        public ORExpression(AuthClassConfigExpression exp1, AuthClassConfigExpression exp2)
        {
            super(exp1, exp2);
        }

        @Override
        public String toString()
        {
            return "[" + _exp1 + " or " + _exp2 + "]";
        }


        public boolean evaluate(Map<String, String> crdts, AuthClassConfigHandler handler)
        {
            // || stops at the first true operand, so only that branch writes values; when both are
            // false the handler is emptied.
            boolean condition = _exp1.evaluate(crdts, handler) || _exp2.evaluate(crdts, handler);
            if(condition == false)
                handler.clear();

            return condition;
        }
    }


    /** <br>
     * üëö Typed expression.<br>
     * ‚è© ***/

    private static class TypedExpression
    extends AuthClassConfigExpression
    {
        public enum ExpressionType
        { USER, TENANT }


        protected final ExpressionType _type;
        /**
         * Credential key that this node looks up.
         */
        protected final String         _name;

        public TypedExpression(ExpressionType type, String name)
        {
            _type = type;
            _name = name;
            _trace.debug("  new => " + this.toString());
        }


        @Override
        public String toString()
        {
            return "Expr(" + _type + "," + _name + ")";
        }


        public String getValue(Map<String, String> crdts)
        {
            // A key that is absent from the map, or mapped to null, does not match.
            return crdts.get(_name);
        }


        public boolean evaluate(Map<String, String> crdts, AuthClassConfigHandler handler)
        {
            String value = getValue(crdts);
             _trace.debug("value evaluate {} : {}", _name, value);
            boolean condition = false;

            // Any non-null value matches, including an empty string; its content is not checked.
            if(value != null)
            {
                condition = true;
                _trace.debug("    *** eval(" + _name + ") = [" + value + "] => " + condition);
                if( handler != null )
                {
                     // The enum name is the key, stored by the handler as "user" or "tenant", and
                     // a later match of the same type overwrites an earlier one. A null handler
                     // only skips the recording.
                     handler.put(_type.toString(), value);
                }
            }
            else
            {
                _trace.debug("    *** eval(" + _name + ") = [" + value + "] => " +condition);
            }

            return condition;
        }


        /** <br>
         * üëö Tenant expression.<br>
         * ‚è© ***/

        private static final class TenantExpression
        extends TypedExpression
        {

            public TenantExpression(String setValue)
            {
                super(ExpressionType.TENANT, setValue);
            }
        }


        /** <br>
         * üëö Uuid expression.<br>
         * ‚è© ***/

        private static final class UuidExpression
        extends TypedExpression
        {
            private static final String UUID_USER_REQ = "CAS_USER_ATTRIBUTES";
            private static final String UUID_USER = "user_uuid";


            public UuidExpression(String label)
            {
                super(ExpressionType.USER, label);
            }

            @Override
            public String getValue(Map<String, String> crdts)
            {
            	_trace.debug("name : {}", _name);
                String value = null;
                // Only the name user_uuid, in any case, reads the CAS_USER_ATTRIBUTES credential
                // first; if that is absent, the key user_uuid itself is read.
                if( UUID_USER.equalsIgnoreCase(_name) )
                {
                    value = crdts.get(UUID_USER_REQ);
                    _trace.debug("value uuid {}", value);
                }

                if( value == null )
                {
                    value = crdts.get(_name);
                    _trace.debug("value {}", value);
                }
                return value;
            }
        }
    }
}
