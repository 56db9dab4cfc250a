/*
 * Serves the tag REST resource under /tags, where each tag links a subject resource through a
 * predicate to either an object resource or a literal value. Every handler opens a database
 * context from the request and builds one or more TagFilter objects from query parameters or from
 * a JSON or XML body. It then either accepts a security header whose value matches
 * HashUtil.synchroSecurity over the parameters or body, or calls validateUris to keep only tags
 * whose subject URI the current user can reach through datasource proxies. Query results stream
 * out through ReplyBuilder as JSON or XML. The massive delete needs an admin role, checked against
 * a remote service, and runs as an asynchronous task.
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
import com.lanvebex.platform.restServices.JsonWebApplicationException;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.registry.client.RegistryClient;
import com.lanvebex.registry.client.RegistryClientException;

import jakarta.json.Json;
import jakarta.json.JsonReader;
import jakarta.json.JsonReaderFactory;
import jakarta.json.stream.JsonGenerator;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.Encoded;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.StreamingOutput;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import matrix.util.StringList;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path(value = "/tags")
@Encoded
public class TagsResource extends TagRestService {
	
	/**
	 * Read once, when the class is initialised: if the MAX_TAG_ON_CREATE environment variable is
	 * absent the cap is 500, and a value that is not an integer makes Integer.parseInt throw, so
	 * class initialisation fails.
	 */
	private static final int MAX_TAG_ON_CREATE = (System.getenv("MAX_TAG_ON_CREATE") == null ? 500 : Integer.parseInt(System.getenv("MAX_TAG_ON_CREATE")));
	/**
	 * Name of the request header whose value is compared with HashUtil.synchroSecurity over the
	 * signed string. When a matching header is present, the per-subject access check by
	 * validateUris is skipped.
	 */
	private static final String SECURITY_HEADER_NAME = "6WTagsSecuritySignature";
	/**
	 * One builder is shared by every request, and isAdmin builds and closes a new client from it
	 * on each remote call.
	 */
	private static final HttpClientBuilder HTTP_CLIENT_BUILDER = HttpClientBuilder.create();
	/**
	 * Created with a null configuration map, so the readers use the provider's default settings;
	 * used only to parse the admin-role reply.
	 */
	private static final JsonReaderFactory JSON_READER_FACTORY = Json.createReaderFactory(null);
	
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(TagsResource.class);
	
	@GET
	@Produces({"application/ds-json", MediaType.APPLICATION_JSON})
	public Response getExplicitTags_JSONOutput(@Context HttpServletRequest request,
			@QueryParam("subject") String subjectURI,
			@QueryParam("subjectDataSource") String subjectDataSource,
			@QueryParam("predicate") String predicateURI,
			@QueryParam("object") String objectURI,
			@QueryParam("objectDataSource") String objectDataSource,
			@QueryParam("literalValue") String literalValue,
			@QueryParam("altName") String altName,
			@QueryParam("owner") String owner,
			@QueryParam("project") String project,
			@QueryParam("organization") String organization,
			@QueryParam("orderBy") String orderBy,
			@QueryParam("resultLimit") Integer resultLimit,
			@QueryParam("caseSensitive") Boolean caseSensitive,
			@QueryParam("subjectModifiedAfter") Long subjectModifiedAfterTimestamp,
			@QueryParam("subjectModifiedBefore") Long subjectModifiedBeforeTimestamp) throws Exception {
		return getExplicitTags_internal(request, subjectURI, subjectDataSource, predicateURI, objectURI, objectDataSource, literalValue, altName, owner,
				project, organization, orderBy, resultLimit, caseSensitive, subjectModifiedAfterTimestamp, subjectModifiedBeforeTimestamp, true);
	}


	/**
	 * Same query as the JSON GET. The qs=0.9 quality factor lowers the server's preference for
	 * XML, so a client that accepts both media types with equal weight gets JSON.
	 */
	@GET
	@Produces(MediaType.APPLICATION_XML + "; qs=0.9")
	public Response getExplicitTags_XMLOutput(@Context HttpServletRequest request,
			@QueryParam("subject") String subjectURI,
			@QueryParam("subjectDataSource") String subjectDataSource,
			@QueryParam("predicate") String predicateURI,
			@QueryParam("object") String objectURI,
			@QueryParam("objectDataSource") String objectDataSource,
			@QueryParam("literalValue") String literalValue,
			@QueryParam("altName") String altName,
			@QueryParam("owner") String owner,
			@QueryParam("project") String project,
			@QueryParam("organization") String organization,
			@QueryParam("orderBy") String orderBy,
			@QueryParam("resultLimit") Integer resultLimit,
			@QueryParam("caseSensitive") Boolean caseSensitive,
			@QueryParam("subjectModifiedAfter") Long subjectModifiedAfterTimestamp,
			@QueryParam("subjectModifiedBefore") Long subjectModifiedBeforeTimestamp) throws Exception {
		return getExplicitTags_internal(request, subjectURI, subjectDataSource, predicateURI, objectURI, objectDataSource, literalValue, altName, owner,
				project, organization, orderBy, resultLimit, caseSensitive, subjectModifiedAfterTimestamp, subjectModifiedBeforeTimestamp, false);
	}


	/**
	 * Shared body of both GET handlers, also used by the POST handlers when any filter is given in
	 * the query string. It builds a single TagFilter, searches, filters the results by signature
	 * or by access check, and renders JSON when json is true and XML otherwise.
	 */
	private Response getExplicitTags_internal(HttpServletRequest r,
			String subjectURI,
			String subjectDataSource,
			String predicateURI,
			String objectURI,
			String objectDataSource,
			String literalValueAsString,
			String altName, String owner, String project, String organization,String orderBy, Integer resultLimit,
			Boolean caseSensitive,Long subjectModifiedAfterTimestamp, Long subjectModifiedBeforeTimestamp, boolean json) throws Exception {

		RestService.declareServiceName("resources/6w/tags/query");
		
		// try-with-resources closes the database context on every return, including the early 400
		// and 401 responses.
		try (matrix.db.Context localContext = authenticate(r)) {
			// At least one of the ten filter parameters must be present. orderBy, resultLimit,
			// caseSensitive and the two timestamps alone do not count, so a request carrying only
			// those gets 400.
			if (subjectURI == null && subjectDataSource == null && predicateURI == null && objectURI == null && objectDataSource == null 
					&& literalValueAsString == null && altName==null &&owner == null && project == null && organization == null) {
				LOGGER.warn("Void request received, returning error code 400");
				return Response.status(Status.BAD_REQUEST).build();
			}
			
			
			// A tag object is either a literal or a resource, so filtering on a literal value
			// together with an object URI or object datasource is rejected.
			if (literalValueAsString != null && (objectDataSource != null || objectURI != null)) {
				LOGGER.warn("Inconsistent request received (object both literal and RDFResource");
				return Response.status(Status.BAD_REQUEST).build();
			}
			
			TagFilter tagFilter = new TagFilter();
			if (subjectURI != null) 
			{
				// The value is decoded before it is split, so an encoded comma also separates
				// URIs. "a, b" gives the set {"a","b"} after trimming, while "a," splits to a
				// single element because trailing empty strings are dropped, and becomes
				// setSubjectURI("a") untrimmed.
				String[] uris = URLDecoder.decode(subjectURI).split(",");
				if(uris.length > 1) 
				{
					tagFilter.setSubjectURIs(Arrays.stream(uris)
							.map(String::trim)
							.collect(Collectors.toSet()));
				} else 
				{
					tagFilter.setSubjectURI(uris[0]);
				}
			}
			if (subjectDataSource != null) {
				tagFilter.setSubjectDataSource(URLDecoder.decode(subjectDataSource).trim());
			}
			if (predicateURI != null) {
				tagFilter.setPredicateURI(URLDecoder.decode(predicateURI).trim());
			}
			if (objectURI != null) {
				tagFilter.setObjectURI(URLDecoder.decode(objectURI).trim());
			}
			if (objectDataSource != null) {
				tagFilter.setObjectDataSource(URLDecoder.decode(objectDataSource).trim());
			}
			if(literalValueAsString != null) {
				tagFilter.setLiteralValue(URLDecoder.decode(literalValueAsString).trim());
			}
			if(altName != null) {
				tagFilter.setAltName(URLDecoder.decode(altName).trim());
			}
			if(owner != null) {
				tagFilter.setOwner(URLDecoder.decode(owner).trim());
			}
			if (project != null) {
				tagFilter.setProject(URLDecoder.decode(project).trim());
			}
			if (organization != null) {
				tagFilter.setOrganization(URLDecoder.decode(organization).trim());
			}
			
			// With no resultLimit the limit passed to TagManager.searchForTags stays 0.
			short limit = 0;
			if (resultLimit!=null) {
				limit=resultLimit.shortValue();
			}
			
			// Only one ordering key is supported: the raw orderBy value becomes the single entry
			// of the list, and an empty string is treated as absent.
			StringList orderByList = new StringList();
			if (orderBy!=null && !orderBy.isEmpty()) {
				orderByList.add(orderBy);
			}
			
			// Matching defaults to case-sensitive when the parameter is absent.
			if(caseSensitive != null) {
				tagFilter.setCaseSensitive(caseSensitive);
			} else {
				tagFilter.setCaseSensitive(true);
			}
			
			if(subjectModifiedAfterTimestamp != null) {
				// The query timestamps are in seconds and Date wants milliseconds, so 1700000000
				// becomes 1700000000000 ms.
				long millis = subjectModifiedAfterTimestamp * 1000;
				tagFilter.setSubjectModifiedAfter(new Date(millis));
			}
			if(subjectModifiedBeforeTimestamp != null) {
				long millis = subjectModifiedBeforeTimestamp * 1000;
				tagFilter.setSubjectModifiedBefore(new Date(millis));
			}
				
			// Collects messages produced by searchForTags and passes them into the reply alongside
			// the tags.
			LinkedList msgs = new LinkedList();
			Set<Tag> validTags = null;
			
			//if there is a security signature to check ...
			String signature = r.getHeader(SECURITY_HEADER_NAME);
			// The signed string covers every request parameter except the CAS ones, sorted by
			// name. If the header is present but there are no such parameters, serializeParameters
			// returns null and the request takes the access-checked path instead of being
			// rejected.
			String parameters = serializeParameters(r.getParameterMap());
			if (signature != null && parameters != null) {
				LOGGER.debug("{} : {}", SECURITY_HEADER_NAME, signature);
				String computedSignature = HashUtil.synchroSecurity(parameters);
				if(!signature.equals(computedSignature)) {
					LOGGER.warn("invalid {} header, returning error 401 - Unauthorized status",SECURITY_HEADER_NAME);
					return Response.status(Status.UNAUTHORIZED).build();
				}
				// the signature is valid: search the tags and return them, no further check
				validTags = new HashSet<Tag>(TagManager.searchForTags(localContext,
					tagFilter, limit, orderByList, msgs));
			} else {
				//then we need to validate sth. is not known by 6WTags
				List<Tag> tags = TagManager.searchForTags(localContext, tagFilter, limit,orderByList, msgs);
				// Duplicates are removed first, then tags are grouped by subject URI, so
				// validateUris can check access once per subject and keep or drop a whole group.
				Set<Tag> tagSet = new HashSet<Tag>(tags);
				//index by uri:
				Map<String,Set<Tag>> tagsByUri = new HashMap<String,Set<Tag>>();
				// Example: tags t1 and t2 on subject "u1" and t3 on "u2" give {"u1"=[t1,t2],
				// "u2"=[t3]}.
				for(Tag t: tagSet) {
					String uri = t.getSubject().getRDFUri();
					Set<Tag> tagsSameUri = tagsByUri.get(uri);
					if(tagsSameUri == null) {
						tagsSameUri = new HashSet<Tag>(1);
					}
					tagsSameUri.add(t);
					tagsByUri.put(uri, tagsSameUri);
				}
				// Only tags whose subject URI some datasource proxy reports as accessible to the
				// current tenant and user survive.
				validTags = validateUris(localContext, tagsByUri);
			}
			
			// The JSON variant gets a streaming output with no invalid-tag section; the XML
			// variant gets whatever ReplyBuilder.build returns as the entity.
			if(json)
				return Response.ok(ReplyBuilder.buildJsonStreamingOutput(validTags, null, msgs)).build();
			else
				return Response.ok(ReplyBuilder.build(validTags, msgs)).build();
		}
	}

	/**
	 * POST form of the query, for filter lists too large or structured for a query string; the
	 * body may be JSON or XML, and this variant answers in XML.
	 */
	@POST
	@Consumes({"application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Produces(MediaType.APPLICATION_XML + "; qs=0.9")
	public Response getExplicitTagsUsingPost_XMLOutput(@Context HttpServletRequest request,
			@QueryParam("subject") String subjectURI,
			@QueryParam("subjectDataSource") String subjectDataSource,
			@QueryParam("predicate") String predicateURI,
			@QueryParam("object") String objectURI,
			@QueryParam("objectDataSource") String objectDataSource,
			@QueryParam("literalValue") String literalValue,
			@QueryParam("altName") String altName,
			@QueryParam("owner") String owner,
			@QueryParam("project") String project,
			@QueryParam("organization") String organization,
			@QueryParam("orderBy") String orderBy,
			@QueryParam("resultLimit") Integer resultLimit,
			@QueryParam("caseSensitive") Boolean caseSensitive,
			@QueryParam("subjectModifiedAfter") Long subjectModifiedAfterTimestamp,
			@QueryParam("subjectModifiedBefore") Long subjectModifiedBeforeTimestamp) throws Exception {
		return getExplicitTagsUsingPost_internal(request, subjectURI, subjectDataSource, predicateURI,
				objectURI, objectDataSource, literalValue, altName, owner, project, organization, orderBy, resultLimit,
				caseSensitive, subjectModifiedAfterTimestamp, subjectModifiedBeforeTimestamp, false);
	}
	
	@POST
	@Consumes({"application/ds-json", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	@Produces({"application/ds-json", MediaType.APPLICATION_JSON})
	public Response getExplicitTagsUsingPost_JSONOutput(@Context HttpServletRequest request,
			@QueryParam("subject") String subjectURI,
			@QueryParam("subjectDataSource") String subjectDataSource,
			@QueryParam("predicate") String predicateURI,
			@QueryParam("object") String objectURI,
			@QueryParam("objectDataSource") String objectDataSource,
			@QueryParam("literalValue") String literalValue,
			@QueryParam("altName") String altName,
			@QueryParam("owner") String owner,
			@QueryParam("project") String project,
			@QueryParam("organization") String organization,
			@QueryParam("orderBy") String orderBy,
			@QueryParam("resultLimit") Integer resultLimit,
			@QueryParam("caseSensitive") Boolean caseSensitive,
			@QueryParam("subjectModifiedAfter") Long subjectModifiedAfterTimestamp,
			@QueryParam("subjectModifiedBefore") Long subjectModifiedBeforeTimestamp) throws Exception {
		return getExplicitTagsUsingPost_internal(request, subjectURI, subjectDataSource, predicateURI,
				objectURI, objectDataSource, literalValue, altName, owner, project, organization, orderBy, resultLimit,
				caseSensitive, subjectModifiedAfterTimestamp, subjectModifiedBeforeTimestamp, true);
	}


	/**
	 * When no filter is given in the query string, the body is read as a list of filters and each
	 * one is searched, the results being merged into one union. Otherwise the body is ignored and
	 * the single query-string filter goes through getExplicitTags_internal.
	 */
	private Response getExplicitTagsUsingPost_internal(HttpServletRequest r,
			String subjectURI,
			String subjectDataSource,
			String predicateURI,
			String objectURI,
			String objectDataSource,
			String literalValueAsString,
			String altName,
			String owner,
			String project,
			String organization,
			String orderBy,
			Integer resultLimit,
			Boolean caseSensitive,
			Long subjectModifiedAfterTimestamp,
			Long subjectModifiedBeforeTimestamp,
			boolean json) throws Exception {

		RestService.declareServiceName("resources/6w/tags/get");
		
		try (matrix.db.Context localContext = authenticate(r)) {
			// Union of the tags accepted for every filter; as a set it drops tags matched by more
			// than one filter.
			Set<Tag> allTags = new HashSet<Tag>();
			Set<Tag> invalidTags=null;
			
			LinkedList msgs = new LinkedList();
			if (subjectURI == null && subjectDataSource == null && predicateURI == null && objectURI == null && objectDataSource == null 
					&& literalValueAsString == null && altName==null &&owner == null && project == null && organization == null) {
				List<TagFilter> filters = null;
				// The body stream can be consumed only once, so it is read only on this branch,
				// where the query string carries no filter.
				ServletInputStream inputStream = r.getInputStream();
				String signature = r.getHeader(SECURITY_HEADER_NAME);
				String stringBody = null;
				Reader reader = null;
				try { 
					// With a signature the body is buffered into a String, because it is needed
					// both for parsing and, later, for hashing; without one it is parsed straight
					// from the stream.
					if(signature != null) {
						stringBody = IOUtils.toString(inputStream);
						reader = new StringReader(stringBody);
					} else {
						reader = new InputStreamReader(inputStream);
					}
					// XML bodies go through JAXB into TagCriteriaList, and each entry is turned
					// into a TagFilter by CreateQueryBuilder. Any other content type is parsed by
					// RequestParser as JSON filters.
					if(r.getContentType().contains(MediaType.APPLICATION_XML)) {
						TagCriteriaList tagCriterias = (TagCriteriaList) unmarshalXML(TagCriteriaList.class,
								reader);
						List<TagCriteria> tc = tagCriterias.getTag();
						filters = new ArrayList<>(tc.size());
						for(TagCriteria criteria: tc) {
							filters.add(CreateQueryBuilder.buildTagCriteria(criteria));
						}
					} else {
						filters = RequestParser.unmarshalFilters(reader);
					}
				} finally {
					// Closing the reader also closes the servlet input stream or the string reader
					// beneath it, whether or not parsing succeeded.
					if(reader != null) {
						reader.close();
					}
				}
			
				// Filters are processed in order. A later inconsistent filter still returns 400,
				// even after earlier filters have already been searched.
				for(TagFilter tagFilter: filters) {
					String thisLiteralValue = tagFilter.getLiteralValue();
					String thisObjectDataSource = tagFilter.getObjectDataSource();
					String thisObjectURI = tagFilter.getObjectURI();
					if (thisLiteralValue != null && (thisObjectDataSource != null || thisObjectURI != null)) {
						LOGGER.warn("Inconsistent request received (object both literal and RDFResource");
						return Response.status(Status.BAD_REQUEST).build();
					}

					// resultLimit, orderBy and caseSensitive come from the query string and apply
					// alike to every filter from the body.
					short limit = 0;
					if (resultLimit!=null) {
						limit=resultLimit.shortValue();
					}
					
					StringList orderByList = new StringList();
					if (orderBy!=null && !orderBy.isEmpty()) {
						orderByList.add(orderBy);
					}
					
					if(caseSensitive != null) {
						tagFilter.setCaseSensitive(caseSensitive);
					} else {
						tagFilter.setCaseSensitive(true);
					}

					// The hashed string is the raw body followed by the serialised query
					// parameters, when there are any.
					String parameters = serializeParameters(r.getParameterMap());
					// Example: body {"tags":[...]} with query parameters orderBy=x gives the
					// signed string {"tags":[...]}orderBy=x. Without query parameters only the
					// body is hashed.
					String signedBody = parameters != null ? stringBody + parameters : stringBody;
					Set<Tag> validTags;
					// The same signed string is recomputed and checked for each filter, so a bad
					// signature answers 401 at the first filter, before any search.
					if(signature != null) {
						LOGGER.debug("{} : {}", SECURITY_HEADER_NAME,signature);
						String computedSignature = HashUtil.synchroSecurity(signedBody);
						if (!signature.equals(computedSignature)) {
							LOGGER.warn("invalid {} header, returning error 401 - Unauthorized status",SECURITY_HEADER_NAME);
							return Response.status(Status.UNAUTHORIZED).build();
						}
						validTags = new HashSet<Tag>(TagManager.searchForTags(localContext,
								tagFilter, limit,orderByList, msgs));
					} else {
						List<Tag> tags = TagManager.searchForTags(localContext, tagFilter, limit,orderByList, msgs);
						Set<Tag> tagSet = new HashSet<Tag>(tags);
						//index by uri:
						Map<String,Set<Tag>> tagsByUri = new HashMap<String,Set<Tag>>();
						for(Tag t: tagSet) {
							String uri = t.getSubject().getRDFUri();
							Set<Tag> tagsSameUri = tagsByUri.get(uri);
							if(tagsSameUri == null) {
								tagsSameUri = new HashSet<Tag>(1);
							}
							tagsSameUri.add(t);
							tagsByUri.put(uri, tagsSameUri);
						}
						validTags = validateUris(localContext, tagsByUri);
					}
					// The loop stops once the union holds more than limit tags, but a filter's
					// whole result is added first, so the reply can exceed the limit. With limit
					// 10, a first filter giving 8 and a second giving 5 new tags stops at 13 and
					// returns all 13; exactly 10 keeps going.
					allTags.addAll(validTags);
					
					// limit result to N (if we are over N, no need to keep looking)
					if(resultLimit != null && allTags.size() > limit)
						break;
				}
				
				// Same rendering as the GET path, but over the merged set of all filters.
				if(json) {
					return Response.ok(ReplyBuilder.buildJsonStreamingOutput(allTags, null, msgs)).build();
				}
				return Response.ok(ReplyBuilder.build(allTags, msgs)).build();
			} else {
				// The query-string filter wins over the body. The delegated call authenticates its
				// own context while this one stays open until the method returns.
				return getExplicitTags_internal(r, subjectURI, subjectDataSource, predicateURI, objectURI, objectDataSource,
						literalValueAsString, altName, owner, project, organization, orderBy, resultLimit, caseSensitive, subjectModifiedAfterTimestamp,
						subjectModifiedBeforeTimestamp, json);
			}
		}
	}

	/**
	 * POST alias of DELETE for clients that cannot send DELETE. It always demands a fully
	 * specified triple and has no massive mode.
	 */
	@POST
	@Path("/delete")
	@Consumes({"application/ds-json", MediaType.APPLICATION_JSON})
	public Response deleteTagsPost(@Context HttpServletRequest request,
			@QueryParam("subject") String subjectURI,
			@QueryParam("subjectDataSource") String subjectDataSource,
			@QueryParam("predicate") String predicateURI,
			@QueryParam("object") String objectURI,
			@QueryParam("objectDataSource") String objectDataSource,
			@QueryParam("literalValue") String literalValue,
			@QueryParam("caseSensitive") Boolean caseSensitive) {
		// Every exception, including a checked one from delTags, becomes a WebApplicationException
		// so the container returns a response built from it.
		RestService.declareServiceName("resources/6w/tags/delete");
		try {
			return delTags(request, subjectURI, subjectDataSource, predicateURI, objectURI, objectDataSource, literalValue, caseSensitive, Boolean.TRUE);
		} catch (Exception e) {
			LOGGER.catching(e);
			throw buildWebApplicationException(e);
		}
	}
	
	/**
	 * Standard delete. With massive=true it switches to the asynchronous admin-only delete, which
	 * reads only the predicate and literal parameters.
	 */
	@DELETE
	@Consumes({"application/ds-json", MediaType.APPLICATION_JSON})
	public Response deleteTags(@Context HttpServletRequest request,
			@QueryParam("subject") String subjectURI,
			@QueryParam("subjectDataSource") String subjectDataSource,
			@QueryParam("predicate") String predicateURI,
			@QueryParam("object") String objectURI,
			@QueryParam("objectDataSource") String objectDataSource,
			@QueryParam("literalValue") String literalValue,
			@QueryParam("caseSensitive") Boolean caseSensitive,
			@DefaultValue("false") @QueryParam("massive") Boolean massive) {
		RestService.declareServiceName("resources/6w/tags/delete");
		try {
			// massive is never null here, because @DefaultValue supplies false when the parameter
			// is missing.
			if (massive) {
				return delTagsMassive(request, predicateURI, literalValue);
			}
			return delTags(request, subjectURI, subjectDataSource, predicateURI, objectURI, objectDataSource, literalValue, caseSensitive, Boolean.TRUE);
		} catch (Exception e) {
			LOGGER.catching(e);
			throw buildWebApplicationException(e);
		}
	}
	
	/**
	 * Server-to-server delete. checkSpecified is false, so a filter need not name subject,
	 * predicate and object, and trailing wildcards are not rejected.
	 */
	@DELETE
	@Path("/server2server")
	@Consumes({"application/ds-json", MediaType.APPLICATION_JSON})
	public Response deleteTagsFromServer(@Context HttpServletRequest request,
			@QueryParam("subject") String subjectURI,
			@QueryParam("subjectDataSource") String subjectDataSource,
			@QueryParam("predicate") String predicateURI,
			@QueryParam("object") String objectURI,
			@QueryParam("objectDataSource") String objectDataSource,
			@QueryParam("literalValue") String literalValue,
			@QueryParam("caseSensitive") Boolean caseSensitive) {
		RestService.declareServiceName("resources/6w/tags/server2server/delete");
		try {
			return delTags(request, subjectURI, subjectDataSource, predicateURI, objectURI, objectDataSource, literalValue, caseSensitive, Boolean.FALSE);
		} catch (Exception e) {
			LOGGER.catching(e);
			throw buildWebApplicationException(e);
		}
	}

	/**
	 * Starts a background delete of every tag matching a predicate URI and literal lexical form.
	 * The context is closed here only when an exception escapes; on the normal path its frame
	 * context is handed to the worker.
	 */
	private Response delTagsMassive(HttpServletRequest request, String rdfuri, String rdflexicalform)
			throws Exception {
		matrix.db.Context localContext = getAuthenticatedContext(request, false);
		try {
			// getSession(true) creates a session if none exists, so isAdmin always has a session
			// to read the cached role from.
			if(isAdmin(localContext, request.getSession(true))) {
				if(notNullOrEmpty(rdfuri) && notNullOrEmpty(rdflexicalform)) {
					// Unlike the other handlers, decoding here names UTF-8 explicitly.
					rdfuri = URLDecoder.decode(rdfuri, "UTF-8");
					rdflexicalform = URLDecoder.decode(rdflexicalform, "UTF-8");
					LOGGER.debug("Using LRR Infra, current Response will contain the job identifier to subscribe to server task status through SSE protocol");
					MassiveDeleteWorker worker = new MassiveDeleteWorker(localContext.getFrameContext(), rdfuri, rdflexicalform);
					// The response comes from the task manager and carries a job identifier, not a
					// delete result.
					return getTaskManager().runAsync(worker);
				} else {
					LOGGER.warn("Both query params rdfuri and rdflexicalform must be filled for a tags massive delete operation, here this is not the case, returning error 400 - Bad Request status");
					return Response.status(Status.BAD_REQUEST).build();
				}
			} else {
				LOGGER.warn("Current user has not the necessary rights for this operation, returning error 403 - Forbidden");
				return Response.status(Status.FORBIDDEN).build();
			}
		} catch (Exception e) {
			localContext.close();
			throw e;
		}
	}

	/**
	 * Deletes the tags that match the filters, taken either from the body when all six query
	 * filters are absent or from the query string. Each filter passes the consistency and, with
	 * checkSpecified, completeness rules, then is resolved to tag IDs by signature or access
	 * check. All IDs are deleted in one call and the deletion is written to the audit log.
	 */
	private Response delTags(HttpServletRequest request, String subjectURI, String subjectDataSourceURI, String predicateURI, String objectURI, String objectDataSourceURI, String literalValue, Boolean caseSensitive, Boolean checkSpecified) throws Exception {
		DeleteTagAuditLog auditLog = new DeleteTagAuditLog();
		// From here on caseSensitive is non-null and defaults to true.
		if(caseSensitive == null) caseSensitive = Boolean.TRUE;
		try (matrix.db.Context localContext = authenticate(request)) {
			// Both collections are final because the anonymous StreamingOutput below reads them
			// after this method has returned.
			final List<String> outputTagIds = new ArrayList<String>();
			final Set<Tag> outputInvalidSet = new HashSet<Tag>();
			String signature = request.getHeader(SECURITY_HEADER_NAME);
			// Body mode. literalValue counts as a filter here, but the extra query parameters of
			// the other endpoints do not exist on this path.
			if (subjectURI == null && subjectDataSourceURI == null && predicateURI == null && objectURI == null && objectDataSourceURI == null && literalValue == null) {
				String stringBody = null;
				List<TagFilter> filters;
				ServletInputStream inputStream = request.getInputStream();
				// As in the POST query, a signed body is buffered so the same text can be parsed
				// and then hashed.
				if(signature != null) {
					stringBody = IOUtils.toString(inputStream);
					filters = RequestParser.unmarshalFilters(new StringReader(stringBody));
				} else {
					filters = RequestParser.unmarshalFilters(new InputStreamReader(inputStream));
				}
				
				for(TagFilter tagFilter: filters) {
					String thisLiteralValue = tagFilter.getLiteralValue();
					String thisObjectDataSource = tagFilter.getObjectDataSource();
					String thisObjectURI = tagFilter.getObjectURI();
					String thisPredicateURI = tagFilter.getPredicateURI();
					Set<String> thisSubjectURIs = tagFilter.getSubjectURIs();
					if (thisLiteralValue != null && (thisObjectDataSource != null || thisObjectURI != null)) {
						LOGGER.warn("Inconsistent request received (object both literal and RDFResource");
						return Response.status(Status.BAD_REQUEST).build();
					}
					
					// With checkSpecified each filter must give a subject set, a predicate, and a
					// literal or object URI. Under case-insensitive matching a trailing '*' on any
					// of them is refused, so predicate "p*" with caseSensitive=false answers 400,
					// while with caseSensitive=true it passes this check.
					if(checkSpecified == Boolean.TRUE) {
						if(thisSubjectURIs == null || thisPredicateURI == null || (thisLiteralValue == null && thisObjectURI == null)) {
							LOGGER.warn("Inconsistent request received (You have to specify : subject, predicate and object)");
							return Response.status(Status.BAD_REQUEST).build();
						} else if(thisSubjectURIs.isEmpty() || (thisPredicateURI.endsWith("*") && caseSensitive == false)
								|| (thisLiteralValue != null && thisLiteralValue.endsWith("*") && caseSensitive == false) 
								|| (thisObjectURI != null && thisObjectURI.endsWith("*") && caseSensitive == false)) {
							LOGGER.warn("Inconsistent request received (You have to specify : subject, predicate and object whithout '*')");
							return Response.status(Status.BAD_REQUEST).build();
						}
						// Each subject URI in the set gets the same null and trailing-wildcard
						// checks as the predicate and object.
						for(String thisSubjectUri: thisSubjectURIs) {
							if(thisSubjectUri == null) {
								LOGGER.warn("Inconsistent request received (You have to specify : subject, predicate and object)");
								return Response.status(Status.BAD_REQUEST).build();
							} else if(thisSubjectUri.endsWith("*") && caseSensitive == false) {
								LOGGER.warn("Inconsistent request received (You have to specify : subject, predicate and object whithout '*')");
								return Response.status(Status.BAD_REQUEST).build();
							}
						}
					}
					
					if(caseSensitive != null) {
						tagFilter.setCaseSensitive(caseSensitive);
					} else {
						tagFilter.setCaseSensitive(true);
					}
					
					// In body mode only the raw body is hashed, not the query string. A valid
					// signature deletes every ID the filter matches, searched with limit 0 and no
					// ordering.
					if(signature != null && stringBody != null) {
						LOGGER.debug("{} : {}", SECURITY_HEADER_NAME, signature);
						String computedSignature = HashUtil.synchroSecurity(stringBody);
						if (!signature.equals(computedSignature)) {
							LOGGER.warn("invalid {} header, returning error 401 - Unauthorized status", SECURITY_HEADER_NAME);
							return Response.status(Status.UNAUTHORIZED).build();
						}
						outputTagIds.addAll(TagManager.searchForTagIds(localContext, tagFilter, (short) 0, new StringList()));
					} else {
						// Without a valid signature only tags on accessible subjects are deleted,
						// and the rest are gathered in outputInvalidSet for the reply.
						List<String> locallyValidTagIds = searchForTagsWithSecurity(localContext, tagFilter, outputInvalidSet);
						outputTagIds.addAll(locallyValidTagIds);
					}
				}
				// The audit entry records the parsed filters, and logDelete later adds how many
				// IDs were deleted.
				auditLog.setFilters(filters);
			} else {
				TagFilter tagFilter = new TagFilter();
				if (literalValue != null && (objectDataSourceURI != null || objectURI != null)) {
					LOGGER.warn("Inconsistent request received (object both literal and RDFResource");
					return Response.status(Status.BAD_REQUEST).build();
				}
				
				if(checkSpecified == Boolean.TRUE) {
					if(subjectURI == null || predicateURI == null || (literalValue ==  null && objectURI == null)) {
						LOGGER.warn("Inconsistent request received (You have to specify : subject, predicate and object)");
						return Response.status(Status.BAD_REQUEST).build();
					} else if((subjectURI.endsWith("*") && caseSensitive == false)
							|| (predicateURI.endsWith("*") && caseSensitive == false)
							|| (literalValue != null && literalValue.endsWith("*") && caseSensitive == false)
							|| (objectURI != null && objectURI.endsWith("*") && caseSensitive == false)) {
						LOGGER.warn("Inconsistent request received (You have to specify : subject, predicate and object whithout '*')");
						return Response.status(Status.BAD_REQUEST).build();
					}
				}
				
				if(caseSensitive != null) {
					tagFilter.setCaseSensitive(caseSensitive);
				} else {
					tagFilter.setCaseSensitive(true);
				}
				
				// Here the comma split happens before decoding, so an encoded comma stays inside
				// one URI, the opposite of the GET query. StringTokenizer skips empty tokens, so
				// "a,,b" gives {"a","b"}, and tokens are not trimmed.
				if (subjectURI != null) {
					if (subjectURI.contains(",")) {
						Set<String> uriSet = new HashSet<String>();
						StringTokenizer tokenizer = new StringTokenizer(subjectURI, ",");
						String next = null;
						while (tokenizer.hasMoreTokens()) {
							next = tokenizer.nextToken();
							next = URLDecoder.decode(next);
							uriSet.add(next);
						}
						tagFilter.setSubjectURIs(uriSet);
					} else {
						tagFilter.setSubjectURI(URLDecoder.decode(subjectURI));
					}
				}
				// Values in this branch are decoded but not trimmed, unlike the query and create
				// paths.
				if (subjectDataSourceURI != null) {
					tagFilter.setSubjectDataSource(URLDecoder.decode(subjectDataSourceURI));
				}
				if (predicateURI != null) {
					tagFilter.setPredicateURI(URLDecoder.decode(predicateURI));
				}
				if (objectURI != null) {
					tagFilter.setObjectURI(URLDecoder.decode(objectURI));
				}
				if (objectDataSourceURI != null) {
					tagFilter.setObjectDataSource(URLDecoder.decode(objectDataSourceURI));
				}
				if(literalValue != null) {
					tagFilter.setLiteralValue(URLDecoder.decode(literalValue));
				}
				// In query-string mode the signature covers the serialised parameters rather than
				// a body.
				String parameters = serializeParameters(request.getParameterMap());
				if(signature != null && parameters != null) {
					LOGGER.debug("{} : {}", SECURITY_HEADER_NAME, signature);
					String computedSignature = HashUtil.synchroSecurity(parameters);
					if(!signature.equals(computedSignature)) {
						LOGGER.warn("invalid {} header, returning error 401 - Unauthorized status", SECURITY_HEADER_NAME);
						return Response.status(Status.UNAUTHORIZED).build();
					} else {
						// the signature is valid, no check
						outputTagIds.addAll(TagManager.searchForTagIds(localContext, tagFilter, (short) 0, new StringList()));
					}
				} else {
					List<String> locallyValidTagIds = searchForTagsWithSecurity(localContext, tagFilter, outputInvalidSet);
					outputTagIds.addAll(locallyValidTagIds);
				}
				auditLog.setFilter(tagFilter);
			}
			// All matched IDs from every filter are deleted in one call; an empty list is passed
			// through as is.
			TagManager.deleteTags(localContext, outputTagIds);
			auditLog.logDelete(outputTagIds.size());
			// When some matched tags were refused the reply is 200 with a JSON body: results holds
			// the number of deleted IDs, success is true, and data lists the refused tags.
			// Otherwise it is 204 with no body.
			if(!outputInvalidSet.isEmpty()) {
				// The stream is written after the method returns and the context is closed, so it
				// relies only on the two captured collections.
				StreamingOutput so = new StreamingOutput() {
					public void write(OutputStream outputStream) throws IOException, WebApplicationException {
						try (JsonGenerator generator = Json.createGenerator(outputStream)) {
							generator.writeStartObject();
							generator.write("results", outputTagIds.size());
							generator.write("success", true);
							generator.writeStartArray("data");
							ReplyBuilder.writeJsonErrorInDataArray(outputInvalidSet, generator);
							generator.writeEnd();
							generator.writeEnd();
						}
					}
				};
				return Response.ok(so).build();
			}
			return Response.status(Status.NO_CONTENT).build();
		}
	}

	/**
	 * 
	 * @param localContext
	 * @param tagFilter
	 * @param outputInvalidSet the set of invalid tags filtered, as a function parameter
	 * @return the list of valid tag IDs
	 * @throws Exception
	 */
	private List<String> searchForTagsWithSecurity(matrix.db.Context localContext, TagFilter tagFilter, Set<Tag> outputInvalidSet) throws Exception {
		// Searches with limit 0 and no ordering, deduplicates, groups by subject URI and runs the
		// access check.
		List<String> locallyValidTagIds = new ArrayList<String>();
		List<Tag> tags = TagManager.searchForTags(localContext, tagFilter, (short) 0, new StringList());
		Set<Tag> tagSet = new HashSet<Tag>(tags);
		//index by uri:
		Map<String,Set<Tag>> tagsByUri = new HashMap<String,Set<Tag>>();
		for(Tag t: tagSet) {
			String uri = t.getSubject().getRDFUri();
			Set<Tag> tagsSameUri = tagsByUri.get(uri);
			if(tagsSameUri == null) {
				tagsSameUri = new HashSet<Tag>(1);
			}
			tagsSameUri.add(t);
			tagsByUri.put(uri, tagsSameUri);
		}
		Set<Tag> validTags = validateUris(localContext, tagsByUri);
		for(Tag vt: validTags) {
			locallyValidTagIds.add(vt.getTagID());
		}
		// A subject group goes into the invalid set whole as soon as any of its tags was not
		// accepted.
		for(Entry<String,Set<Tag>> entry: tagsByUri.entrySet()) {
			Set<Tag> locallyTags = entry.getValue();
			if(!validTags.containsAll(locallyTags)) {
				outputInvalidSet.addAll(locallyTags);
			}
		}
		return locallyValidTagIds;
	}

	/**
	 * Creates tags from a JSON body when all eight query parameters are absent, or else one tag
	 * built from the query parameters. Valid tags are created, up to MAX_TAG_ON_CREATE; refused
	 * ones are reported in the reply, and the outcome chooses between 201, 400 and 500.
	 */
	@PUT
	@Consumes({"application/ds-json", MediaType.APPLICATION_JSON})
	@Produces({"application/ds-json", MediaType.APPLICATION_JSON})
	public Response createNewTags(@Context HttpServletRequest request,
			@QueryParam("subject") String subjectURI,
			@QueryParam("subjectDataSource") String subjectDataSource,
			@QueryParam("predicate") String predicateURI,
			@QueryParam("object") String objectURI,
			@QueryParam("altName") String altName,
			@QueryParam("objectDataSource") String objectDataSource,
			@QueryParam("literalValue") String literalValue,
			@QueryParam("literalType") String literalType
	) throws Exception {

		RestService.declareServiceName("resources/6w/tags/put");
		
		try (matrix.db.Context localContext = authenticate(request)) {
			Collection<Tag> validTagIds = null;
			
			final List<Tag> inputTags = null; 
			String signature = request.getHeader(SECURITY_HEADER_NAME);
			String stringBody = null;
			Set<Tag> outputInvalidTags = null;
			Set<Tag> validTags = null;
			//then we need to validate sth. is not known by 6WTags
			Map<String, Set<Tag>> tagsByUri = new HashMap<String,Set<Tag>>();
			// literalType counts as a filter here, so sending only literalType selects
			// query-string mode.
			if (subjectURI == null && subjectDataSource == null && predicateURI == null && objectURI == null && altName == null &&
					objectDataSource == null && literalValue == null && literalType == null) {
				List<Tag> inTags;
				ServletInputStream inputStream = request.getInputStream();
				if(signature != null) {
					stringBody = IOUtils.toString(inputStream);
					inTags = RequestParser.unmarshallTags(new StringReader(stringBody));
				} else {
					inTags = RequestParser.unmarshallTags(new InputStreamReader(inputStream));
				}
				
				// Unlike the search paths, the group set is put into the map when first created,
				// which has the same effect as re-putting it after each add.
				for(Tag t: inTags) {
					String uri = t.getSubject().getRDFUri();
					Set<Tag> tagsSameUri = tagsByUri.get(uri);
					if(tagsSameUri == null) {
						tagsSameUri = new HashSet<Tag>(1);
						tagsByUri.put(uri, tagsSameUri);
					}
					tagsSameUri.add(t);
				}
				
				// A matching signature over the raw body accepts every parsed tag unchecked; the
				// union over all groups removes duplicate Tag values.
				if(signature != null & stringBody != null) {
					LOGGER.debug("{} : {}",SECURITY_HEADER_NAME, signature);
					String computedSignature = HashUtil.synchroSecurity(stringBody);
					if (!signature.equals(computedSignature)) {
						LOGGER.warn("invalid {} header, returning error 401 - Unauthorized status",SECURITY_HEADER_NAME);
						return Response.status(Status.UNAUTHORIZED).build();
					}
					validTags = new HashSet<Tag>();
					for(Set<Tag> tagSet: tagsByUri.values()) {
						validTags.addAll(tagSet);
					}
				} else {
					// Without a signature, each parsed tag missing from the validated set is
					// recorded as invalid so it can be reported back.
					validTags = validateUris(localContext, tagsByUri);
					for(Entry<String,Set<Tag>> entry: tagsByUri.entrySet()) {
						Set<Tag> locallyTags = entry.getValue();
						for(Tag t: locallyTags) {
							if(!validTags.contains(t)) {
								if(outputInvalidTags == null) {
									outputInvalidTags = new HashSet<Tag>();
								}
								outputInvalidTags.add(t);
							}
						}
					}
				}
				// The cap counts only accepted tags, after deduplication and validation: with the
				// default of 500, a body of 600 tags of which 450 are accessible still goes
				// through. Exceeding it throws a 400 with code 6WT100 before anything is created.
				if(validTags.size() > MAX_TAG_ON_CREATE) {
					throw new JsonWebApplicationException(Status.BAD_REQUEST, 
							"6WT100", 
							"Too many tags to create");
				}
				// The keys of the map returned by createTags are the tags that the reply lists as
				// created.
				Map<Tag,String> tagMap = TagManager.createTags(localContext, validTags);
				// The created tags (with their IDs) are the keys of the map returned by createTags.
				validTagIds = tagMap.keySet();
			} else {
				// Each parameter is decoded and trimmed before the single tag is built.
				if (altName!=null) {
					altName=URLDecoder.decode(altName).trim();
				}
				if (literalType!=null) {
					literalType=URLDecoder.decode(literalType).trim();
				}
				if (literalValue!=null) {
					literalValue=URLDecoder.decode(literalValue).trim();
				}
				if (objectURI!=null) {
					objectURI=URLDecoder.decode(objectURI).trim();
				}
				if (objectDataSource!=null) {
					objectDataSource=URLDecoder.decode(objectDataSource).trim();
				}
				if (predicateURI!=null) {
					predicateURI=URLDecoder.decode(predicateURI).trim();
				}
				if (subjectURI!=null) {
					subjectURI=URLDecoder.decode(subjectURI).trim();
				}
				if (subjectDataSource!=null) {
					subjectDataSource=URLDecoder.decode(subjectDataSource).trim();
				}
				String parameters = serializeParameters(request.getParameterMap());
				
				RDFResource subject = new RDFResource(subjectURI, subjectDataSource);
				RDFPredicate predicate = new RDFPredicate(predicateURI);

				Tag tag = null;
				// An object URI makes the object a resource with its datasource; otherwise the
				// object is a literal built from literalValue and literalType.
				if (objectURI != null) {
					RDFResource object = new RDFResource(objectURI, objectDataSource);
					tag = new Tag(subject, predicate, object, null, altName, null);
				} else {
					RDFLiteral value = new RDFLiteral(literalValue, literalType);
					tag = new Tag(subject, predicate, value, null, altName, null);
				}
				
				Set<Tag> newTag = Collections.singleton(tag);
				// A single-entry map keyed by the subject URI lets the same validateUris logic
				// used for bodies check this one tag.
				Map<String, Set<Tag>> tagToCheck = Collections.singletonMap(subject.getRDFUri(), newTag);
				if(signature != null && parameters != null) 
				{
					LOGGER.debug("{} : {}",SECURITY_HEADER_NAME, signature);
					String computedSignature = HashUtil.synchroSecurity(parameters);
					if (!signature.equals(computedSignature)) {
						LOGGER.warn("invalid {} header, returning error 401 - Unauthorized status",SECURITY_HEADER_NAME);
						return Response.status(Status.UNAUTHORIZED).build();
					}
					validTags = new HashSet<Tag>();
					for(Set<Tag> tagSet: tagToCheck.values()) {
						validTags.addAll(tagSet);
					}
				} else {
					validTags = validateUris(localContext, tagToCheck);
					for(Entry<String,Set<Tag>> entry: tagToCheck.entrySet()) {
						Set<Tag> locallyTags = entry.getValue();
						for(Tag t: locallyTags) {
							if(!validTags.contains(t)) {
								if(outputInvalidTags == null) {
									outputInvalidTags = new HashSet<Tag>();
								}
								outputInvalidTags.add(t);
							}
						}
					}
				}
				// When nothing is accepted no create call is made and validTagIds stays null,
				// which steers the reply below.
				if(!validTags.isEmpty()) {
					if(validTags.size() > MAX_TAG_ON_CREATE) {
						throw new JsonWebApplicationException(Status.BAD_REQUEST, 
								"6WT100", 
								"Too many tags to create");
					}
					Map<Tag,String> tagMap = TagManager.createTags(localContext, validTags);
					validTagIds = tagMap.keySet();
				}
			}
			StreamingOutput so = null;
			Response response = null;
			// Reply choice: created tags give 201 listing them and any refused ones; no creation
			// but refused tags give 400 with results 0 and success false; neither case gives 500.
			// Example: a body whose every subject is inaccessible answers 400 listing all its
			// tags.
			if(null != validTagIds && !validTagIds.isEmpty()) {
				so = ReplyBuilder.buildJsonStreamingOutput(validTagIds, outputInvalidTags, null);
				response = Response.ok(so).status(Status.CREATED).build();
			} else if(outputInvalidTags != null && !outputInvalidTags.isEmpty()) {
				// Copied into a final local so the anonymous class can capture it.
				final Set<Tag> outputInvalidTags2 = outputInvalidTags;
				StreamingOutput outputInvalidSO = new StreamingOutput() {
					public void write(OutputStream outputStream) throws IOException, WebApplicationException {
						try (JsonGenerator generator = Json.createGenerator(outputStream)) {
							generator.writeStartObject();
							generator.write("results", 0);
							generator.write("success", false);
							generator.writeStartArray("data");
							ReplyBuilder.writeJsonErrorInDataArray(outputInvalidTags2, generator);
							generator.writeEnd();
							generator.writeEnd();
						}
					}
				};
				response = Response.status(Status.BAD_REQUEST).entity(outputInvalidSO).build();
			} else {
				response = Response.serverError().build();
			}
			return response;
		}
	}

	/**
	 * A WebApplicationException passes through unchanged with its own status. Any other exception
	 * becomes a 500 whose text is its toString followed by one "Caused by:" line for each cause in
	 * the chain.
	 */
	private static WebApplicationException buildWebApplicationException(Exception e) {
		
		if (e instanceof WebApplicationException) {
			return (WebApplicationException)e;
		}
		
		StringBuilder out = new StringBuilder();
		out.append(e.toString());
		Throwable cause=e.getCause();
		while (cause!=null) {
			out.append("\nCaused by: ").append(cause.toString());
			cause=cause.getCause();
		}
	
		Response r = Response.serverError().entity(out.toString()).build();
	
		return new WebApplicationException(r);
		
	}
	
	/**
	 * Builds proxies for the set of subject URIs and asks each for the URIs the tenant and user
	 * may access. Each tag group whose URI is returned is added to the result. If any proxy
	 * returns null the whole result is null, and groups already collected are dropped.
	 */
	private Set<Tag> validateUris(matrix.db.Context contextForURICheck, Map<String,Set<Tag>> tagsByUri) throws Exception {
		// The key set is copied into a new HashSet, so the proxy factory gets its own set and not
		// a view backed by the map.
		Collection<DatasourceProxy> proxies = DatasourceProxyFactory.createProxies(contextForURICheck, new HashSet<String>(tagsByUri.keySet()));
		final Set<Tag> validTags = new HashSet<Tag>(tagsByUri.size());
		for(DatasourceProxy proxy: proxies) {
			Set<String> accessibleURIs = proxy.checkAccess(contextForURICheck.getTenant(), contextForURICheck.getUser());
			if(accessibleURIs == null) {
				LOGGER.warn("cannot validate subject URI, returning error 401 - Unauthorized status");
	            return null;
			}
			for(String uri: accessibleURIs) {
				validTags.addAll(tagsByUri.get(uri));
				LOGGER.debug("checked tag : {}", uri);
			}
		}
		return validTags;
	}
	
	/**
	 * Fetches one tag by ID as JSON, with the same signature-or-access-check rule as the other
	 * reads.
	 */
	@GET
	@Path("/{tagid}")
	@Produces({"application/ds-json", MediaType.APPLICATION_JSON})
	public Response getTag(
			@Context HttpServletRequest request, 
			@PathParam("tagid") String tagID) {
		
		RestService.declareServiceName("resources/6w/tags/fetch");
		matrix.db.Context localContext = null;
		try {
			// A failed authentication is logged and turned into a 401 below rather than
			// propagated.
			localContext = authenticate(request);
		} catch(Exception e) {
			LOGGER.catching(e);
			LOGGER.warn("Got exception: {}", e.toString());
		}
		if(localContext == null) {
			LOGGER.warn("Context is null, returning error 401 - Unauthorized status");
			return Response.status(Status.UNAUTHORIZED).build();
		}
		// The context is already open, so wrapping it here only makes sure it is closed on every
		// path.
		try (matrix.db.Context closingContext = localContext) {
			Set<Tag> validTags = null;
			String signature = request.getHeader(SECURITY_HEADER_NAME);
			
			// The signed string is built from the path segment as received, still encoded because
			// of @Encoded: ID abc gives "tagid=abc".
			String parameters = "tagid=" + tagID;
			if(signature != null) {
				LOGGER.debug("{} : {}",SECURITY_HEADER_NAME, signature);
				String computedSignature = HashUtil.synchroSecurity(parameters);
				if(!signature.equals(computedSignature)) {
					LOGGER.warn("invalid {} header, returning error 401 - Unauthorized status",SECURITY_HEADER_NAME);
					return Response.status(Status.UNAUTHORIZED).build();
				}
				List<Tag> tags = TagManager.readTags(localContext, Collections.singleton(tagID));
				validTags = new HashSet<Tag>(tags);
			} else {
				// Without a signature the read tag is grouped by subject URI and passed through
				// the access check.
				List<Tag> tags = TagManager.readTags(localContext, Collections.singleton(tagID));
				Map<String, Set<Tag>> tagsByUri = new HashMap<String,Set<Tag>>();
				for(Tag t: tags) {
					String uri = t.getSubject().getRDFUri();
					Set<Tag> tagsSameUri = tagsByUri.get(uri);
					if(tagsSameUri == null) {
						tagsSameUri = new HashSet<Tag>(1);
					}
					tagsSameUri.add(t);
					tagsByUri.put(uri, tagsSameUri);
				}
				validTags = validateUris(localContext, tagsByUri);
			}
			// An unknown ID and an inaccessible tag both end here as 404.
			if(validTags.isEmpty()) {
				LOGGER.warn("Tag with id {} not found, returning error 404 - Not found", tagID);
				return Response.status(Status.NOT_FOUND).build();
			}
			StreamingOutput so = ReplyBuilder.buildJsonStreamingOutput(validTags, null, null);
			return Response.ok(so).build();
		} catch (Exception e) {
			LOGGER.catching(e);
			throw buildWebApplicationException(e);
		}
	}
	
	/**
	 * Builds the canonical string for signatures: parameters sorted by name, proxyticket and
	 * service left out regardless of case, first value only, joined as name=value with '&'.
	 * Example: {b=[2], a=[1,3], service=[x]} gives "a=1&b=2". A null map or one with no remaining
	 * entries gives null.
	 */
	private String serializeParameters(Map<String,String[]> parameterMap) {
		if(parameterMap != null) {
			StringBuilder computedSignatureStr = new StringBuilder();
			// TreeMap orders names by natural String order, so the signer must sort the same way,
			// with upper case before lower case.
			TreeMap<String, String[]> sortedMap = new TreeMap<String,String[]>(parameterMap);
			boolean isFirstLoop = true;
			for(Entry<String,String[]> entry: sortedMap.entrySet()) {
				String paramName = entry.getKey();
				// CAS parameters are not part of the signed string
				if(!"proxyticket".equalsIgnoreCase(paramName) && !"service".equalsIgnoreCase(paramName)) {
					if(isFirstLoop) isFirstLoop = false; else computedSignatureStr.append("&");
					computedSignatureStr.append(paramName).append("=").append(entry.getValue()[0]);
				}
			}
			if(computedSignatureStr.length() != 0) {
				return computedSignatureStr.toString();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * A new JAXBContext is built on every call. DTD support and external entities are turned off
	 * on the StAX factory before any parsing starts.
	 */
	private Object unmarshalXML(Class<?> cls, Reader reader) throws JAXBException, XMLStreamException {
		JAXBContext jaxbContext = JAXBContext.newInstance(cls);
		Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
		XMLInputFactory xif = XMLInputFactory.newFactory();
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xif.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
		XMLStreamReader xsr = xif.createXMLStreamReader(reader);
		return unmarshaller.unmarshal(xsr);
	}

	private static boolean notNullOrEmpty(String value) 
	{
		return value != null && !value.isEmpty();
	}
	
	/**
	 * A true role cached in the session returns at once. A false result is also stored but not
	 * short-circuited, so non-admins cause a remote call on every check.
	 */
	private static boolean isAdmin(matrix.db.Context context, HttpSession session) throws RegistryClientException, IOException {
		
		boolean isAdmin= Boolean.TRUE.equals(session.getAttribute("admin"));
		if(isAdmin) {
			LOGGER.debug("admin role already known: {}", isAdmin);
			return isAdmin;
		}
		LOGGER.debug("admin role unknown, finding step...");
		StringBuilder urlToCall = new StringBuilder();
		RegistryClient instance = RegistryClient.getInstance();
		// REGISTRY_URL is required; if unset, requireNonNull throws a NullPointerException with
		// the given message before any remote call.
		instance.setUrl(Objects.requireNonNull(System.getenv("REGISTRY_URL"), "Environment variable REGISTRY_URL is not set"));
		String platformId = context.getTenant();
		// An empty or missing tenant is replaced by "OnPremise" for the registry lookup and for
		// the platform query parameter.
		if(platformId == null || platformId.isEmpty()) {
			platformId = "OnPremise";
		}
		LOGGER.debug("Calling service Get User Platform Data with platform id {}", platformId);
		// Uses the URL of the first service of the first platform the registry returns for this
		// platform ID.
		String appMgtUrl = instance.getServicesByPlatformNoAuth(platformId, "3DCOMPASS").getPlatforms().get(0).getServices().get(0).getUrl();
		urlToCall.append(appMgtUrl).append("/resources/AppsMngt/api/pull/self");
		urlToCall.append("?platform=").append(platformId);
		
		// The CAS proxy ticket is requested for the URL as it stands before the ticket parameter
		// is appended, so this order must be kept.
		Assertion assertion = (Assertion) session.getAttribute("_const_cas_assertion_");
		String ticket = assertion.getPrincipal().getProxyTicketFor(urlToCall.toString());
		urlToCall.append("&ticket=").append(ticket);
		// Each call builds a new client from the shared builder and closes it, together with the
		// response, when done.
		try (CloseableHttpClient httpclient = HTTP_CLIENT_BUILDER.build()) {
			HttpGet httpGet = new HttpGet(urlToCall.toString());
			httpGet.setHeader("Accept", "application/json");
			try (CloseableHttpResponse response = httpclient.execute(httpGet)) {
				HttpEntity entity = response.getEntity();
				int status = response.getStatusLine().getStatusCode();
				// Only 200 is accepted. Any other status becomes a 502 WebApplicationException
				// carrying the remote status line.
				switch (status) {
				case 200:
					try (JsonReader reader = JSON_READER_FACTORY.createReader(entity.getContent())) {
						// The user is admin only when platform.role in the reply equals "admin"
						// exactly; the result is then cached in the session.
						isAdmin = reader.readObject().getJsonObject("platform").getString("role").equals("admin");
						session.setAttribute("admin", Boolean.valueOf(isAdmin));
						return isAdmin;
					}
				default:
					Response errorResp = Response.status(Response.Status.BAD_GATEWAY).entity("Get User Platform Data service failed with code " + response.getStatusLine()).build();
					throw new WebApplicationException(errorResp);
				}
			}
		}
	}
}
