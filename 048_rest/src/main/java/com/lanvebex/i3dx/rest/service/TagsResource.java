/*
 * Serves the /tags REST endpoints that query, create, delete and fetch tags held by TagManager.
 * Every operation first authenticates the request into a matrix context and answers 401 if that
 * fails. It then builds TagFilter criteria or Tag objects from URL-encoded query parameters, or
 * from a JSON or XML body when no selecting parameter is given. When the signature header is
 * present and equals HashUtil.synchroSecurity of the serialized parameters or body, the operation
 * runs directly on the tag store. Otherwise tags are grouped by subject URI and passed to
 * validateUris, which keeps only subjects the user's datasource proxies report as accessible.
 * ReplyBuilder renders the results as streamed JSON or as XML.
 */
package com.lanvebex.i3dx.rest.service;

import com.lanvebex.i3dx.rest.security.DatasourceProxy;
import com.lanvebex.i3dx.rest.security.DatasourceProxyFactory;
import com.lanvebex.i3dx.rest.security.HashUtil;
import com.lanvebex.i3dx.rest.tagentity.TagCriteria;
import com.lanvebex.i3dx.rest.tagentity.TagCriteriaList;
import com.lanvebex.i3dx.tag.RDFLiteral;
import com.lanvebex.i3dx.tag.RDFPredicate;
import com.lanvebex.i3dx.tag.RDFResource;
import com.lanvebex.i3dx.tag.Tag;
import com.lanvebex.i3dx.tag.TagFilter;
import com.lanvebex.i3dx.tag.TagManager;
import com.lanvebex.platform.restServices.RestService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.json.Json;
import javax.json.stream.JsonGenerator;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.Encoded;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import matrix.util.StringList;

import org.apache.commons.io.IOUtils;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/tags")
@Encoded
public class TagsResource extends TagRestService
{
  /**
   * Logger used for 401/400 diagnostics, debug traces of the signature header, and exceptions that
   * end as 500 responses.
   */
  private final XLogger _logger = XLoggerFactory.getXLogger(this.getClass());
  /**
   * Name of the request header that carries a signature. When it is present and matches, the
   * handlers skip the per-subject access check done by validateUris and use the tag store results
   * as they are.
   */
  private static final String SECURITY_HEADER_NAME = "6WTagsSecuritySignature";

  /**
   * JSON variant of the tag query. The two time bounds are epoch seconds and are turned into Date
   * values downstream. All work is delegated with jsonOutput set to true.
   */
  @GET
  @Produces({"application/ds-json", MediaType.APPLICATION_JSON})
  public Response getExplicitTags_JSONOutput(@Context HttpServletRequest httpRequest, @QueryParam("subject") String subject_encoded, @QueryParam("subjectDataSource") String subjectDataSource_encoded, @QueryParam("predicate") String predicate_encoded, @QueryParam("object") String object_encoded, @QueryParam("objectDataSource") String objectDataSource_encoded, @QueryParam("literalValue") String literalValue_encoded,
      @QueryParam("altName") String altName_encoded, @QueryParam("owner") String owner, @QueryParam("project") String project,
      @QueryParam("organization") String organization, @QueryParam("orderBy") String orderBy_encoded,
      @QueryParam("resultLimit") Integer resultLimit,
      @QueryParam("caseSensitive") Boolean caseSensitive,
      @QueryParam("subjectModifiedAfter") Long modifiedAfter, // epoch time in seconds
      @QueryParam("subjectModifiedBefore") Long modifiedBefore) // epoch time in seconds
  {
    return getExplicitTags_internal(httpRequest, subject_encoded, subjectDataSource_encoded, predicate_encoded, object_encoded, objectDataSource_encoded, literalValue_encoded, altName_encoded, owner, project, organization,
        orderBy_encoded, resultLimit, caseSensitive, modifiedAfter, modifiedBefore, true);
  }

  /**
   * XML variant of the same query. The qs=0.9 quality factor lowers its rank, so a client
   * accepting both JSON and XML is routed to the JSON method.
   */
  @GET
  @Produces(MediaType.APPLICATION_XML + "; qs=0.9")
  public Response getExplicitTags_XMLOutput(@Context HttpServletRequest httpRequest, @QueryParam("subject") String subject_encoded, @QueryParam("subjectDataSource") String subjectDataSource_encoded, @QueryParam("predicate") String predicate_encoded, @QueryParam("object") String object_encoded, @QueryParam("objectDataSource") String objectDataSource_encoded, @QueryParam("literalValue") String literalValue_encoded,
      @QueryParam("altName") String altName_encoded, @QueryParam("owner") String owner, @QueryParam("project") String project,
      @QueryParam("organization") String organization, @QueryParam("orderBy") String orderBy_encoded,
      @QueryParam("resultLimit") Integer resultLimit,
      @QueryParam("caseSensitive") Boolean caseSensitive,
      @QueryParam("subjectModifiedAfter") Long modifiedAfter, // epoch time in seconds
      @QueryParam("subjectModifiedBefore") Long modifiedBefore) // epoch time in seconds
  {
    return getExplicitTags_internal(httpRequest, subject_encoded, subjectDataSource_encoded, predicate_encoded, object_encoded, objectDataSource_encoded, literalValue_encoded, altName_encoded, owner, project, organization,
        orderBy_encoded, resultLimit, caseSensitive, modifiedAfter, modifiedBefore, false);
  }

  /**
   * Shared query logic for GET, and for POST when selection parameters are present. It
   * authenticates, validates and decodes the parameters into a single TagFilter, and searches
   * through either the signed or the access-checked path. It then renders the validated tags
   * together with foundTags in the requested format.
   */
  private Response getExplicitTags_internal(HttpServletRequest httpRequest, String subject_encoded, String subjectDataSource_encoded, String predicate_encoded, String object_encoded, String objectDataSource_encoded, String literalValue_encoded,
      String altName_encoded, String owner, String project, String organization, String orderBy_encoded,
      Integer resultLimit,
      Boolean caseSensitive,
      Long modifiedAfter, // epoch time in seconds
      Long modifiedBefore, // epoch time in seconds
      boolean jsonOutput)
  {
    // Overwrites the service name even when reached from the POST handler, so delegated POST
    // requests are reported under the query name.
    RestService.declareServiceName("resources/6w/tags/query");
    matrix.db.Context context = null;

    try
    {
      // Any authentication exception is logged and swallowed. The context then stays null and the
      // request ends with the 401 below.
      context = authenticate(httpRequest);
    }
    catch (Exception e)
    {
      _logger.catching(e);
      _logger.warn("Got exception: {}", e.toString());
    }

    // A null context covers both a thrown exception and authenticate returning null.
    if (null == context)
    {
      _logger.warn("Context is null, returning error 401 - Unauthorized status");
      return Response.status(401).build();
    }

    try
    {
      // At least one selection parameter is required. orderBy, resultLimit, caseSensitive and the
      // two time bounds do not count, so a request carrying only resultLimit=5 gets 400.
      if (null == subject_encoded && null == subjectDataSource_encoded && null == predicate_encoded && null == object_encoded && null == objectDataSource_encoded && null == literalValue_encoded && null == altName_encoded && null == owner && null == project
          && null == organization)
      {
        _logger.warn("Void request received, returning error code 400");
        return Response.status(400).build();
      }

      // A tag object is either a literal or an RDF resource, so a literal value combined with an
      // object URI or object datasource is rejected.
      if (null != literalValue_encoded && (null != objectDataSource_encoded || null != object_encoded))
      {
        _logger.warn("Inconsistent request received (object both literal and RDFResource");
        return Response.status(400).build();
      }

      // The filter collects every supplied criterion. Parameters left null leave the matching
      // filter field unset.
      final TagFilter filter = new TagFilter();

      if (null != subject_encoded)
      {
        // Splitting happens on the still-encoded text, so an encoded comma stays inside one URI.
        // For example, "a,b%2Cc" yields tokens "a" and "b%2Cc", which decode to "a" and "b,c".
        if (subject_encoded.contains(","))
        {
          final Set<String> subjectURIs = new HashSet<>();
          final StringTokenizer st = new StringTokenizer(subject_encoded, ",");
          String nextToken = null;
          while (st.hasMoreTokens())
          {
            // The single-argument decode uses the platform default charset. Each token is trimmed
            // so that spaces around commas do not become part of a URI.
            nextToken = URLDecoder.decode(st.nextToken());
            if (null != nextToken)
            {
              nextToken = nextToken.trim();
            }
            // The HashSet drops duplicates after trimming, so "x, x" produces one subject URI.
            subjectURIs.add(nextToken);
          }
          filter.setSubjectURIs(subjectURIs);
        }
        else
        {
          String subjectURI = URLDecoder.decode(subject_encoded);
          if (null != subjectURI)
          {
            subjectURI = subjectURI.trim();
          }
          // A single subject goes through setSubjectURI rather than a one-element set.
          filter.setSubjectURI(subjectURI);
        }
      }

      if (null != subjectDataSource_encoded)
      {
        // Each value is decoded first and then trimmed, so leading or trailing spaces encoded as
        // "+" or "%20" are removed as well.
        filter.setSubjectDataSource(URLDecoder.decode(subjectDataSource_encoded).trim());
      }

      if (null != predicate_encoded)
      {
        filter.setPredicateURI(URLDecoder.decode(predicate_encoded).trim());
      }

      if (null != object_encoded)
      {
        filter.setObjectURI(URLDecoder.decode(object_encoded).trim());
      }

      if (null != objectDataSource_encoded)
      {
        filter.setObjectDataSource(URLDecoder.decode(objectDataSource_encoded).trim());
      }

      if (null != literalValue_encoded)
      {
        filter.setLiteralValue(URLDecoder.decode(literalValue_encoded).trim());
      }

      if (null != altName_encoded)
      {
        filter.setAltName(URLDecoder.decode(altName_encoded).trim());
      }

      // Owner, project and organization are decoded and trimmed like the other values, even though
      // their parameter names lack the _encoded suffix.
      if (null != owner)
      {
        filter.setOwner(URLDecoder.decode(owner).trim());
      }

      if (null != project)
      {
        filter.setProject(URLDecoder.decode(project).trim());
      }

      if (null != organization)
      {
        filter.setOrganization(URLDecoder.decode(organization).trim());
      }

      // 0 is passed to the search when no limit is given. shortValue keeps only the low 16 bits,
      // so 70000 becomes 4464 and 40000 becomes -25536.
      short resMax = 0;
      if (null != resultLimit)
      {
        resMax = resultLimit.shortValue();
      }

      // orderBy is passed as a single entry and is not URL-decoded. An empty string is treated the
      // same as an absent value.
      final StringList slOrderBy = new StringList();
      if (!(null == orderBy_encoded || orderBy_encoded.isEmpty()))
      {
        slOrderBy.add(orderBy_encoded);
      }

      // caseSensitive is applied only when given; otherwise the filter keeps its own setting.
      if (null != caseSensitive)
      {
        filter.setCaseSensitive(caseSensitive);
      }

      if (null != modifiedAfter)
      {
        // Converts seconds to milliseconds for Date; 1700000000 becomes 1700000000000 ms.
        final long time = modifiedAfter * 1000L;
        filter.setSubjectModifiedAfter(new Date(time));
      }

      if (null != modifiedBefore)
      {
        final long time = modifiedBefore * 1000L;
        filter.setSubjectModifiedBefore(new Date(time));
      }

      // The same list is passed to TagManager.searchForTags and later to ReplyBuilder alongside
      // the validated tags.
      final List<Tag> foundTags = new LinkedList<>();
      Set<Tag> validatedInputTags = null;

      // The header value is compared against a signature computed over the serialized query
      // parameters.
      String securityHeaderValue = httpRequest.getHeader(SECURITY_HEADER_NAME);
      // Produces a key-sorted "k=v&k=v" string, or null when nothing remains after excluded keys
      // are dropped.
      final String parameters = serializeParameters(httpRequest.getParameterMap());

      // The signed path needs both the header and a non-null parameter string. A header sent with
      // no usable parameters falls through to the access-checked path.
      if (null != securityHeaderValue && null != parameters)
      {
        _logger.debug(SECURITY_HEADER_NAME + " : {}", securityHeaderValue);

        // On a match, the search result is used without calling validateUris.
        if (securityHeaderValue.equals(HashUtil.synchroSecurity(parameters)))
        {
          // the request has not been tampered with
          // security checks are done server side

          validatedInputTags = new HashSet<>(TagManager.searchForTags(context, filter, resMax, slOrderBy, foundTags));
        }
        else
        {
          // A mismatching signature ends the request with 401. There is no fallback to the
          // access-checked path.
          _logger.warn("invalid " + SECURITY_HEADER_NAME + " header, returning error 401 - Unauthorized status");
          return Response.status(401).build();
        }
      }
      else
      {
        // request was not sent by a server
        // we have to verify if the client has the right to read the tags

        final Set<Tag> tagSet = new HashSet<>(TagManager.searchForTags(context, filter, resMax, slOrderBy, foundTags));
        // Groups results by subject URI, because validateUris asks the datasource proxies about
        // subjects and returns whole groups.
        final Map<String, Set<Tag>> tagsBySubjectURI = new HashMap<>();

        // building input tags
        for (Tag current : tagSet)
        {
          final String subjectURI = current.getSubject().getRDFUri();
          // The set is fetched or created, then put back on every iteration. Re-putting an
          // existing set is harmless.
          Set<Tag> tags = tagsBySubjectURI.get(subjectURI);

          if (null == tags)
          {
            tags = new HashSet<>(1);
          }

          tags.add(current);
          tagsBySubjectURI.put(subjectURI, tags);
        }

        // The result keeps only the tags whose subject URI a proxy reported as accessible to the
        // current tenant and user.
        validatedInputTags = validateUris(context, tagsBySubjectURI);
      }

      // The JSON and XML methods differ only in this flag.
      if (jsonOutput)
      {
        return Response.ok(ReplyBuilder.buildJsonStreamingOutput(validatedInputTags, null, foundTags)).build();
      }
      return Response.ok(ReplyBuilder.build(validatedInputTags, foundTags)).build();
    }
    catch (Exception e)
    {
      _logger.catching(e);
      return Response.serverError().entity(e.toString()).build();
    }
  }

  /**
   * POST query answering in XML. Criteria come from the body unless selection parameters are
   * present in the query string.
   */
  @POST
  @Consumes({"application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @Produces(MediaType.APPLICATION_XML + "; qs=0.9")
  public Response getExplicitTagsUsingPost_XMLOutput(@Context HttpServletRequest httpRequest, @QueryParam("subject") String subject, @QueryParam("subjectDataSource") String subjectDataSource, @QueryParam("predicate") String predicate, @QueryParam("object") String object, @QueryParam("objectDataSource") String objectDataSource,
      @QueryParam("literalValue") String literalValue, @QueryParam("altName") String altName, @QueryParam("owner") String owner, @QueryParam("project") String project, @QueryParam("organization") String organization, @QueryParam("orderBy") String orderBy, @QueryParam("resultLimit") Integer resultLimit, @QueryParam("caseSensitive") Boolean caseSensitive, @QueryParam("subjectModifiedAfter") Long modifiedAfter,
      @QueryParam("subjectModifiedBefore") Long modifiedBefore)
  {
    return getExplicitTagsUsingPost_internal(httpRequest, subject, subjectDataSource, predicate, object, objectDataSource, literalValue, altName, owner, project, organization, orderBy, resultLimit, caseSensitive, modifiedAfter, modifiedBefore, false);
  }

  /**
   * POST query answering in JSON. It shares the same internal logic as the XML variant.
   */
  @POST
  @Consumes({"application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
  @Produces({"application/ds-json", MediaType.APPLICATION_JSON})
  public Response getExplicitTagsUsingPost_JSONOutput(@Context HttpServletRequest httpRequest, @QueryParam("subject") String subject, @QueryParam("subjectDataSource") String subjectDataSource, @QueryParam("predicate") String predicate, @QueryParam("object") String object, @QueryParam("objectDataSource") String objectDataSource,
      @QueryParam("literalValue") String literalValue, @QueryParam("altName") String altName, @QueryParam("owner") String owner, @QueryParam("project") String project, @QueryParam("organization") String organization, @QueryParam("orderBy") String orderBy, @QueryParam("resultLimit") Integer resultLimit, @QueryParam("caseSensitive") Boolean caseSensitive, @QueryParam("subjectModifiedAfter") Long modifiedAfter,
      @QueryParam("subjectModifiedBefore") Long modifiedBefore)
  {
    return getExplicitTagsUsingPost_internal(httpRequest, subject, subjectDataSource, predicate, object, objectDataSource, literalValue, altName, owner, project, organization, orderBy, resultLimit, caseSensitive, modifiedAfter, modifiedBefore, true);
  }

  /**
   * Runs one search per filter found in the body and merges the validated results. When any
   * selection parameter is given, it delegates entirely to the GET logic and ignores the body.
   */
  private Response getExplicitTagsUsingPost_internal(HttpServletRequest httpRequest, String subject, String subjectDataSource, String predicate, String object, String objectDataSource, String literalValue, String altName,
      String owner,
      String project, String organization, String orderBy, Integer resultLimit, Boolean caseSensitive, Long modifiedAfter,
      Long modifiedBefore, boolean jsonOutput)
  {
    RestService.declareServiceName("resources/6w/tags/get");
    matrix.db.Context context = null;

    try
    {
      context = authenticate(httpRequest);
    }
    catch (Exception e)
    {
      _logger.catching(e);
      _logger.warn("Got exception: {}", e.toString());
    }

    if (null == context)
    {
      _logger.warn("Context is null, returning error 401 - Unauthorized status");
      return Response.status(401).build();
    }

    try
    {
      // Union of validated tags across all filters; this is what gets returned.
      Set<Tag> validatedOutputTags = new HashSet<>();
      Set<Tag> validatedInputTags = null;

      final List<Tag> foundTags = new LinkedList<>();

      // Only this set of ten parameters decides whether the body is read. Formatting and limit
      // parameters alone still lead to body parsing.
      if (null == subject && null == subjectDataSource && null == predicate && null == object && null == objectDataSource && null == literalValue && null == altName && null == owner && null == project && null == organization)
      {

        final ServletInputStream inputStream = httpRequest.getInputStream();
        Reader in = null;

        final String securityHeaderValue = httpRequest.getHeader(SECURITY_HEADER_NAME);
        try
        {
          String requestBody = null;

          // With a signature header, the body is read fully into a String so the same text can be
          // both parsed and hashed. Without one, it is streamed straight into the parser.
          if (null != securityHeaderValue)
          {
            requestBody = IOUtils.toString(inputStream);
            in = new StringReader(requestBody);
          }
          else
          {
            in = new InputStreamReader(inputStream);
          }

          List<TagFilter> filters = null;
          // An XML content type is parsed with JAXB into TagCriteria and converted through
          // CreateQueryBuilder. Any other content type goes to the JSON filter parser.
          if (httpRequest.getContentType().contains(MediaType.APPLICATION_XML))
          {
            List<TagCriteria> criterias = ((TagCriteriaList) unmarshalXML(TagCriteriaList.class, in)).getTag();
            filters = new ArrayList<>(criterias.size());
            for (TagCriteria tagCriteria : criterias)
            {
              filters.add(CreateQueryBuilder.buildTagCriteria(tagCriteria));
            }
          }
          else
          {
            filters = RequestParser.unmarshalFilters(in);
          }

          // Query parameters are appended to the body text, so the signature covers both. For
          // example, body B with orderBy=name is hashed as B + "orderBy=name".
          final String parameters = serializeParameters(httpRequest.getParameterMap());
          if (null != parameters)
          {
            requestBody += parameters;
          }

          // Each filter is searched separately and its results are added to the union. foundTags
          // accumulates across all iterations.
          for (TagFilter filter : filters)
          {
            final String literalValue_T = filter.getLiteralValue();
            final String objectDataSource_T = filter.getObjectDataSource();
            final String objectURI_T = filter.getObjectURI();

            // The literal/resource conflict is checked per filter. A 400 here discards results
            // already gathered from earlier filters.
            if (null != literalValue_T && (null != objectDataSource_T || null != objectURI_T))
            {
              _logger.warn("Inconsistent request received (object both literal and RDFResource");
              return Response.status(400).build();
            }

            // resMax and the ordering are rebuilt identically on every iteration from the same
            // query parameters.
            short resMax = 0;
            if (null != resultLimit)
            {
              resMax = resultLimit.shortValue();
            }

            final StringList slOrderBy = new StringList();
            if (!(null == orderBy || orderBy.isEmpty()))
            {
              slOrderBy.add(orderBy);
            }

            if (null != caseSensitive)
            {
              // A query-level caseSensitive overrides whatever the body set for this filter.
              filter.setCaseSensitive(caseSensitive);
            }

            if (null != securityHeaderValue)
            {
              _logger.debug(SECURITY_HEADER_NAME + " : {}", securityHeaderValue);

              // The signature is recomputed against the combined body and parameters for every
              // filter. A mismatch on the first filter stops everything with 401.
              if (securityHeaderValue.equals(HashUtil.synchroSecurity(requestBody)))
              {
                // the request has not been tampered with
                // security checks are done server side

                validatedInputTags = new HashSet<>(TagManager.searchForTags(context, filter, resMax, slOrderBy, foundTags));
              }
              else
              {
                _logger.warn("invalid " + SECURITY_HEADER_NAME + " header, returning error 401 - Unauthorized status");
                return Response.status(401).build();
              }
            }
            else
            {
              // request was not sent by a server
              // we have to verify if the client has the right to read the tags

              final Set<Tag> tagSet = new HashSet<>(TagManager.searchForTags(context, filter, resMax, slOrderBy, foundTags));
              final Map<String, Set<Tag>> tagsBySubjectURI = new HashMap<>();

              // building input tags
              for (Tag current : tagSet)
              {
                final String subjectURI = current.getSubject().getRDFUri();
                Set<Tag> tags = tagsBySubjectURI.get(subjectURI);

                if (null == tags)
                {
                  tags = new HashSet<>(1);
                }

                tags.add(current);
                tagsBySubjectURI.put(subjectURI, tags);
              }

              validatedInputTags = validateUris(context, tagsBySubjectURI);
            }

            // Set union, so a tag matched by two filters appears once.
            validatedOutputTags.addAll(validatedInputTags);

            // The loop stops only once the union exceeds the limit, so the reply can go over it.
            // With resultLimit=10, filters yielding 8 and then 5 new tags give 13 > 10, the loop
            // breaks, and all 13 are returned.
            if (null != resultLimit && validatedOutputTags.size() > resMax)
            {
              break;
            }
          }
          if (jsonOutput)
          {
            return Response.ok(ReplyBuilder.buildJsonStreamingOutput(validatedOutputTags, null, foundTags)).build();
          }
          return Response.ok(ReplyBuilder.build(validatedOutputTags, foundTags)).build();
        }
        finally
        {
          // Closes whichever reader was created, whether it wraps the buffered body string or the
          // servlet input stream.
          if (null != in)
          {
            in.close();
          }
        }
      }
      else
      {
        // Selection parameters take precedence over the body, which is never read on this branch.
        return getExplicitTags_internal(httpRequest, subject, subjectDataSource, predicate, object, objectDataSource, literalValue, altName, owner, project, organization, orderBy, resultLimit, caseSensitive, modifiedAfter, modifiedBefore,
            jsonOutput);
      }
    }
    catch (Exception e)
    {
      _logger.catching(e);
      return Response.serverError().entity(e.toString()).build();
    }
  }

  /**
   * Client-facing delete. Passing TRUE enables the strict checks in delTags: subject, predicate
   * and object are all required, and no trailing "*" is allowed.
   */
  @DELETE
  @Consumes({"application/ds-json", MediaType.APPLICATION_JSON})
  public Response deleteTags(@Context HttpServletRequest httpRequest, @QueryParam("subject") String subject_encoded, @QueryParam("subjectDataSource") String subjectDataSource_encoded, @QueryParam("predicate") String predicate_encoded, @QueryParam("object") String object_encoded, @QueryParam("objectDataSource") String objectDataSource_encoded, @QueryParam("literalValue") String literalValue_encoded,
      @QueryParam("caseSensitive") Boolean caseSensitive)
  {
    RestService.declareServiceName("resources/6w/tags/delete");
    try
    {
      return delTags(httpRequest, subject_encoded, subjectDataSource_encoded, predicate_encoded, object_encoded, objectDataSource_encoded, literalValue_encoded, caseSensitive, Boolean.TRUE);
    }
    catch (Exception e)
    {
      _logger.catching(e);
      return Response.serverError().entity(e.toString()).build();
    }
  }

  /**
   * Delete variant under /server2server. Passing FALSE skips the completeness and wildcard checks,
   * while the signature and access rules still apply.
   */
  @DELETE
  @Path("/server2server")
  @Consumes({"application/ds-json", MediaType.APPLICATION_JSON})
  public Response deleteTagsFromServer(@Context HttpServletRequest httpRequest, @QueryParam("subject") String subject_encoded, @QueryParam("subjectDataSource") String subjectDataSource_encoded, @QueryParam("predicate") String predicate_encoded, @QueryParam("object") String object_encoded, @QueryParam("objectDataSource") String objectDataSource_encoded, @QueryParam("literalValue") String literalValue_encoded,
      @QueryParam("caseSensitive") Boolean caseSensitive)
  {
    RestService.declareServiceName("resources/6w/tags/server2server/delete");
    try
    {
      return delTags(httpRequest, subject_encoded, subjectDataSource_encoded, predicate_encoded, object_encoded, objectDataSource_encoded, literalValue_encoded, caseSensitive, Boolean.FALSE);
    }
    catch (Exception e)
    {
      _logger.catching(e);
      return Response.serverError().entity(e.toString()).build();
    }
  }

  /**
   * Collects tag ids to delete, either from body filters or from the query parameters, using the
   * signed or access-checked path. It deletes them all at once and reports refused tags in a JSON
   * body.
   */
  private Response delTags(HttpServletRequest request, String subject_encoded, String subjectDataSource_encoded, String predicate_encoded, String object_encoded, String objectDataSource_encoded, String literalValue_encoded, Boolean caseSensitive, Boolean clientRequest)
  {
    matrix.db.Context context = null;

    try
    {
      context = authenticate(request);
    }
    catch (Exception e)
    {
      _logger.catching(e);
      _logger.warn("Got exception: {}", e.toString());
    }

    if (null == context)
    {
      _logger.warn("Context is null, returning error 401 - Unauthorized status");
      return Response.status(401).build();
    }

    try
    {
      List<String> tagIds = null;
      // Filled by searchForTagsWithSecurity with tags whose subject failed access validation;
      // these are reported but not deleted.
      Set<Tag> invalidTags = new HashSet<>();
      String requestBody = null;
      final String securityHeaderValue = request.getHeader(SECURITY_HEADER_NAME);

      // The body is used only when none of the six selection parameters are present.
      if (null == subject_encoded && null == subjectDataSource_encoded && null == predicate_encoded && null == object_encoded && null == objectDataSource_encoded && null == literalValue_encoded)
      {

        final ServletInputStream inputStream = request.getInputStream();
        List<TagFilter> filters;

        // The body is buffered only when a signature must be checked against it. In that case
        // requestBody stays non-null and enables the signed branch below.
        if (null != securityHeaderValue)
        {
          requestBody = IOUtils.toString(inputStream);
          filters = RequestParser.unmarshalFilters(new StringReader(requestBody));
        }
        else
        {
          filters = RequestParser.unmarshalFilters(new InputStreamReader(inputStream));
        }

        tagIds = new ArrayList<>();
        for (TagFilter filter : filters)
        {
          final String literalValue_t = filter.getLiteralValue();
          final String objectDataSource_t = filter.getObjectDataSource();
          final String objectURI_t = filter.getObjectURI();
          final String predicateURI_t = filter.getPredicateURI();
          final Set<String> subjectURIs = filter.getSubjectURIs();

          if (null != literalValue_t && (null != objectDataSource_t || null != objectURI_t))
          {
            _logger.warn("Inconsistent request received (object both literal and RDFResource");
            return Response.status(400).build();
          }

          // This is a reference comparison. It works because both callers pass the Boolean.TRUE or
          // Boolean.FALSE constants.
          if (Boolean.TRUE == clientRequest)
          {
            // Every subject URI must be present and free of a trailing "*", so client deletes
            // cannot target subjects by pattern.
            for (String currentSubjectURI : subjectURIs)
            {
              if (null == currentSubjectURI)
              {
                _logger.warn("Inconsistent request received (You have to specify : subject, predicate and object)");
                return Response.status(400).build();
              }
              if (currentSubjectURI.endsWith("*"))
              {
                _logger.warn("Inconsistent request received (You have to specify : subject, predicate and object whithout '*')");
                return Response.status(400).build();
              }
            }

            // A client delete must name a subject set, a predicate, and either a literal or an
            // object URI.
            if (null == subjectURIs || null == predicateURI_t || (null == literalValue_t && null == objectURI_t))
            {
              _logger.warn("Inconsistent request received (You have to specify : subject, predicate and object)");
              return Response.status(400).build();
            }

            // An empty subject set, or a trailing "*" on the predicate, the literal or the object
            // URI, is rejected.
            if (subjectURIs.isEmpty() || predicateURI_t.endsWith("*") || (null != literalValue_t && literalValue_t.endsWith("*")) || (null != objectURI_t && objectURI_t.endsWith("*")))
            {
              _logger.warn("Inconsistent request received (You have to specify : subject, predicate and object whithout '*')");
              return Response.status(400).build();
            }
          }

          if (null != caseSensitive)
          {
            filter.setCaseSensitive(caseSensitive);
          }

          // The signature here covers the body alone. Unlike the POST query, query parameters are
          // not appended.
          if (null != securityHeaderValue && null != requestBody)
          {
            _logger.debug(SECURITY_HEADER_NAME + " : {}", securityHeaderValue);

            if (securityHeaderValue.equals(HashUtil.synchroSecurity(requestBody)))
            {
              // the request has not been tampered with
              // security checks are done server side

              tagIds.addAll(TagManager.searchForTagIds(context, filter, (short) 0, new StringList()));
            }
            else
            {
              _logger.warn("invalid " + SECURITY_HEADER_NAME + " header, returning error 401 - Unauthorized status");
              return Response.status(401).build();
            }
          }
          else
          {
            // request was not sent by a server
            // we have to verify if the client has the right to delete the tags

            tagIds.addAll(searchForTagsWithSecurity(context, filter, invalidTags));
          }
        }
      }
      else
      {
        final TagFilter filter = new TagFilter();

        // The query-parameter path applies the same literal versus resource conflict check as the
        // query handler.
        if (null != literalValue_encoded && (null != objectDataSource_encoded || null != object_encoded))
        {
          _logger.warn("Inconsistent request received (object both literal and RDFResource");
          return Response.status(400).build();
        }

        if (Boolean.TRUE == clientRequest)
        {
          // Required fields and the "*" checks are tested on the raw, still-encoded values, before
          // decoding.
          if (null == subject_encoded || null == predicate_encoded || (null == literalValue_encoded && null == object_encoded))
          {
            _logger.warn("Inconsistent request received (You have to specify : subject, predicate and object)");
            return Response.status(400).build();
          }

          if (subject_encoded.endsWith("*") || predicate_encoded.endsWith("*") || (null != literalValue_encoded && literalValue_encoded.endsWith("*")) || (null != object_encoded && object_encoded.endsWith("*")))
          {
            _logger.warn("Inconsistent request received (You have to specify : subject, predicate and object whithout '*')");
            return Response.status(400).build();
          }
        }

        if (null != caseSensitive)
        {
          filter.setCaseSensitive(caseSensitive);
        }

        // Values are decoded but not trimmed here, unlike in the query handler.
        if (null != subject_encoded)
        {
          if (subject_encoded.contains(","))
          {
            final Set<String> subjectURIs = new HashSet<>();
            final StringTokenizer st = new StringTokenizer(subject_encoded, ",");
            while (st.hasMoreTokens())
            {
              subjectURIs.add(URLDecoder.decode(st.nextToken()));
            }
            filter.setSubjectURIs(subjectURIs);
          }
          else
          {
            filter.setSubjectURI(URLDecoder.decode(subject_encoded));
          }
        }

        if (null != subjectDataSource_encoded)
        {
          filter.setSubjectDataSource(URLDecoder.decode(subjectDataSource_encoded));
        }

        if (null != predicate_encoded)
        {
          filter.setPredicateURI(URLDecoder.decode(predicate_encoded));
        }

        if (null != object_encoded)
        {
          filter.setObjectURI(URLDecoder.decode(object_encoded));
        }

        if (null != objectDataSource_encoded)
        {
          filter.setObjectDataSource(URLDecoder.decode(objectDataSource_encoded));
        }

        if (null != literalValue_encoded)
        {
          filter.setLiteralValue(URLDecoder.decode(literalValue_encoded));
        }

        // The signature covers the sorted query string, with proxyticket and service excluded.
        final String parameters = serializeParameters(request.getParameterMap(), true);

        if (null != securityHeaderValue && null != parameters)
        {
          _logger.debug(SECURITY_HEADER_NAME + " : {}", securityHeaderValue);

          if (securityHeaderValue.equals(HashUtil.synchroSecurity(parameters)))
          {
            // the request has not been tampered with

            // security checks are done server side
            tagIds = TagManager.searchForTagIds(context, filter, (short) 0, new StringList());
          }
          else
          {
            _logger.warn("invalid " + SECURITY_HEADER_NAME + " header, returning error 401 - Unauthorized status");
            return Response.status(401).build();
          }
        }
        else
        {
          // request was not sent by a server
          // we have to verify if the client has the right to delete the tags

          tagIds = searchForTagsWithSecurity(context, filter, invalidTags);
        }
      }

      // All collected ids are deleted in one call. The list may be empty when nothing matched or
      // nothing was accessible.
      TagManager.deleteTags(context, tagIds);

      // When some tags were refused, the reply is 200 with a JSON body: "results" holds the number
      // of deleted ids, "success" is true, and "data" lists the errors. Otherwise the reply is 204
      // with no body.
      if (!invalidTags.isEmpty())
      {
        // The anonymous StreamingOutput needs an effectively final reference to the id list.
        final List<String> tagIdsCopy = tagIds;
        final Response ret = Response.ok(new StreamingOutput()
        {
          @Override
          public void write(OutputStream outStream) throws IOException, WebApplicationException
          {
            // try-with-resources closes the generator when writing ends, which also finishes the
            // JSON document.
            try (final JsonGenerator jsonGenerator = Json.createGenerator(outStream))
            {
              jsonGenerator.writeStartObject();
              jsonGenerator.write("results", tagIdsCopy.size());
              jsonGenerator.write("success", true);
              jsonGenerator.writeStartArray("data");
              ReplyBuilder.writeJsonErrorInDataArray(invalidTags, jsonGenerator);
              jsonGenerator.writeEnd();
              jsonGenerator.writeEnd();
            }
          }
        }).build();
        return ret;
      }

      return Response.status(204).build();
    }
    catch (Exception e)
    {
      _logger.catching(e);
      return Response.serverError().entity(e.toString()).build();
    }
  }

  /**
   * Searches with no limit, groups results by subject URI, and validates them through
   * validateUris. It returns the ids of accessible tags and adds every tag of a refused subject to
   * invalidTags. For example, if subject A holds t1 and t2 and A is not accessible, both t1 and t2
   * land in invalidTags and neither id is returned.
   */
  private List<String> searchForTagsWithSecurity(matrix.db.Context context, TagFilter filter, Set<Tag> invalidTags) throws Exception
  {
    List<String> tagIds;
    final Set<Tag> tagSet = new HashSet<>(TagManager.searchForTags(context, filter, (short) 0, new StringList()));

    final Map<String, Set<Tag>> tagsBySubjectURI = new HashMap<>();

    // building input tags
    for (Tag current : tagSet)
    {
      final String subjectURI = current.getSubject().getRDFUri();
      Set<Tag> tags = tagsBySubjectURI.get(subjectURI);

      if (null == tags)
      {
        tags = new HashSet<>(1);
      }

      tags.add(current);
      tagsBySubjectURI.put(subjectURI, tags);
    }

    final Set<Tag> validatedTags = validateUris(context, tagsBySubjectURI);
    tagIds = new ArrayList<>();

    for (Tag current : validatedTags)
    {
      tagIds.add(current.getTagID());
    }

    for (Map.Entry<String, Set<Tag>> current : tagsBySubjectURI.entrySet())
    {
      // A subject group counts as refused unless all of its tags were validated. In that case the
      // whole group is reported.
      if (!validatedTags.containsAll(current.getValue()))
      {
        invalidTags.addAll(current.getValue());
      }
    }
    return tagIds;
  }

  /**
   * Creates tags either from a JSON body, when none of the eight tag parameters are given, or as a
   * single tag built from the query parameters. It answers 201 with the created ids, or 400
   * listing the refused tags.
   */
  @PUT
  @Consumes({"application/ds-json", MediaType.APPLICATION_JSON})
  @Produces({"application/ds-json", MediaType.APPLICATION_JSON})
  public Response createNewTags(@Context HttpServletRequest httpRequest, @QueryParam("subject") String subject, @QueryParam("subjectDataSource") String subjectDataSource, @QueryParam("predicate") String predicate, @QueryParam("object") String object, @QueryParam("altName") String altName, @QueryParam("objectDataSource") String objectDataSource, @QueryParam("literalValue") String literalValue,
      @QueryParam("literalType") String literalType)
  {
    RestService.declareServiceName("resources/6w/tags/put");
    matrix.db.Context context = null;

    try
    {
      context = authenticate(httpRequest);
    }
    catch (Exception e)
    {
      _logger.catching(e);
      _logger.warn("Got exception: {}", e.toString());
    }

    if (null == context)
    {
      _logger.warn("Context is null, returning error 401 - Unauthorized status");
      return Response.status(401).build();
    }

    try
    {
      // Keys of the map returned by TagManager.createTags. It stays null when nothing is created
      // on the parameter path.
      Collection<String> createdIds = null;
      String requestBody = null;

      final String securityHeaderValue = httpRequest.getHeader(SECURITY_HEADER_NAME);
      Set<Tag> validatedInputTags = null;
      Set<Tag> invalidTags = null;
      // Input tags grouped by subject URI, the shape validateUris expects.
      final Map<String, Set<Tag>> tagsBySubjectURI = new HashMap<>();

      if (null == subject && null == subjectDataSource && null == predicate && null == object && null == altName && null == objectDataSource && null == literalValue && null == literalType)
      {
        final ServletInputStream inputStream = httpRequest.getInputStream();
        List<Tag> tags;

        // The body is buffered to a String only when a signature header must be checked against
        // it.
        if (null != securityHeaderValue)
        {
          requestBody = IOUtils.toString(inputStream);
          tags = RequestParser.unmarshallTags(new StringReader(requestBody));
        }
        else
        {
          tags = RequestParser.unmarshallTags(new InputStreamReader(inputStream));
        }

        for (Tag currentInputTag : tags)
        {
          final String subjectURI = currentInputTag.getSubject().getRDFUri();
          Set<Tag> current = tagsBySubjectURI.get(subjectURI);

          // Unlike the search loops, the set is put into the map only when first created, and
          // later tags are added to the same instance.
          if (null == current)
          {
            current = new HashSet<>(1);
            tagsBySubjectURI.put(subjectURI, current);
          }

          current.add(currentInputTag);
        }

        // On a valid signature, every parsed tag is accepted without calling validateUris.
        if (null != securityHeaderValue && null != requestBody)
        {
          _logger.debug(SECURITY_HEADER_NAME + " : {}", securityHeaderValue);

          if (securityHeaderValue.equals(HashUtil.synchroSecurity(requestBody)))
          {
            // the request has not been tampered with
            // security checks are done server side

            validatedInputTags = new HashSet<>();
            for (Set<Tag> tagSet : tagsBySubjectURI.values())
            {
              validatedInputTags.addAll(tagSet);
            }
          }
          else
          {
            _logger.warn("invalid " + SECURITY_HEADER_NAME + " header, returning error 401 - Unauthorized status");
            return Response.status(401).build();
          }
        }
        else
        {
          // request was not sent by a server
          // we have to verify if the client has the right to create these tags

          validatedInputTags = validateUris(context, tagsBySubjectURI);

          for (Map.Entry<String, Set<Tag>> current : tagsBySubjectURI.entrySet())
          {
            for (Tag currentTag : current.getValue())
            {
              if (!validatedInputTags.contains(currentTag))
              {
                if (null == invalidTags)
                {
                  invalidTags = new HashSet<>();
                }
                invalidTags.add(currentTag);
              }
            }
          }
        }

        // Creation runs even when the validated set is empty. createdIds is then empty and the
        // response falls to the 400 or 500 branch.
        final Map<String, Set<String>> assignedTags = TagManager.createTags(context, validatedInputTags);
        createdIds = assignedTags.keySet();
      }
      else
      {
        // Each value is decoded and trimmed in place, so the tag below is built from decoded text.
        if (null != altName)
        {
          altName = URLDecoder.decode(altName).trim();
        }

        if (null != literalType)
        {
          literalType = URLDecoder.decode(literalType).trim();
        }

        if (null != literalValue)
        {
          literalValue = URLDecoder.decode(literalValue).trim();
        }

        if (null != object)
        {
          object = URLDecoder.decode(object).trim();
        }

        if (null != objectDataSource)
        {
          objectDataSource = URLDecoder.decode(objectDataSource).trim();
        }

        if (null != predicate)
        {
          predicate = URLDecoder.decode(predicate).trim();
        }

        if (null != subject)
        {
          subject = URLDecoder.decode(subject).trim();
        }

        if (null != subjectDataSource)
        {
          subjectDataSource = URLDecoder.decode(subjectDataSource).trim();
        }

        // The signature string comes from all query parameters except proxyticket and service,
        // sorted by key.
        final String parameters = serializeParameters(httpRequest.getParameterMap());

        final RDFResource subject_res = new RDFResource(subject, subjectDataSource);
        final RDFPredicate predicate_res = new RDFPredicate(predicate);
        Tag tag;
        // A given object makes an RDF resource object; otherwise a literal is built from
        // literalValue and literalType, which may be null.
        if (null != object)
        {
          final RDFResource object_res = new RDFResource(object, objectDataSource);
          tag = new Tag(subject_res, predicate_res, object_res, null, altName, null);
        }
        else
        {
          final RDFLiteral literal = new RDFLiteral(literalValue, literalType);
          tag = new Tag(subject_res, predicate_res, literal, null, altName, null);
        }
        final Set<Tag> tagSet = Collections.singleton(tag);

        // A one-entry map lets the same validateUris access check serve a single tag.
        final Map<String, Set<Tag>> localMap = Collections.singletonMap(subject_res.getRDFUri(), tagSet);

        if (null != securityHeaderValue && null != parameters)
        {
          _logger.debug(SECURITY_HEADER_NAME + " : {}", securityHeaderValue);

          if (securityHeaderValue.equals(HashUtil.synchroSecurity(parameters)))
          {
            // the request has not been tampered with
            // security checks are done server side

            validatedInputTags = new HashSet<>();
            for (Set<Tag> currentSet : localMap.values())
            {
              validatedInputTags.addAll(currentSet);
            }
          }
          else
          {
            _logger.warn("invalid " + SECURITY_HEADER_NAME + " header, returning error 401 - Unauthorized status");
            return Response.status(401).build();
          }
        }
        else
        {
          // request was not sent by a server
          // we have to verify if the client has the right to create these tags

          validatedInputTags = validateUris(context, localMap);

          for (Map.Entry<String, Set<Tag>> current : localMap.entrySet())
          {
            for (Tag currentTag : current.getValue())
            {
              if (!validatedInputTags.contains(currentTag))
              {
                if (null == invalidTags)
                {
                  invalidTags = new HashSet<>();
                }
                invalidTags.add(currentTag);
              }
            }
          }
        }

        // The store is called only when something passed validation.
        if (!validatedInputTags.isEmpty())
        {
          final Map<String, Set<String>> assignedTags = TagManager.createTags(context, validatedInputTags);
          createdIds = assignedTags.keySet();
        }
      }

      // 201 returns the created ids along with any refused tags. For example, 3 input tags with 1
      // refused yields 201 listing 2 ids plus 1 error. 400 means nothing was created and some tags
      // were refused. 500 with no body covers the remaining case.
      final Response ret;
      if (null != createdIds && !createdIds.isEmpty())
      {
        ret = Response.ok(ReplyBuilder.buildJsonStreamingOutput(createdIds, invalidTags, null)).status(201).build();
      }
      else if (null != invalidTags && !invalidTags.isEmpty())
      {
        // Effectively final copy for use inside the anonymous StreamingOutput.
        final Set<Tag> invalidTagsCopy = invalidTags;
        final StreamingOutput so = new StreamingOutput()
        {
          @Override
          public void write(OutputStream outStream) throws IOException, WebApplicationException
          {
            try (final JsonGenerator jsonGenerator = Json.createGenerator(outStream))
            {
              jsonGenerator.writeStartObject();
              // "results" is 0 and "success" is false because no tag was created on this branch.
              jsonGenerator.write("results", 0);
              jsonGenerator.write("success", false);
              jsonGenerator.writeStartArray("data");
              ReplyBuilder.writeJsonErrorInDataArray(invalidTagsCopy, jsonGenerator);
              jsonGenerator.writeEnd();
              jsonGenerator.writeEnd();
            }
          }
        };
        ret = Response.status(400).entity(so).build();
      }
      else
      {
        ret = Response.serverError().build();
      }
      return ret;
    }
    catch (Exception e)
    {
      _logger.catching(e);
      return Response.serverError().entity(e.toString()).build();
    }
  }

  /**
   * Builds datasource proxies for the subject URIs and asks each one which URIs the context's
   * tenant and user may access. It returns the union of the tag sets for those URIs. If any proxy
   * answers null, the whole validation returns null and tags already gathered are discarded.
   */
  private Set<Tag> validateUris(matrix.db.Context context, final Map<String, Set<Tag>> tagsBySubjectURI) throws Exception
  {
    // The key set is copied into a new HashSet before being passed to the factory.
    final Set<DatasourceProxy> proxies = DatasourceProxyFactory.createProxies(context, new HashSet<>(tagsBySubjectURI.keySet()));
    final Set<Tag> outputTags = new HashSet<>(tagsBySubjectURI.size());

    for (DatasourceProxy current : proxies)
    {
      // Each proxy reports the accessible URIs for the current tenant and user.
      final Set<String> accessibleUris = current.checkAccess(context.getTenant(), context.getUser());
      if (null == accessibleUris)
      {
        _logger.warn("cannot validate subject URI, returning error 401 - Unauthorized status");
        return null;
      }

      for (String uri : accessibleUris)
      {
        // Tags are added per accessible URI, so tags of subjects no proxy reports are left out of
        // the result.
        outputTags.addAll(tagsBySubjectURI.get(uri));
        _logger.debug("checked tag : {}", uri);
      }
    }
    return outputTags;
  }

  /**
   * Fetches one tag by id from the path and returns it as JSON, or 404 when nothing readable is
   * found.
   */
  @GET
  @Path("/{tagid}")
  @Produces({"application/ds-json", MediaType.APPLICATION_JSON})
  public Response getTag(@Context HttpServletRequest httpRequest, @PathParam("tagid") String tagId)
  {
    RestService.declareServiceName("resources/6w/tags/fetch");
    matrix.db.Context context = null;

    try
    {
      context = authenticate(httpRequest);
    }
    catch (Exception e)
    {
      _logger.catching(e);
      _logger.warn("Got exception: {}", e.toString());
    }

    if (null == context)
    {
      _logger.warn("Context is null, returning error 401 - Unauthorized status");
      return Response.status(401).build();
    }

    try
    {
      final String securityHeaderValue = httpRequest.getHeader(SECURITY_HEADER_NAME);
      // The signed string for this endpoint is "tagid=" followed by the raw path value, for
      // example "tagid=123".
      final String parameters = "tagid=" + tagId;
      Set<Tag> tagSet = null;

      if (null != securityHeaderValue && null != parameters)
      {
        _logger.debug(SECURITY_HEADER_NAME + " : {}", securityHeaderValue);

        if (securityHeaderValue.equals(HashUtil.synchroSecurity(parameters)))
        {
          // the request has not been tampered with
          // security checks are done server side

          tagSet = new HashSet<>(TagManager.readTags(context, Collections.singleton(tagId)));

        }
        else
        {
          _logger.warn("invalid " + SECURITY_HEADER_NAME + " header, returning error 401 - Unauthorized status");
          return Response.status(401).build();
        }
      }
      else
      {
        // request was not sent by a server
        // we have to verify if the client has the right to read the tags

        final List<Tag> tags = TagManager.readTags(context, Collections.singleton(tagId));
        // Groups by subject URI so validateUris can check access. A tag on an inaccessible subject
        // yields an empty set and therefore a 404.
        final Map<String, Set<Tag>> tagsBySubjectURI = new HashMap<>(); // the map we're going to send to the datasourceproxy

        for (Tag tag : tags)
        {
          final String subjectURI = tag.getSubject().getRDFUri();
          Set<Tag> current = tagsBySubjectURI.get(subjectURI);

          if (null == current)
          {
            current = new HashSet<>(1);
          }
          current.add(tag);
          tagsBySubjectURI.put(subjectURI, current);
        }

        tagSet = validateUris(context, tagsBySubjectURI);
      }

      // An unknown id and an inaccessible subject both produce 404.
      if (tagSet.isEmpty())
      {
        _logger.warn("Tag with id {} not found, returning error 404 - Not found", tagId);
        return Response.status(404).build();
      }

      return Response.ok(ReplyBuilder.buildJsonStreamingOutput(tagSet, null, null)).build();
    }

    catch (Exception e)
    {
      _logger.catching(e);
      return Response.serverError().entity(e.toString()).build();
    }
  }

  /**
   * Default form used by the query and create handlers.
   */
  private String serializeParameters(Map<String, String[]> parameters)
  {
    return serializeParameters(parameters, false);
  }

  /**
   * Builds the canonical string that signatures are compared against. Keys are sorted by TreeMap,
   * "proxyticket" and "service" are skipped case-insensitively, and only the first value of each
   * key is kept, so URL parameter order does not matter. For example, {b:[2], a:[1,9],
   * service:[x]} gives "a=1&b=2".
   */
  private String serializeParameters(Map<String, String[]> parameters, boolean onlyPrintFirstParameter)
  {
    if (null != parameters)
    {
      final StringBuilder sb = new StringBuilder();
      // The copy sorts keys by natural String order without modifying the request's own map.
      final Map<String, String[]> treeMap = new TreeMap<>(parameters);
      boolean firstTime = true;
      for (Map.Entry<String, String[]> entry : treeMap.entrySet())
      {
        final String key = entry.getKey();
        // These two keys are excluded from the signed text regardless of letter case.
        if ("proxyticket".equalsIgnoreCase(key) || "service".equalsIgnoreCase(key))
        {
          continue;
        }

        if (firstTime)
        {
          firstTime = false;
        }
        else
        {
          sb.append("&");
        }
        // Only the first value of a repeated key is used, and values stay percent-encoded as
        // received.
        sb.append(key).append("=").append(entry.getValue()[0]);
      }

      // Returns null when nothing was appended, so a request carrying only excluded keys is
      // handled on the unsigned path.
      if (0 != sb.length())
      {
        return sb.toString();
      }
    }
    return null;
  }

  /**
   * Unmarshals an XML reader into the given JAXB type, building a new JAXBContext on every call.
   */
  private Object unmarshalXML(Class<?> type, Reader xml) throws JAXBException, XMLStreamException, IOException
  {
    final JAXBContext jaxbContext = JAXBContext.newInstance(type);
    final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

    final XMLInputFactory xif = XMLInputFactory.newFactory();
    // DTD support and external entities are switched off on the StAX factory before the stream
    // reader is created, so the document is parsed without them.
    xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    final XMLStreamReader xsr = xif.createXMLStreamReader(xml);

    return unmarshaller.unmarshal(xsr);
  }
}
