/*
 * Turns one business object entry and its property lines into a BusinessObject with its
 * attributes, relationships and file records. parseBusinessobject creates the object from the
 * header and feeds each property to parseProperty, whose first path token chooses the target:
 * plain fields, attribute[...] or column[...], from[...] or to[...] relationships, or format file
 * records. Repeated lines for several relationships or files are told apart by counting
 * occurrences of each full field path, so the object and the counters are per-instance state,
 * never reset, and one instance serves one entry. Admin and relationship headers are rejected with
 * an MQLException.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.parsers;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.FCSFile;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Relationship;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQLEntryBus extends MQLEntry {

    private static final Logger logger = LoggerFactory.getLogger(MQLEntryBus.class);

    /**
     * Created by parseBusinessobject and written by parseProperty, so parseProperty must only run
     * after it has been created.
     */
    private BusinessObject bo = null;

    /**
     * These count how often each full field path has been seen. The Nth occurrence maps to the Nth
     * relationship of its direction and type, or to the Nth file.
     */
    private final Map<String, Integer> fieldCount = new HashMap<>();
    private final Map<String, Integer> fileFieldCount = new HashMap<>();
    /**
     * Keyed by the first path token (direction with relationship type) and holding the
     * relationship list size when that token first appeared, which is the index of that group's
     * first relationship.
     */
    private final Map<String, Integer> relationshipBase = new HashMap<>();

    public MQLEntryBus(String entry) {

        super(entry);

    }

    @Override
    protected Object parseBusinessobject(String type, String name, String rev) throws MQLException {

        // Header values come first; type, name, revision and other property lines below may
        // overwrite them.
        bo = new BusinessObject(type, name, rev);

        Iterator<MQLProperty> it = properties.iterator();

        // Properties are applied in add order, which sets the occurrence counts and so decides
        // which relationship or file each line lands on.
        while (it.hasNext()) {

            MQLProperty property = it.next();
            logger.trace("value of getProperty() : {}", property.getProperty());
            logger.trace("value of getValue() : {}", property.getValue());
            parseProperty(property);
        }

        // A single file entry without a name is dropped
        if (bo.getFiles().size() == 1) {
            FCSFile file = bo.getFiles().get(0);

            // With two or more files, nameless entries are kept; only a lone file whose name is
            // null or empty is removed.
            if (file.getName() == null || file.getName().isEmpty()) {
                bo.getFiles().remove(0);
            }
        }

        return bo;
    }

    /**
     * Relationship, relationship-only and admin headers all end in MQLException, so using this
     * parser on other output fails instead of returning a result.
     */
    @Override
    protected Object parseRelationship(String n, String rel, String direction, String type, String name, String rev) throws MQLException {

        throw new MQLException("Impossible to handle relationship objects using MQLEntryBus parser");
    }

    @Override
    protected Object parseAdmin(String type, String name, String user) throws MQLException {

        throw new MQLException("Impossible to handle admin objects using MQLEntryBus parser");

    }

    @Override
    protected void parseProperty(MQLProperty property) throws MQLException {

        Logger logger = LoggerFactory.getLogger(MQLEntryBus.class);

        // Properties that aren't fields, and fields with no tokens, are ignored.
        if (property.isField()) {

            Iterator<MQLPropertyToken> fieldIt = property.tokenIterator();

            if (fieldIt.hasNext()) {

                MQLPropertyToken fieldToken = fieldIt.next();

                // The part of the first token before any brackets picks the target; the bracket
                // content carries the attribute name or relationship type.
                switch (fieldToken.beforeBrackets()) {

                    case "attribute":
                    case "column":

                        // Without brackets an attribute or column line is ignored.
                        if (fieldToken.hasBrackets()) {

                            // An existing attribute takes the value as one more value of a
                            // multi-value attribute, so repeated lines accumulate. originated and
                            // modified only reach the created and modified dates when the object
                            // has no attribute of that name, because hasAttribute is checked
                            // first.
                            if (bo.hasAttribute(fieldToken.inBrackets())) {

                                bo.setAttributeMultivalue(fieldToken.inBrackets(), property.getValue());

                            } else if ("originated".equals(fieldToken.inBrackets())) {

                                bo.setCreated(property.getValue());

                            } else if ("modified".equals(fieldToken.inBrackets())) {

                                bo.setModified(property.getValue());

                            } else {

                                bo.setAttribute(fieldToken.inBrackets(), property.getValue());
                            }

                            // Runs after every bracketed attribute or column line, whichever
                            // branch stored the value.
                            bo.resetUpdatedAttributes();
                        }
                        break;

                    case "id":
                    // rowuuid fills the same id as id, so whichever line comes last wins.
                    case "rowuuid":
                        bo.setId(property.getValue());
                        break;

                    case "physicalid":
                        bo.setPhysicalid(property.getValue());
                        break;

                    case "type":
                        bo.setType(property.getValue());
                        break;

                    case "flattabletype":
                        logger.trace("case " + fieldToken.beforeBrackets());
                        bo.setType(property.getValue());
                        break;

                    case "name":
                        bo.setName(property.getValue());
                        break;

                    case "revision":
                        bo.setRevision(property.getValue());
                        break;

                    case "policy":
                        bo.setPolicy(property.getValue());
                        break;

                    case "current":
                        bo.setCurrent(property.getValue());
                        break;

                    case "description":
                        bo.setDescription(property.getValue());
                        break;

                    case "originated":
                    case "originated.generic":
                        // Null or empty values are skipped, so a blank line doesn't erase a date
                        // already set by originated, originated.generic or attribute[originated];
                        // the same rule holds for modified below.
                        if (property.getValue() != null && !property.getValue().isEmpty()) {
                            bo.setCreated(property.getValue());
                        }
                        break;

                    case "modified":
                    case "modified.generic":
                        if (property.getValue() != null && !property.getValue().isEmpty()) {
                            bo.setModified(property.getValue());
                        }
                        break;

                    case "from":
                    case "to":

                        // Without brackets a from or to line is ignored. Otherwise the line is
                        // counted under its full path before the second token is read, so even a
                        // path with no further token claims a relationship slot.
                        if (fieldToken.hasBrackets()) {
                            Integer count = fieldCount.get(property.getField());
                            if (count == null) {
                                count = 0;
                            }
                            // currentCount is this line's zero-based occurrence of the path; the
                            // incremented count is stored for the next occurrence.
                            Integer currentCount = count;
                            count += 1;
                            fieldCount.put(property.getField(), count);

                            List<IRelationship> relationships = bo.getRelationships();
                            int size = relationships.size();
                            // Worked example on an empty list: from[Has Members].to.name twice
                            // creates relationships 0 and 1 with base 0; from[Has Members].id
                            // twice then reuses 0 and 1. A later to[IsRemoved] group gets base 2.
                            Integer base = relationshipBase.get(fieldToken.token());
                            if (base == null) {
                                base = size;
                                relationshipBase.put(fieldToken.token(), base);
                            }
                            int index = base + currentCount;

                            IRelationship relationship;
                            // Each direction and relationship type gets a base position in the
                            // shared list when first seen. The Nth occurrence of a path maps to
                            // base + N - 1, and a new relationship is created when that position
                            // does not exist yet.
                            if (index >= size) {
                                //Relationship not handled yet
                                relationship = new Relationship(fieldToken.inBrackets());
                                relationships.add(relationship);
                                // The parsed object becomes the end named by the direction:
                                // from[...] makes it the from end, to[...] the to end.
                                if (fieldToken.beforeBrackets().equals("from")) {
                                    relationship.setFromBusinessobject(bo);
                                } else {
                                    relationship.setToBusinessobject(bo);
                                }
                            } else {
                                // An existing slot is reused as is, so the ends set when it was
                                // created stay in place.
                                relationship = relationships.get(index);
                            }

                            // The second token selects what the line sets on the relationship;
                            // unknown tokens are only logged.
                            if (fieldIt.hasNext()) {

                                MQLPropertyToken fieldToken1 = fieldIt.next();

                                switch (fieldToken1.beforeBrackets()) {

                                    case "attribute":

                                        // Attribute lines follow the same multi-value rule as on
                                        // the object itself.
                                        if (fieldToken1.hasBrackets()) {

                                            if (relationship.hasAttribute(fieldToken1.inBrackets())) {

                                                relationship.setAttributeMultivalue(fieldToken1.inBrackets(), property.getValue());

                                            } else {

                                                relationship.setAttribute(fieldToken1.inBrackets(), property.getValue());
                                            }

                                            relationship.resetUpdatedAttributes();
                                        }
                                        break;

                                    case "id":
                                        relationship.setId(property.getValue());
                                        break;

                                    case "physicalid":
                                        // A relationship keeps its physicalid as its id.
                                        relationship.setId(property.getValue());
                                        break;

                                    case "type":
                                        // Overrides whatever type the Relationship constructor was
                                        // given from the brackets.
                                        relationship.setType(property.getValue());
                                        break;

                                    case "name":
                                        relationship.setType(property.getValue());
                                        break;

                                    case "from":
                                    case "to":

                                        // A bracketed from or to at this level is skipped; a plain
                                        // one addresses the relationship's from or to object,
                                        // which is created empty when the relationship has none
                                        // yet.
                                        if (!fieldToken1.hasBrackets()) {
                                            IBusinessObject businessobject;
                                            if (fieldToken1.token().equals("from")) {
                                                if (!relationship.hasFromBusinessobject()) {
                                                    relationship.setFromBusinessobject(new BusinessObject());
                                                }
                                                businessobject = relationship.getFromBusinessobject();
                                            } else {
                                                //to
                                                if (!relationship.hasToBusinessobject()) {
                                                    relationship.setToBusinessobject(new BusinessObject());
                                                }
                                                businessobject = relationship.getToBusinessobject();
                                            }
                                            // A third token sets one field of that end object,
                                            // with attributes following the multi-value rule.
                                            if (fieldIt.hasNext()) {

                                                MQLPropertyToken fieldToken2 = fieldIt.next();

                                                switch (fieldToken2.beforeBrackets()) {

                                                    case "attribute":

                                                        if (businessobject.hasAttribute(fieldToken2.inBrackets())) {

                                                            businessobject.setAttributeMultivalue(fieldToken2.inBrackets(), property.getValue());

                                                        } else {

                                                            businessobject.setAttribute(fieldToken2.inBrackets(), property.getValue());
                                                        }

                                                        businessobject.resetUpdatedAttributes();
                                                        break;

                                                    case "id":
                                                        businessobject.setId(property.getValue());
                                                        break;

                                                    case "physicalid":
                                                        businessobject.setPhysicalid(property.getValue());
                                                        break;
                                                    case "type":
                                                        businessobject.setType(property.getValue());
                                                        break;

                                                    case "name":
                                                        businessobject.setName(property.getValue());
                                                        break;

                                                    case "revision":
                                                        businessobject.setRevision(property.getValue());
                                                        break;

                                                    case "policy":
                                                        businessobject.setPolicy(property.getValue());
                                                        break;
                                                    case "current":
                                                        businessobject.setCurrent(property.getValue());
                                                        break;
                                                    case "description":
                                                        businessobject.setDescription(property.getValue());
                                                        break;
                                                    default:
                                                        logger.warn("Cannot handle field {}", fieldToken2.token());
                                                        break;
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        logger.warn("Cannot handle field {}", fieldToken1.token());
                                        break;
                                }
                            }
                        }

                        break;

                    // Files are matched by occurrence of the full path only, with no base offset:
                    // the Nth line of a path goes to the Nth file, counting from index 0.
                    case "format":

                        Integer count = fileFieldCount.get(property.getField());

                        if (count == null) {
                            count = 0;
                        }
                        Integer currentCount = count;
                        count = count + 1;
                        fileFieldCount.put(property.getField(), count);
                        List<FCSFile> files = bo.getFiles();
                        int size = files.size();
                        FCSFile file;
                        // Example: format.file.name twice creates files 0 and 1; format.file.size
                        // twice then fills files 0 and 1. A path seen more often than there are
                        // files appends a new file.
                        if (count > size) {
                            file = new FCSFile();
                            files.add(file);

                        } else {
                            // count - 1 turns the one-based count back into a list index.
                            file = files.get(count - 1);
                        }

                        if (fieldIt.hasNext()) {

                            MQLPropertyToken fieldToken1 = fieldIt.next();

                            // Only a second token of exactly file is read further; other second
                            // tokens still claim a file slot but set nothing on it.
                            if (fieldToken1.token().equals("file")) {
                                if (fieldIt.hasNext()) {

                                    MQLPropertyToken fieldToken2 = fieldIt.next();
                                    // Matched on the whole token, brackets included, so
                                    // locationfile[STORE] is recognised as one literal and
                                    // ignored.
                                    switch (fieldToken2.token()) {
                                        case "host":
                                            file.setHost(property.getValue());
                                            break;
                                        case "path":
                                            file.setPath(property.getValue());
                                            break;
                                        case "name":
                                            file.setName(property.getValue());
                                            break;

                                        case "size":
                                            file.setSize(property.getValue());
                                            break;
                                        case "store":
                                            file.setStore(property.getValue());
                                            break;
                                        case "location":
                                            file.setLocation(property.getValue());
                                            break;
                                        case "synchronized":
                                            file.setSynchronized(property.getValue());
                                            break;
                                        case "locationfile[STORE]":
                                            //Ignoring locationfile
                                            break;
                                        case "format":
                                            file.setFormat(property.getValue());
                                            break;
                                        case "capturedfile":
                                            file.setCapturedfile(property.getValue());
                                            break;
                                        case "modified":
                                            file.setModified(property.getValue());
                                            break;
                                        case "modified.generic":
                                            file.setModified(property.getValue());
                                            break;
                                        case "checksum":
                                            file.setChecksum(property.getValue());
                                            break;
                                        case "unavailable":
                                            file.setUnavailable(property.getValue());
                                            break;
                                        default:
                                            logger.warn("Cannot handle file field {}", fieldToken2.token());
                                            break;
                                    }
                                }
                            }
                        }

                        break;

                    default:
                        // Unknown first tokens are logged as errors, while unknown nested tokens
                        // are only warnings; the line is skipped either way.
                        logger.error("Cannot handle field {}", fieldToken.token());
                        break;
                }

            }

        }
    }

    @Override
    protected Object parseRelationshipBis(String type) throws MQLException {

        throw new MQLException("Impossible to handle relationship objects using MQLEntryBus parser");
    }

}
