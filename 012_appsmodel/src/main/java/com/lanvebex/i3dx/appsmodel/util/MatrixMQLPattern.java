/*
 * Builds MQL command text with numbered placeholders $1, $2, … that callers fill by position when
 * they run the command, as UserGroup does with group name and user login. Command-starting methods
 * replace the builder with fresh text and set counter just past the placeholders they wrote.
 * Clause methods append to the current text, and those that take a value use the next number. A
 * chain should begin with a starter and add clauses in the same order as the argument list,
 * because calling a starter later discards everything built so far.
 */
package com.lanvebex.i3dx.appsmodel.util;

/**
 * Utility class for building MQL patterns with positional parameters.
 * Methods that append a placeholder ($N) consume the next argument index.
 */
public class MatrixMQLPattern {
    /**
     * Holds the text accumulated so far; starter methods swap in a new builder instead of clearing
     * this one.
     */
    private StringBuilder builder = new StringBuilder();
    /**
     * Next placeholder number to emit. It starts at 1, so a chain that begins with a clause method
     * numbers from $1.
     */
    private int counter = 1;

    public MatrixMQLPattern() {
    }

    // ========================================================================
    // Methods - Vaults & Policies
    // ========================================================================

    public MatrixMQLPattern policy() {
        // The post-increment appends the current number and then advances it, so consecutive
        // clause calls get consecutive placeholders, e.g. vault() then policy() from counter 2
        // gives " vault $2 policy $3".
        builder.append(" policy $").append(counter++);
        return this;
    }

    public MatrixMQLPattern vault() {
        builder.append(" vault $").append(counter++);
        return this;
    }

    // ========================================================================
    // Methods - Evaluation & Querying
    // ========================================================================

    public MatrixMQLPattern evalExprCount() {
        // Resets the text; "$1" is the only placeholder written, so numbering resumes at 2.
        builder = new StringBuilder();
        builder.append("eval expr $1 on");
        counter = 2;
        return this;
    }

    /**
     * select, where and dump add a keyword only and consume no argument number.
     */
    public MatrixMQLPattern select() {
        builder.append(" select");
        return this;
    }

    public MatrixMQLPattern where() {
        builder.append(" where");
        return this;
    }

    public MatrixMQLPattern dump() {
        builder.append(" dump");
        return this;
    }

    // ========================================================================
    // Methods - Buses (Business Objects)
    // ========================================================================

    public MatrixMQLPattern addBus() {
        // Each bus starter writes three placeholders, so the first clause added afterwards becomes
        // $4.
        builder = new StringBuilder();
        builder.append("add bus $1 $2 $3");
        counter = 4;
        return this;
    }

    public MatrixMQLPattern modBus() {
        builder = new StringBuilder();
        builder.append("mod bus $1 $2 $3");
        counter = 4;
        return this;
    }

    public MatrixMQLPattern delBus() {
        builder = new StringBuilder();
        builder.append("del bus $1 $2 $3");
        counter = 4;
        return this;
    }

    public MatrixMQLPattern promoteBus() {
        builder = new StringBuilder();
        builder.append("promote bus $1 $2 $3");
        counter = 4;
        return this;
    }

    public MatrixMQLPattern demoteBus() {
        builder = new StringBuilder();
        builder.append("demote bus $1 $2 $3");
        counter = 4;
        return this;
    }

    public MatrixMQLPattern tempQueryBus() {
        builder = new StringBuilder();
        builder.append("temp query bus $1 $2 $3");
        counter = 4;
        return this;
    }

    /**
     * Unlike tempQueryBus, this appends to existing text and takes three consecutive numbers, e.g.
     * from counter 2 it writes " temp query bus $2 $3 $4" and leaves counter at 5.
     */
    public MatrixMQLPattern addtempQueryBus() {
        builder.append(" temp query bus $").append(counter++);
        builder.append(" $").append(counter++);
        builder.append(" $").append(counter++);
        return this;
    }

    // ========================================================================
    // Methods - Products & Models
    // ========================================================================

    public MatrixMQLPattern listProduct() {
        // Product starters write one placeholder, so later clauses such as addPerson continue from
        // $2.
        builder = new StringBuilder();
        builder.append("list product $1");
        counter = 2;
        return this;
    }

    public MatrixMQLPattern title() {
        builder.append(" title");
        return this;
    }

    public MatrixMQLPattern app() {
        builder.append(" app");
        return this;
    }

    public MatrixMQLPattern dynamic() {
        builder.append(" dynamic");
        return this;
    }

    public MatrixMQLPattern derivative() {
        builder.append(" derivative");
        return this;
    }

    public MatrixMQLPattern addProduct() {
        builder = new StringBuilder();
        builder.append("add product $1");
        counter = 2;
        return this;
    }

    public MatrixMQLPattern delProduct() {
        builder = new StringBuilder();
        builder.append("del product $1");
        counter = 2;
        return this;
    }

    public MatrixMQLPattern modProduct() {
        builder = new StringBuilder();
        builder.append("mod product $1");
        counter = 2;
        return this;
    }

    /**
     * One argument per call; repeated calls add further numbered person clauses.
     */
    public MatrixMQLPattern addPerson() {
        builder.append(" add person $").append(counter++);
        return this;
    }

    public MatrixMQLPattern remPerson() {
        builder.append(" rem person $").append(counter++);
        return this;
    }

    // ========================================================================
    // Methods - Connections
    // ========================================================================

    public MatrixMQLPattern connect() {
        // Same three-placeholder reset as the bus starters; relationship() and to() then take $4
        // and $5 in call order.
        builder = new StringBuilder();
        builder.append("connect bus $1 $2 $3");
        counter = 4;
        return this;
    }

    public MatrixMQLPattern disconnect() {
        builder = new StringBuilder();
        builder.append("disconnect bus $1 $2 $3");
        counter = 4;
        return this;
    }

    public MatrixMQLPattern relationship() {
        builder.append(" relationship $").append(counter++);
        return this;
    }

    public MatrixMQLPattern to() {
        builder.append(" to $").append(counter++);
        return this;
    }

    /**
     * Single-placeholder starter; numbering continues at 2.
     */
    public MatrixMQLPattern modifyConnection() {
        builder = new StringBuilder();
        builder.append("modify connection $1");
        counter = 2;
        return this;
    }

    // ========================================================================
    // Methods - Groups
    // ========================================================================

    public MatrixMQLPattern listGroup() {
        // UserGroup.exists uses this alone; UserGroup.getMembers adds selectPerson to get "list
        // group $1 select person", whose result lines it matches against "person = …".
        builder = new StringBuilder();
        builder.append("list group $1");
        counter = 2;
        return this;
    }

    public MatrixMQLPattern addGroup() {
        builder = new StringBuilder();
        builder.append("add group $1");
        counter = 2;
        return this;
    }

    /**
     * Resets to "mod group $1", so assignPerson or removeAssignPerson after it gives the user
     * placeholder $2, matching the two-element argument list UserGroup builds.
     */
    public MatrixMQLPattern modGroup() {
        builder = new StringBuilder();
        builder.append("mod group $1");
        counter = 2;
        return this;
    }

    public MatrixMQLPattern assignPerson() {
        builder.append(" assign person $").append(counter++);
        return this;
    }

    public MatrixMQLPattern removeAssignPerson() {
        builder.append(" remove assign person $").append(counter++);
        return this;
    }

    // ========================================================================
    // Methods - Persons
    // ========================================================================

    public MatrixMQLPattern selectPerson() {
        // Adds only a keyword, so the group name stays the single argument.
        builder.append(" select person");
        return this;
    }

    public MatrixMQLPattern listPerson() {
        builder = new StringBuilder();
        builder.append("list person $1");
        counter = 2;
        return this;
    }

    public MatrixMQLPattern modPerson() {
        builder = new StringBuilder();
        builder.append("mod person $1");
        counter = 2;
        return this;
    }

    public MatrixMQLPattern type() {
        builder.append(" type");
        return this;
    }

    /**
     * Same one-placeholder pattern as addPerson, without the add or rem keyword.
     */
    public MatrixMQLPattern person() {
        builder.append(" person $").append(counter++);
        return this;
    }

    // ========================================================================
    // Methods - Instances & Files
    // ========================================================================

    public MatrixMQLPattern property() {
        // property() and value() each take one number, so property then value from counter 2
        // yields " property $2 value $3".
        builder.append(" property $").append(counter++);
        return this;
    }

    public MatrixMQLPattern value() {
        builder.append(" value $").append(counter++);
        return this;
    }

    public MatrixMQLPattern addOnlineinstance() {
        builder.append(" add onlineinstance $").append(counter++);
        return this;
    }

    public MatrixMQLPattern remOnlineinstance() {
        builder.append(" rem onlineinstance $").append(counter++);
        return this;
    }

    public MatrixMQLPattern file() {
        builder.append(" file $").append(counter++);
        return this;
    }

    /**
     * Appends a bare placeholder with no keyword, for an argument that follows whatever text the
     * previous call wrote.
     */
    public MatrixMQLPattern addField() {
        builder.append(" $").append(counter++);
        return this;
    }

    // ========================================================================
    // Methods - Utilities
    // ========================================================================

    public MatrixMQLPattern addCSV(int size) {
        // A size below 1 adds nothing and consumes no numbers.
        if (size < 1) {
            return this;
        }

        // Commas go only between items: with counter 2 and size 3 the loop writes " $2, $3," and
        // the final step adds " $4", leaving counter at 5.
        for (int i = 0; i < size - 1; i++) {
            builder.append(" $").append(counter).append(",");
            counter++;
        }
        
        builder.append(" $").append(counter);
        counter++;
        return this;
    }

    /**
     * Two bare placeholders in a row, e.g. " $2 $3" from counter 2.
     */
    public MatrixMQLPattern addCouple() {
        builder.append(" $").append(counter);
        counter++;
        builder.append(" $").append(counter);
        counter++;
        return this;
    }

    // ========================================================================
    // Methods - Build & Output
    // ========================================================================

    public String pattern() {
        // Returns the text without resetting state, so further chaining after this call keeps
        // numbering from the current counter.
        return builder.toString();
    }

    @Override
    public String toString() {
        return pattern();
    }

    // ========================================================================
    // Methods - Advanced & Ownership
    // ========================================================================
    
    public MatrixMQLPattern removeOwnership() {
        // Takes two consecutive numbers, e.g. " remove ownership $2 $3" from counter 2.
        builder.append(" remove ownership $").append(counter++);
        builder.append(" $").append(counter++);
        return this;
    }
}
