/*
 * Base parser for one entry of MQL output: a header line plus property lines added through
 * addProperty before parse is called. parse tests the header against six regular expressions in a
 * fixed order and passes the captured groups to the abstract hook of the first match, so
 * subclasses decide what each kind of entry becomes and how its properties are read. A header that
 * matches nothing is logged as a warning and yields null.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.parsers;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MQLEntry {

    protected String entry;

    /**
     * Property lines in add order; the hooks read them during parse, so all of them must be added
     * first.
     */
    protected List<MQLProperty> properties;

    private static final Pattern busPattern;
    private static final Pattern relationPattern;
    private static final Pattern relationPatternBis;
    private static final Pattern adminPattern;
    private static final Pattern adminPatternBis;
    private static final Pattern flatTablePattern;

    private static final Logger logger = LoggerFactory.getLogger(MQLEntry.class);

    static {

        // Type alternatives shared by the business object and relationship patterns.
        final String businessTypes = "Person|Computing\\sEnvironment|Ticket|Invitation\\sNotification|Service\\sSynchro|AppDefinition|Affinity|CEnv\\sService|Push|MassiveSynchro|Company|MyAppsNotifProduct|3DCompass\\sSession|RoleDefinition|User\\sRole|Cache\\sManager|ProbeSynchroInfos|ExpiringRole|Users\\sGroup|Affinity2|Business\\sExperience";

        // The name group is greedy, so it runs to the last space before the revision:
        // businessobject Person alpha beta A gives name alpha beta and rev A. With a trailing
        // space and no revision, rev is null.
        busPattern = Pattern.compile("^(?:member\\s)?businessobject\\s(?<type>" + businessTypes + ")\\s(?<name>.+)\\s(?<rev>\\S+)?$");

        final String relationTypes = "Has\\sMembers|AutorizedAppOn|ManagerOf|MassiveSynchroPush|AutorizedRoleOn|ApplicableRoleOn|IsRemoved";

        // Fields are separated by exactly two whitespace characters, for example 1  Has Members
        // to  Person  alpha  -.
        relationPattern = Pattern.compile("^(?<n>\\d+)\\s{2}(?<rel>" + relationTypes + ")\\s{2}(?<direction>from|to)\\s{2}(?<type>" + businessTypes + ")\\s{2}(?<name>.+)\\s{2}(?<rev>\\S+)?$");

        relationPatternBis = Pattern.compile("^(?:member\\s)?relationship\\s(?<type>" + relationTypes + ")$");

        // Three whitespace characters follow the kind; the name is one token, and an optional user
        // token follows a single whitespace. adminPatternBis takes names that contain spaces and
        // must end in whitespace.
        adminPattern = Pattern.compile("^(?<type>group|person|product|query|set)\\s{3}(?<name>\\S+)\\s(?:(?<user>\\S+))?$");
        adminPatternBis = Pattern.compile("^(?<type>group|person|product|query|set)\\s{3}(?<name>.+)\\s$");
        flatTablePattern = Pattern.compile("^flattablerow\\s(?<flattabletype>.*)$");

    }

    public MQLEntry(String entry) {

        // Only leading whitespace is removed; trailing whitespace stays because adminPatternBis
        // and the case with no revision rely on it.
        this.entry = entry.replaceFirst("^\\s*", "");

        properties = new ArrayList<>();
    }

    public void addProperty(String property) {

        properties.add(new MQLProperty(property.replaceFirst("^\\s*", "")));
    }

    /**
     * Same as parse(false), so flat-table rows become business objects.
     */
    public final Object parse() throws MQLException {

        return parse(false);

    }

    public final Object parse(boolean detail) throws MQLException {

        Matcher busMatcher = busPattern.matcher(entry);
        Matcher relationMatcher = relationPattern.matcher(entry);
        Matcher relationBisMatcher = relationPatternBis.matcher(entry);
        Matcher adminMatcher = adminPattern.matcher(entry);
        Matcher adminBisMatcher = adminPatternBis.matcher(entry);
        Matcher flatTableMatcher = flatTablePattern.matcher(entry);

        // Order matters where patterns overlap: person   alpha with a trailing space matches
        // adminPattern first, giving a null user, so adminPatternBis only sees names the first
        // rejects, such as group   alpha beta with a trailing space, returned with an empty user.
        if (busMatcher.matches()) {

            return parseBusinessobject(busMatcher.group("type"), busMatcher.group("name"), busMatcher.group("rev"));

        } else if (relationMatcher.matches()) {

            return parseRelationship(relationMatcher.group("n"), relationMatcher.group("rel"), relationMatcher.group("direction"), relationMatcher.group("type"), relationMatcher.group("name"), relationMatcher.group("rev"));

        } else if (relationBisMatcher.matches()) {

            return parseRelationshipBis(relationBisMatcher.group("type"));

        } else if (adminMatcher.matches()) {

            return parseAdmin(adminMatcher.group("type"), adminMatcher.group("name"), adminMatcher.group("user"));

        } else if (adminBisMatcher.matches()) {

            return parseAdmin(adminBisMatcher.group("type"), adminBisMatcher.group("name"), "");
        } else if (flatTableMatcher.matches()) {

            String flatTableType = flatTableMatcher.group("flattabletype");
            
            logger.trace("value of flattabletype : {}", flatTableType);
            
            logger.trace("value of detail : {}", detail);
            
            // With detail the flat-table type is treated as a relationship type; otherwise it
            // becomes a business object with fixed name flatName and revision -.
            if (detail) {
                return parseRelationshipBis(flatTableType);
            } else {
                return parseBusinessobject(flatTableType,"flatName","-");
            }

        } else {

            logger.warn("Entry line does not match any pattern: '" + entry + "'");

            return null;
        }
    }

    protected abstract Object parseRelationshipBis(String type) throws MQLException;

    protected abstract Object parseBusinessobject(String type, String name, String rev) throws MQLException;

    protected abstract Object parseRelationship(String n, String rel, String direction, String type, String name, String rev) throws MQLException;

    protected abstract Object parseAdmin(String type, String name, String user) throws MQLException;

    protected abstract void parseProperty(MQLProperty property) throws MQLException;

}
