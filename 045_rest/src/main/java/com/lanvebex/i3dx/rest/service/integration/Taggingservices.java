package com.lanvebex.i3dx.rest.service.integration;

import com.lanvebex.i3dx.rest.service.ReplyBuilder;
import com.lanvebex.i3dx.tag.RDFLiteral;
import com.lanvebex.i3dx.tag.RDFPredicate;
import com.lanvebex.i3dx.tag.RDFResource;
import com.lanvebex.i3dx.tag.Tag;
import com.lanvebex.i3dx.tag.TagFilter;
import com.lanvebex.i3dx.tag.TagManager;
import com.lanvebex.i3dx.taggingservices.JavaIntegrationWrapper;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * <b>Business method handling tagging requests: GET searches for tags,
 * PUT creates a tag. The result is returned serialized as JSON.</b>
 */
public final class Taggingservices extends JavaIntegrationWrapper
{
    /**
     * One logger per class; entry and exit calls below bracket each request for tracing.
     */
    XLogger _logger = XLoggerFactory.getXLogger(Taggingservices.class);


    /**
     * Expects params as {method, criteria names, criteria values}; names[i] pairs with values[i].
     * Returns a one-element array whose slot stays null when the handler returns null or the
     * method is neither GET nor PUT.
     */
    @Override
    protected Object[] doInvoke(Context context, Object[] params) throws Exception
    {
        _logger.entry();

        Object[] ret = new Object[1];

        /**
         * This control test checks that a context with an open session is given
         **/
        if (null != context && context instanceof Context && null !=context.getSession())
        {
            // A non-empty array still has to hold three entries, since indexes 0 to 2 are read
            // below.
            if (null != params && 0 != params.length)
            {

                // Holds the request method (GET or PUT)
                String method = (String) params[0];
                // Holds the criteria names
                String[] names = (String[]) params[1];
                // Holds the criteria values
                String[] values = (String[]) params[2];

                // Names and values are matched by index, so unequal lengths are refused rather
                // than pairing the wrong value with a name.
                if (null != method && null != names && null != values && names.length != 0 && values.length != 0
                        && (names.length == values.length))
                {

                    String result = null;
                    // Method matching ignores case, so "get" and "Get" are handled like "GET".
                    if (method.equalsIgnoreCase("GET"))
                    {
                        // invoke search
                        result = GetMethod(context, names, values);
                        // GetMethod returns null on any exception, including its own "Void
                        // request" and "Inconsistent request" errors, so those reach the caller as
                        // a null slot, not as a thrown error.
                        if (null != result)
                            ret[0] = result;
                    }
                    else if (method.equalsIgnoreCase("PUT"))
                    {
                        // commit and restart the transaction before creating the tag
                        context.commit();
                        // The commit above ends the current transaction; a new one is started here
                        // so createTag runs inside an open update transaction.
                        context.start(true);
                        result = PutMethod(context, names, values);
                        if (null != result)
                            ret[0] = result;
                    }
                    // Any other method value falls through to here and returns the array with a
                    // null slot.
                    _logger.exit();
                    return ret;
                }
                else
                {
                    String info = "Invalid arguments in Input";
                    _logger.error(info);
                    throw new RuntimeException(info);
                }

            }
            else
            {
                String info = "Invalid arguments - The three arguments are mandatory";
                _logger.error(info);
                throw new RuntimeException(info);

            }
        }
        else
        {
            _logger.error("No Context available");
            throw new RuntimeException("No context");
        }
    }

    /**
     * Builds one tag from the name/value pairs, stores it and returns it as JSON. Any exception is
     * logged and rethrown, so the caller sees a failed create as an error.
     */
    private String PutMethod(Context context, String[] names, String[] values)
    {
        try{
        _logger.entry();
        String subject = null;
        String subjectDS = null;
        String predicate = null;
        String object = null;
        String altName = null;
        String objectDS = null;
        String literalValue = null;
        String literalType = null;
    
        // iterate on the names/values to collect the tag parameters
        for (int i = 0; i < names.length; i++)
        {
            String name = names[i];
            String value = values[i];
    
            // Pairs with a null name or value are skipped. A repeated name keeps the last value
            // seen, and names that match none of the keys are ignored.
            if (null != name && null != value)
            {
                // unique identifier of the subject
                if (name.equalsIgnoreCase("subject"))
                {
                    // Every value is URL-decoded, so a "+" in the input becomes a space.
                    subject = URLDecoder.decode(value);
                }
                // unique identifier of the subject's data source
                if (name.equalsIgnoreCase("subjectDataSource"))
                    subjectDS = URLDecoder.decode(value);
                // unique identifier of the tag predicate
                if (name.equalsIgnoreCase("predicate"))
                    predicate = URLDecoder.decode(value);
    
                // unique identifier of the object
                if (name.equalsIgnoreCase("object"))
                    object = URLDecoder.decode(value);
    
                // unique identifier of the object's data source
                if (name.equalsIgnoreCase("objectDataSource"))
                    objectDS = URLDecoder.decode(value);
    
                // literal to associate with the request
                if (name.equalsIgnoreCase("literalValue"))
                {
                    literalValue = URLDecoder.decode(value);
                }
    
                // altName to associate with the request
                if (name.equalsIgnoreCase("altName"))
                    altName = URLDecoder.decode(value);
    
                // literal type for associating a literal to the request
                if (name.equalsIgnoreCase("literalType"))
                    literalType = URLDecoder.decode(value);
            }
        }
    
        // create instances of the subject resource, predicate
        // and object if it's an RDFResource
        RDFResource resSubject = new RDFResource(subject, subjectDS);
        RDFPredicate resPredicate = new RDFPredicate(predicate);
        Tag tag = null;
        // A present object URI makes the tag point to a resource; only then is the literal value
        // and type ignored. With no object, a literal is built even when literalValue is null.
        if (object != null)
        {
            RDFResource resObject = new RDFResource(object, objectDS);
            tag = new Tag(resSubject, resPredicate, resObject, null, altName, null);
        }
        else
        {
            RDFLiteral resLiteral = new RDFLiteral(literalValue, literalType);
            tag = new Tag(resSubject, resPredicate, resLiteral, null, altName, null);
        }
    
        TagManager.createTag(context, tag);
    
        // Wrapped in a set because writeJson takes a collection; the reply holds exactly this one
        // tag.
        Set<Tag> tags = Collections.singleton(tag);
        // Serialize result
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ReplyBuilder.writeJson(tags, null, null, bos);
        String result = bos.toString();
        _logger.exit();
        return result;}
    catch (Exception e){
        _logger.catching(e);
        throw new RuntimeException(e);
    }
    }

    /**
     * Turns the name/value pairs into a TagFilter and returns matching tags as JSON. Validation
     * errors are thrown inside the try, so they are logged and become a null return.
     */
    private String GetMethod(Context context, String[] names, String[] values)
    {
        try{
        _logger.entry();
        StringList listOrderBy = new StringList();
        short resultsLimit = 0;
    
        TagFilter filter = new TagFilter();
    
        // iterate on the names/values to create the search criteria
        for (int i = 0; i < names.length; i++)
        {
            String name = names[i];
            String value = values[i];
    
            if (null != name && null != value)
            {
                // unique identifier of the subject
                if (name.equalsIgnoreCase("subject"))
                {
                    // A comma-separated subject is split into several URIs. Each part is decoded
                    // after splitting, so an encoded comma (%2C) stays inside its URI. Empty parts
                    // are dropped by StringTokenizer.
                    if (value.contains(","))
                    {
                        Set<String> setSubjectURIs = new HashSet<String>();
                        StringTokenizer st = new StringTokenizer(value, ",");
                        String subjectValue = null;
                        // On itere sur chaque objet
                        while (st.hasMoreTokens())
                        {
                            // On decode l'URI de l'objet
                            subjectValue = URLDecoder.decode(st.nextToken());
                            // On l'ajoute au set des subject URI de la requete
                            setSubjectURIs.add(subjectValue);
                        }
                        filter.setSubjectURIs(setSubjectURIs);
                    }
                    else
                    {
                        value = URLDecoder.decode(value);
                        filter.setSubjectURI(value);
                    }
                }
    
                // unique identifier of the subject's data source
                if (name.equalsIgnoreCase("subjectDataSource"))
                {
                    value = URLDecoder.decode(value);
                    filter.setSubjectDataSource(value);
                }
    
                // unique identifier of the tag predicate
                if (name.equalsIgnoreCase("predicate"))
                {
                    value = URLDecoder.decode(value);
                    filter.setPredicateURI(value);
                }
    
                // unique identifier of the object
                if (name.equalsIgnoreCase("object"))
                {
                    value = URLDecoder.decode(value);
                    filter.setObjectURI(value);
                }
    
                // unique identifier of the object's data source
                if (name.equalsIgnoreCase("objectDataSource"))
                {
                    value = URLDecoder.decode(value);
                    filter.setObjectDataSource(value);
                }
    
                // literal to associate with the request
                if (name.equalsIgnoreCase("literalValue"))
                {
                    value = URLDecoder.decode(value);
                    filter.setLiteralValue(value);
                }
    
                // altName to associate with the request
                if (name.equalsIgnoreCase("altName"))
                {
                    value = URLDecoder.decode(value);
                    filter.setAltName(value);
                }
    
                // owner on the tag
                if (name.equalsIgnoreCase("owner"))
                {
                    value = URLDecoder.decode(value);
                    filter.setOwner(value);
                }
    
                // project to associate with the tag
                if (name.equalsIgnoreCase("project"))
                {
                    value = URLDecoder.decode(value);
                    filter.setProject(value);
                }
    
                // organization to associate with the tag
                if (name.equalsIgnoreCase("organization"))
                {
                    value = URLDecoder.decode(value);
                    filter.setOrganization(value);
                }
                // Parsed as an int, then narrowed to short: 40000 becomes -25536. A non-numeric
                // value throws and ends the request with null. Without this pair the limit stays
                // 0.
                if (name.equalsIgnoreCase("resultLimit"))
                {
                    Integer limite = Integer.valueOf(value);
                    if (null != limite)
                        resultsLimit = limite.shortValue();
                }
                if (name.equalsIgnoreCase("modifiedAfter"))
                {
                    // Given in seconds since the epoch and converted to milliseconds, so
                    // 1700000000 becomes 1700000000000 ms.
                    Long modifyTimeStampSec = Long.valueOf(value);
                    if (null != modifyTimeStampSec)
                    {
                        long modifyTimeStampMs = modifyTimeStampSec * 1000;
                        Date datModify = new Date(modifyTimeStampMs);
                        // Despite the key name, this filters on creation date, including tags
                        // created exactly at that instant.
                        filter.setCreationDate(datModify, ">=");
                    }
                }
                if (name.equalsIgnoreCase("orderBy"))
                {
                    // Each non-empty orderBy pair adds one sort key in the order received.
                    if (!value.isEmpty())
                        listOrderBy.add(value);
                }
                if (name.equalsIgnoreCase("caseSensitive"))
                {
                    // Any value other than "true" (ignoring case) gives false.
                    filter.setCaseSensitive(Boolean.valueOf(value));
                }
            }
        }
    
        // search list shouldn't be void
        if (filter.getSubjectURIs() != null || filter.getSubjectDataSource() != null || filter.getPredicateURI() != null
                || filter.getObjectURI() != null || filter.getObjectDataSource() != null || filter.getLiteralValue() != null
                || filter.getAltName() != null || filter.getOwner() != null || filter.getProject() != null
                || filter.getOrganization() != null)
        {
    
            // A tag object is either a literal or a resource, so a literal value together with an
            // object URI or data source is refused.
            if (filter.getLiteralValue() != null
                    && (filter.getObjectDataSource() != null || filter.getObjectURI() != null))
            {
                String info = "Inconsistent request received (object both literal and RDFResource)";
                _logger.error(info);
                throw new RuntimeException(info);
            }
    
            // resultLimit, orderBy and caseSensitive alone do not satisfy the check above; at
            // least one content criterion is needed.
            List<Tag> list = TagManager.searchForTags(context, filter, resultsLimit, listOrderBy);
    
            // Serialize result
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ReplyBuilder.writeJson(list, null, null, bos);
            // bos.toString() decodes the JSON bytes with the platform default charset.
            String result = bos.toString();
            _logger.exit();
            return result;
        }
        else
        {
            String info = "Void request received";
            _logger.error(info);
            throw new RuntimeException(info);
        }}
    catch (Exception e){
        _logger.catching(e);
        return null;
    }
    }


}
