/*
 * TagManager stores subject–predicate–object triples as business objects and RDFPredicate
 * relationships in the SIXW vault, and it creates, reads, searches and deletes them. On creation
 * it gathers the distinct subjects, object resources and literals from all tags. It resolves each
 * kind with one query, creates any missing object, and then, subject by subject, finds or connects
 * the relationship whose physical id becomes the tag id. Reads and searches select the fields
 * listed by getTagSelects and turn each relationship into a Tag through loadTag. Where-clauses are
 * built from caller values escaped by escapeValue. Each public entry point that needs a
 * transaction starts its own when the context has no suitable one, and ends only the transaction
 * it started.
 */
package com.lanvebex.i3dx.tag;

import com.lanvebex.i3dx.util.ContextUtil;
import com.lanvebex.i3dx.util.ToolBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessInterfaceList;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.ExpansionWithSelect;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.Relationship;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipType;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectItr;
import matrix.db.RelationshipWithSelectList;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Holds only static methods and constants, so calls share no state apart from the logger and the
 * context passed in.
 */
public final class TagManager {
	private static final String _VAULT_SIXW_ = "SIXW";
	
	private static final String _POLICY_SIXW_ = "DS6W";
	
	private static final String _TYPE_RDFLiteral_ = "RDFLiteral";	
	
	private static final String _TYPE_RDFResource_ = "RDFResource";	
	
	private static final String _RELTYPE_RDFPredicate_ = "RDFPredicate";	
	
	private static final String _ATTRIBUTE_RDFUri_ = "RDFUri";
	
	private static final String _ATTRIBUTE_RDFDataSource_ = "RDFDataSource";
	
	private static final String _ATTRIBUTE_RDFAltName_ = "RDFAltName";	
	
	private static final String _ATTRIBUTE_RDFLanguageSuffix_ = "RDFLanguageSuffix";
	
	private static final String _ATTRIBUTE_RDFDataTypeURI_ = "RDFDatatypeURI";
	
	private static final String _ATTRIBUTE_RDFLexicalForm_ = "RDFLexicalForm";
	
	/**
	 * The attribute[...] selectables serve two purposes: they are the keys in select lists, and
	 * they are the left-hand sides in where-clauses. Prefixing them with from. or to. reads the
	 * same attribute on the subject or on the target of a relationship.
	 */
	private static final String _ATTRIBUTE_RDFUri_SELECTABLE_ = "attribute["+_ATTRIBUTE_RDFUri_+"]";
	
	private static final String _ATTRIBUTE_RDFDataSource_SELECTABLE_ = "attribute["+_ATTRIBUTE_RDFDataSource_+"]";
	
	private static final String _ATTRIBUTE_RDFAltName_SELECTABLE_ = "attribute["+_ATTRIBUTE_RDFAltName_+"]";
	
	private static final String _ATTRIBUTE_RDFLanguageSuffix_SELECTABLE_ = "attribute["+_ATTRIBUTE_RDFLanguageSuffix_+"]";
	
	private static final String _ATTRIBUTE_RDFDataTypeURI_SELECTABLE_ = "attribute["+_ATTRIBUTE_RDFDataTypeURI_+"]";
	
	private static final String _ATTRIBUTE_RDFLexicalForm_SELECTABLE_ = "attribute["+_ATTRIBUTE_RDFLexicalForm_+"]";

	private static final String SELECT_PHYSICALID = "physicalid";
	
	private static final String SELECT_TYPE = "type";
	
	private static final String SELECT_ORGANIZATION = "organization";
	
	private static final String SELECT_PROJECT = "project";
	
	private static final String SELECT_OWNER = "owner";
	
	private static final String SELECT_CREATIONDATE = "originated";
	
	private static final String DESCENDING_ORDER = "-";
	
	private static final String ASCENDING_ORDER = "+";
	
	/**
	 * Matchlist clauses take the form ` matchlist 'a|b|c' '|'`. The last quoted string repeats
	 * this separator, so no value inside the list may contain it.
	 */
	private final static String _MATCHLIST_SEPARATOR = "|";
	
	private final static String _BEGIN_MATCHLIST_ = " matchlist '";
	
	private final static String _BEGIN_SMATCHLIST_ = " smatchlist '";
	
	private final static String _END_MATCHLIST_ = "' '|'";
	
	private static final XLogger _logger = XLoggerFactory.getXLogger(TagManager.class);
	
	/**
	 * Matches a backslash, a semicolon, a single quote or a double quote. escapeValue puts a
	 * backslash before each match.
	 */
	private static final Pattern CHARS_TO_ESCAPE = Pattern.compile("[\\\\;'\"]");
	
	/**
	 * Pairs a caller-side value (external) with the physical id of the business object that stores
	 * it (internal). internal stays null until a query finds the object or the code creates it.
	 */
	private static class Couple<T,K> {
		T external = null;
		K internal = null;
		
		Couple(T pa_external, K pa_internal) { external = pa_external; internal = pa_internal; }
	}
	
	
	/* - = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =

	  -
	  - Method : 	createTag
	  -
	  - Params :
	  -     model : a valid context
	  -     tag : a tag to be created
	  -
	  - Return : 
	  -     a String containing the TagID  
	  -
	  - Description : 
	  -     create a tag (S,P,O)
	   -
	  = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = */
	public static String createTag(Context model, Tag tag) throws MatrixException    {
		// Delegates to createTags with a one-element list. The result is null when the tag has no
		// subject, because createTags only handles tags that are grouped under a subject.
		String result = null;
		_logger.entry(tag);
		
		List<Tag> list = new ArrayList<>(1);
		list.add(tag);
		Map<Tag, String> subResult = createTags(model, list);
		result = subResult.get(tag);
		
		return result;
	}
	
	/* - = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =

	  -
	  - Method : 	createTags
	  -
	  - Params :
	  -     model : 	a valid context
	  -     tags : 	a list of tags
	  -
	  - Return : 
	  -     A Map (Tag, Tag IDs) 
	  -
	  - Description : 
	  -     create a list of tags
	  -  
	  = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = */
	public static Map<Tag, String> createTags(Context model, Collection<Tag> tags) throws MatrixException     
    {
		// Runs in the caller's transaction if one is active. Otherwise it starts an update
		// transaction, start(true), and commits or aborts it before returning.
		final long entryTime = System.currentTimeMillis();
    	_logger.entry(tags);
        final Map<Tag, String> result = new HashMap<>();
        
    	boolean ownedTransaction = false;
    	boolean transactionFailed = false;
    	try {
			if ( !ContextUtil.isTransactionActive(model) ) {
				ownedTransaction = true;
				model.start(true);
			}
				
			// Tags are grouped by subject because internalCreateTags works one subject at a time.
			// Object resources go into the same subjects set, so one query resolves both subjects
			// and objects. A tag without a subject still has its literal or object resolved, but
			// it gets no tag id.
			final Map<RDFResource, Set<Tag>>subject2TagsMap = new HashMap<>();
			final Set<RDFResource> subjects = new HashSet<>();
			final Set<RDFLiteral> literals = new HashSet<>();
			for ( Tag tag : tags ) {
				final RDFResource subject = tag.getSubject();
				final RDFLiteral literal = tag.getLiteral();
				final RDFResource objectResource = tag.getObject();
				if (null != subject) {
					subjects.add(subject);
					Set<Tag> set = subject2TagsMap.get(subject);
					if ( null == set ) {
						set = new HashSet<>();
						subject2TagsMap.put(subject, set);
					}
					set.add(tag);
				}
				if (null != literal) {
					literals.add(literal);
				}
				if (null != objectResource) {
					subjects.add(objectResource);
				}
			}
			// After these two calls every resource and literal has an internal physical id, either
			// found or newly created. internalCreateTags depends on this when it looks up target
			// ids.
			final Map<String, Couple<RDFResource, String>> subjectMap = getRDFResources(model, subjects);
			final Map<String, Couple<RDFLiteral, String>> literalMap = getRDFLiterals(model, literals);

			for ( Map.Entry<RDFResource, Set<Tag>> entry : subject2TagsMap.entrySet() ) {
				internalCreateTags(model, entry.getKey(), entry.getValue(), subjectMap, literalMap, result);
			}
		}
		catch (MatrixException | RuntimeException e) {
			_logger.catching(e);
			transactionFailed = true;
			if ( ownedTransaction ) {
				model.abort();
			}
			throw e;
		}
		finally {
			// Commits only a transaction this method started, and only on the success path.
			if ( ownedTransaction && !transactionFailed ) {
				model.commit();
			}
	        final long duration = System.currentTimeMillis() - entryTime;
	        _logger.debug("Exiting {} - {} tag(s) was (were) created or retrieved in {} ms ", "createTags", result.size(), duration);
		}
		
		return result;
	}

	/**
	 * Returns one Couple per distinct RDFUri, with internal holding the physical id of an existing
	 * or newly created RDFResource. Callers look resources up by URI, so two resources with the
	 * same URI but different data source or alt name share one entry, and the first one seen wins.
	 */
	private static Map<String, Couple<RDFResource, String>> getRDFResources(Context model, Collection<RDFResource> resources) throws MatrixException {
		_logger.entry(resources);
		final Map<String, Couple<RDFResource, String>> subjectMap = new HashMap<>();
		final StringBuilder whereClause = new StringBuilder(_ATTRIBUTE_RDFUri_SELECTABLE_);
		if ( null != resources ) {
			// A single URI uses plain equality. Several URIs go into one matchlist so that a
			// single query covers them all, for example `attribute[RDFUri] matchlist 'u1|u2' '|'`.
			if (resources.size() == 1) {
				final RDFResource source = resources.iterator().next();
				whereClause.append(" == '").append(escapeValue(source.getRDFUri())).append("'");
				subjectMap.put(source.getRDFUri(), new Couple<>(source,null));
			}
			else { 
				whereClause.append(_BEGIN_MATCHLIST_);
				for ( Iterator<RDFResource> resIterator = resources.iterator(); resIterator.hasNext(); ) {
					final RDFResource source = resIterator.next();
					// A URI that is already in the map is neither appended to the matchlist nor
					// given a new Couple.
					if (!subjectMap.containsKey(source.getRDFUri())) {
						whereClause.append(escapeValue(source.getRDFUri()));
						if ( resIterator.hasNext() ) {
							whereClause.append(_MATCHLIST_SEPARATOR);
						}
						subjectMap.put(source.getRDFUri(), new Couple<RDFResource, String>(source,null));
					}
				}
				whereClause.append(_END_MATCHLIST_);
			}
		}
		_logger.debug("Looking for RDFResources with RDFURIs = {}", whereClause);
		// Once escapeValue has added a backslash, the clause gets an escape prefix. For the URI
		// a'b the clause becomes `escape attribute[RDFUri] == 'a\'b'`.
		if (whereClause.indexOf("\\") >= 0 ) {
			whereClause.insert(0, "escape ");
		}
		
		final StringList objectSelects = new StringList();
		objectSelects.add(SELECT_PHYSICALID);
		objectSelects.add(_ATTRIBUTE_RDFUri_SELECTABLE_);
		
		final Query query = new Query();
		query.setBusinessObjectType(_TYPE_RDFResource_);
		query.setWhereExpression(whereClause.toString());
		query.setVaultPattern(_VAULT_SIXW_);
		
		QueryIterator itr = null;
		try {
			itr = query.getIterator(model, objectSelects, (short)50);
			while ( itr.hasNext() ) {
				BusinessObjectWithSelect objectWithSelect = itr.next();
				final String rdfUri = objectWithSelect.getSelectData(_ATTRIBUTE_RDFUri_SELECTABLE_);
				_logger.debug("RDFResource {} already exists", rdfUri);
				// Matches each stored object back by its RDFUri value. A returned URI that was not
				// asked for has no Couple and is skipped.
				final Couple<RDFResource, String> found = subjectMap.get(rdfUri);
				if ( null != found ) {
					found.internal = objectWithSelect.getSelectData(SELECT_PHYSICALID);
				}
			}
		} finally  {
			if ( null != itr ) {
				itr.close(); itr = null;
			}
			query.close(model); 
		}
			
		// Any Couple still without an id after the query has no stored object, so one is created
		// here.
		for ( Map.Entry<String, Couple<RDFResource, String>> entry : subjectMap.entrySet() ) {
			final Couple<RDFResource, String> couple = entry.getValue();
			if (null == couple.internal) {
				_logger.debug("RDFResource {} does not exist, creating it...", couple.external.getRDFUri());
				// One generated UUID serves as the object name and also fills both id arguments of
				// create. It is kept as internal, so later steps can address the object by that
				// value. The revision is always "-".
				String bo_uuid = ToolBox.genUUID();
				String phyId   = bo_uuid;
				String objname = bo_uuid;
				String objrev  = "-";
				String objdesc = null;
				
				AttributeList attrs = new AttributeList();
				
				attrs.add(new Attribute(new AttributeType(_ATTRIBUTE_RDFUri_), couple.external.getRDFUri()));
				attrs.add(new Attribute(new AttributeType(_ATTRIBUTE_RDFDataSource_), couple.external.getRDFDataSource()));
				attrs.add(new Attribute(new AttributeType(_ATTRIBUTE_RDFAltName_), couple.external.getRDFAltName()));
				
				final BusinessObject bo = new BusinessObject(_TYPE_RDFResource_, objname, objrev, _VAULT_SIXW_);
				bo.create(model, _POLICY_SIXW_, objdesc, attrs, null, null, phyId, bo_uuid, new BusinessInterfaceList());
				couple.internal = phyId;	
			}
		}
		_logger.exit();
		return subjectMap;
	}

	/**
	 * Builds the where-clause that finds RDFLiterals by lexical form. A single literal gets one
	 * equality test. With several literals, forms containing "|" each get their own equality test,
	 * and all the others share one matchlist, joined with OR.
	 */
	private static String buildGetRDFLiteralWhereClause( Collection<RDFLiteral> literals) {
		final Set<String> matchestLexicalForms = new HashSet<>();
		final Set<String> equals = new HashSet<>();
		if (literals.size() == 1) {	
			return buildGetRDFLiteralWhereClause_equals(literals.iterator().next().getLexicalForm());
		}
		else { 
			// values containing the matchlist separator cannot be put in a matchlist
			literals.stream().map(RDFLiteral::getLexicalForm).forEach(l -> {
				if (l.contains(_MATCHLIST_SEPARATOR)) {
					equals.add(l);
				}
				else {
					matchestLexicalForms.add(l);
				}
				});
			final StringBuilder whereClause = new StringBuilder();
			boolean prepend = false;
			if (!equals.isEmpty()) {
				whereClause.append("(").append(buildGetRDFLiteralWhereClause_equals(equals)).append(")");
				prepend = true;
			}
			if (!matchestLexicalForms .isEmpty()) {
				if (prepend) {
					whereClause.append(" OR ");
				}
				whereClause.append("(").append(buildGetRDFLiteralWhereClause_matchlist(matchestLexicalForms)).append(")");
			}
			
			return whereClause.toString();
		}
	}
	
	private static String buildGetRDFLiteralWhereClause_matchlist(final Set<String> base) {
		final StringBuilder subwhereClause = new StringBuilder(_ATTRIBUTE_RDFLexicalForm_SELECTABLE_);
		subwhereClause.append(_BEGIN_MATCHLIST_);
		// Each value is escaped before joining. escapeValue leaves the separator itself untouched,
		// which is why values containing it are kept out of this list.
		subwhereClause.append(base.stream().map(TagManager::escapeValue).collect(Collectors.joining(_MATCHLIST_SEPARATOR))); 
		subwhereClause.append(_END_MATCHLIST_);
		return subwhereClause.toString();
	}
	
	private static String buildGetRDFLiteralWhereClause_equals(final Set<String> set) {
		// Joins one const equality test per value with OR. A set of size 1 yields a single test
		// with no OR.
		return set.stream().map(TagManager::buildGetRDFLiteralWhereClause_equals).collect(Collectors.joining(" OR "));
	}

	private static String buildGetRDFLiteralWhereClause_equals(final String l) {
		final StringBuilder subwhereClause = new StringBuilder(_ATTRIBUTE_RDFLexicalForm_SELECTABLE_);
		subwhereClause.append(" == const'").append(escapeValue(l)).append("'");
		return subwhereClause.toString();
	}

	/**
	 * Returns one Couple per distinct lexical form, with internal set to the physical id of an
	 * existing or new RDFLiteral. An empty input returns an empty map at once, without running a
	 * query.
	 */
	private static Map<String, Couple<RDFLiteral, String>>  getRDFLiterals(Context model, Collection<RDFLiteral> literals) throws MatrixException {
		_logger.entry( literals);
		if (literals.isEmpty()) {
			return Collections.emptyMap();
		}
		final Map<String, Couple<RDFLiteral, String>> literalMap = new HashMap<>();
		// Keys are lexical forms only. Two literals with the same form but a different datatype or
		// language suffix share one entry, and the later one replaces the earlier.
		literals.forEach(l -> literalMap.put(l.getLexicalForm(), new Couple<RDFLiteral, String>(l,null)));
		final String whereClause = buildGetRDFLiteralWhereClause(literals);
		_logger.debug("Looking for RDFLiteral such as {}", whereClause);
		final StringBuilder finalWhereClause;
		// Adds the escape prefix only when escapeValue has inserted a backslash somewhere in the
		// combined clause.
		if (whereClause.indexOf("\\") >= 0 ) {
			finalWhereClause = new StringBuilder(whereClause).insert(0, "escape ");
		}
		else {
			finalWhereClause = new StringBuilder(whereClause);
		}
		final StringList objectSelects = new StringList();
		objectSelects .add(SELECT_PHYSICALID);
		objectSelects .add(_ATTRIBUTE_RDFLexicalForm_SELECTABLE_);
		objectSelects .add(_ATTRIBUTE_RDFDataTypeURI_SELECTABLE_);
		objectSelects .add(_ATTRIBUTE_RDFLanguageSuffix_SELECTABLE_);

		final Query query = new Query();
		query.setBusinessObjectType(_TYPE_RDFLiteral_);
		query.setWhereExpression(finalWhereClause.toString());
		query.setVaultPattern(_VAULT_SIXW_);
		QueryIterator itr = null;
		try {
			itr = query.getIterator(model, objectSelects, (short)50);
			while ( itr.hasNext() ) {
				BusinessObjectWithSelect objectWithSelect = itr.next();
				final String lexicalForm = objectWithSelect.getSelectData(_ATTRIBUTE_RDFLexicalForm_SELECTABLE_);
				_logger.debug("RDFLiteral {} already exists", lexicalForm);
				// Existing literals are matched by lexical form alone. The datatype URI and
				// language suffix are selected but not compared.
				final Couple<RDFLiteral, String> found = literalMap.get(lexicalForm);
				if ( null != found ) {
					found.internal = objectWithSelect.getSelectData(SELECT_PHYSICALID);
				}
			}
		} finally  {
			if ( null != itr ) {
				itr.close(); itr = null;
			}
			query.close(model); 
		}
			
		// Literals the query did not find are created with their language suffix, datatype URI and
		// lexical form. They get the same generated-UUID naming as RDFResources, and that UUID
		// becomes the Couple's id.
		for ( Map.Entry<String, Couple<RDFLiteral, String>> entry : literalMap.entrySet() ) {
			final Couple<RDFLiteral, String> couple = entry.getValue();
			if (null == couple.internal) {
				_logger.debug("RDFLiteral {} does not exist, creating it...", couple.external.getLexicalForm());
				AttributeList attrs = new AttributeList();
				attrs.addElement(new Attribute(new AttributeType(_ATTRIBUTE_RDFLanguageSuffix_), couple.external.getLanguageSuffix()));
				attrs.addElement(new Attribute(new AttributeType(_ATTRIBUTE_RDFDataTypeURI_), couple.external.getDataTypeURI()));
				attrs.addElement(new Attribute(new AttributeType(_ATTRIBUTE_RDFLexicalForm_), couple.external.getLexicalForm()));
				
				String bo_uuid = ToolBox.genUUID();
				final String phyId   = bo_uuid;
				final String objname = bo_uuid;
				final String objrev  = "-";
				final String objdesc = null;

				BusinessObject bo = new BusinessObject(_TYPE_RDFLiteral_, objname, objrev, _VAULT_SIXW_);
				bo.create(model, _POLICY_SIXW_, objdesc, attrs, null, null, phyId, bo_uuid, new BusinessInterfaceList());
				couple.internal =  phyId;
			}
		}

		_logger.exit();
		return literalMap;
	}
	
	/**
	 * Finds or creates the RDFPredicate relationships from one subject and writes each tag's id
	 * into the tag and into pa_outResult. The subject, object and literal ids must already be
	 * present in the two maps, so lookups here are assumed to succeed.
	 */
	private static void internalCreateTags(Context pa_model, RDFResource inSubject, Set<Tag> inTags, 
			Map<String, Couple<RDFResource, String>> pa_subjectMap,  
			Map<String, Couple<RDFLiteral, String>> pa_literalMap,
			Map<Tag,String> pa_outResult) throws MatrixException  {
		final long entryTime = System.currentTimeMillis();
		_logger.entry( inSubject, inTags, pa_subjectMap, pa_literalMap, pa_outResult);
		try
		{
			final Couple<RDFResource, String> couple = pa_subjectMap.get(inSubject.getRDFUri());

			// A single tag goes through internalCreateTag, which filters the expansion down to the
			// one wanted relationship. Several tags share one unfiltered expansion of the subject
			// instead.
			if ( 1 == inTags.size() ) {
				Tag first = inTags.iterator().next();
				final RDFPredicate predicate = first.getPredicate();
				String objectID = null;
				if (null != first.getLiteral()) {
					Couple<RDFLiteral, String> couplePO1 = pa_literalMap.get(first.getLiteral().getLexicalForm());
					objectID = couplePO1.internal;	
				}
				else if (null != first.getObject()){
					Couple<RDFResource, String> couplePO2 = pa_subjectMap.get(first.getObject().getRDFUri());
					objectID = couplePO2.internal;
				}
				String id = internalCreateTag(pa_model, couple.internal, predicate, objectID, first.getOwnership(), first.getAltName());
				first.setTagID(id);
				pa_outResult.put(first, id);
			}
			else {
				// key : predicate URI + '/' + object physical id
				final Map<String, Tag> mapCouples = new HashMap<>();
				for ( Tag thisTag : inTags) {
					StringBuilder sb4key = new StringBuilder(thisTag.getPredicate().getRDFUri());
					sb4key.append('/');
					if (null != thisTag.getLiteral()) {
						Couple<RDFLiteral, String> couplePO1 = pa_literalMap.get(thisTag.getLiteral().getLexicalForm());
						sb4key.append(couplePO1.internal);	
					}
					else if (null != thisTag.getObject()){
						Couple<RDFResource, String> couplePO2 = pa_subjectMap.get(thisTag.getObject().getRDFUri());
						sb4key.append(couplePO2.internal);
					}
					// Tags that produce the same key overwrite one another here. Only the last
					// such tag is looked up or created and receives an id.
					mapCouples.put(sb4key.toString(), thisTag);
				}
				
				final StringList objectSelects = new StringList();
				objectSelects.add(SELECT_PHYSICALID);
				objectSelects.add(SELECT_TYPE);
				objectSelects.add(_ATTRIBUTE_RDFLexicalForm_SELECTABLE_);
				objectSelects.add(_ATTRIBUTE_RDFDataTypeURI_SELECTABLE_);
				objectSelects.add(_ATTRIBUTE_RDFLanguageSuffix_SELECTABLE_);
				objectSelects.add(_ATTRIBUTE_RDFUri_SELECTABLE_);
				
				final StringList relSelects = new StringList();
				relSelects.add(SELECT_PHYSICALID);
				relSelects.add(_ATTRIBUTE_RDFUri_SELECTABLE_);
				
				final boolean getTo = false;
				final boolean getFrom = true;
				final int depth = 1;
				final int limitTo = 0;
				final boolean getRelData = true;
				final int itrLimit = 50;
				
				// The subject object is built from its physical id and expanded one level along
				// outgoing RDFPredicate relationships to RDFResource or RDFLiteral targets.
				final BusinessObject bo = new BusinessObject(couple.internal);
				ExpansionIterator itr = null;
				try
				{
					itr = bo.getExpansionIterator(pa_model, _RELTYPE_RDFPredicate_, _TYPE_RDFResource_+','+_TYPE_RDFLiteral_, objectSelects, relSelects, getTo, getFrom, (short)depth, "", "", (short)limitTo, getRelData, false, (short)itrLimit);
					while ( itr.hasNext() && inTags.size() > 0 )
					{
						final RelationshipWithSelect relWithSelect = itr.next();
						// Rebuilds the same key from the relationship's RDFUri and the target's
						// physical id. Removing a matched entry means that what is left in
						// mapCouples afterwards is exactly the set of tags still to be created.
						final StringBuilder sb4key = new StringBuilder(relWithSelect.getSelectData(_ATTRIBUTE_RDFUri_SELECTABLE_));
						sb4key.append('/');
						sb4key.append(relWithSelect.getTarget().getSelectData(SELECT_PHYSICALID));
						Tag foundTag = mapCouples.remove(sb4key.toString());
						if ( null != foundTag )
						{
							final String tagId = relWithSelect.getSelectData(SELECT_PHYSICALID);
							foundTag.setTagID(tagId);
							pa_outResult.put(foundTag, tagId);
							_logger.debug("Tag already exists");
						}
					}
				} 
				finally {
					if ( null != itr ) {
						itr.close();
						itr = null;
					}
				}
				// Each unmatched tag becomes a new RDFPredicate relationship from the subject to
				// its literal or object resource. The generated UUID is passed as the last three
				// connect arguments and is also returned as the tag id.
				for ( Tag newTag : mapCouples.values() ) {
					String agg_bo_uuid =  ToolBox.genUUID();
					final String agg_name = agg_bo_uuid;
					final String agg_rev  = agg_bo_uuid;
					final String agg_type = agg_bo_uuid;
					_logger.debug("Tag {} does not exist, creating it...", agg_type);

					AttributeList attrs = new AttributeList();
					// A null predicate URI or alt name is stored as an empty string.
					attrs.addElement(new Attribute(new AttributeType(_ATTRIBUTE_RDFUri_), 	(newTag.getPredicate().getRDFUri()!=null?newTag.getPredicate().getRDFUri():"")));
					attrs.addElement(new Attribute(new AttributeType(_ATTRIBUTE_RDFAltName_), 	(newTag.getAltName()!=null?newTag.getAltName():"")));

					BusinessInterfaceList aggInterficeList = new BusinessInterfaceList();
					BusinessObject targetBO = null;
					if (null != newTag.getLiteral()) {
						Couple<RDFLiteral, String> couplePO1 = pa_literalMap.get(newTag.getLiteral().getLexicalForm());
						targetBO = new BusinessObject(couplePO1.internal);	
					}
					else if (null != newTag.getObject()){
						Couple<RDFResource, String> couplePO2 = pa_subjectMap.get(newTag.getObject().getRDFUri());
						targetBO = new BusinessObject(couplePO2.internal);
					}
					// Without an Ownership, the context user becomes the owner and organization
					// and project are left empty.
					if (null != newTag.getOwnership()) {
						Ownership own = newTag.getOwnership();
						bo.connect(pa_model, null, new RelationshipType(_RELTYPE_RDFPredicate_), true, targetBO, aggInterficeList, attrs, own.getOwner(), own.getOrganization(), own.getProject(), agg_type, agg_rev, agg_name);
					}
					else {
						bo.connect(pa_model, null, new RelationshipType(_RELTYPE_RDFPredicate_), true, targetBO, aggInterficeList, attrs, pa_model.getUser(), "", "", agg_type, agg_rev, agg_name);
					}
					newTag.setTagID(agg_type);
					pa_outResult.put(newTag, agg_type);
				}
			}
		}
		finally {
			final long duration = System.currentTimeMillis() - entryTime;
			_logger.debug("Exiting internalCreateTags : Duration={} ms", duration);
		}
	}
	
	/**
	 * Returns the physical id of the RDFPredicate relationship from pa_subjectId to pa_objectId
	 * with the given predicate URI. It connects a new one when none exists.
	 */
	private static String internalCreateTag(Context pa_model, String pa_subjectId, RDFPredicate pa_predicate, String pa_objectId, Ownership pa_owner, String pa_AltName) throws MatrixException     {
		_logger.entry(pa_subjectId, pa_predicate, pa_objectId, pa_owner, pa_AltName);
		final long entryTime = System.currentTimeMillis();
		String tagObjectID = null;

		final StringList relSelects = new StringList(1);
		relSelects.add(SELECT_PHYSICALID);
		final StringList objectSelects = new StringList();
		final boolean getTo = false;
		final boolean getFrom = true;

		final boolean getRelData = true;
		
		String uri = pa_predicate.getRDFUri();

		// Unlike the query clauses, these two conditions are built from raw values with no quoting
		// or escaping.
		final String whereClause_ = _ATTRIBUTE_RDFUri_SELECTABLE_+".value == "+pa_predicate.getRDFUri();
		final String relationshipWhere_ = SELECT_PHYSICALID+" == "+pa_objectId;

		final BusinessObject bo_subject = new BusinessObject(pa_subjectId);
		// Expands one level from the subject. One condition selects the predicate URI and the
		// other selects the object's physical id, so an empty result means no such tag exists yet.
		final ExpansionWithSelect ews = bo_subject.expandSelect(pa_model, _RELTYPE_RDFPredicate_, _TYPE_RDFResource_+","+_TYPE_RDFLiteral_, objectSelects, relSelects, getTo, getFrom, (short)1, relationshipWhere_, whereClause_, getRelData);
		final RelationshipWithSelectList rels;

		try
		{
			rels = ews.getRelationships();
			final long duration = System.currentTimeMillis() - entryTime;
			_logger.debug("Looking for tag with ExpandSelect (Duration = {} ms) - subject:={}, tagWhereClause:={}, objectWhereClause:={}", duration, pa_subjectId, whereClause_, relationshipWhere_);
			if ( !rels.isEmpty() )
			{
				RelationshipWithSelectItr itr = new RelationshipWithSelectItr(rels);
				// If several relationships match, only the first one's physical id is returned.
				if ( itr.next() ) {
					RelationshipWithSelect rel = itr.obj();
					tagObjectID = rel.getSelectData(SELECT_PHYSICALID);
				}
				_logger.debug("Tag already exists");
			} else {

				// Creation mirrors the multi-tag path in internalCreateTags: the UUID is passed as
				// type, revision and name and also becomes the returned tag id, and the same
				// ownership fallback is used.
				String agg_bo_uuid =  ToolBox.genUUID();
				final String agg_name = agg_bo_uuid;
				final String agg_rev  = agg_bo_uuid;
				final String agg_type = agg_bo_uuid;
				_logger.debug("Tag {} does not exist, creating it...", agg_type);

				BusinessInterfaceList aggInterficeList = new BusinessInterfaceList();
				AttributeList attrs = new AttributeList();
				attrs.addElement(new Attribute(new AttributeType(_ATTRIBUTE_RDFUri_), 	(pa_predicate.getRDFUri()!=null?pa_predicate.getRDFUri():"")));
				attrs.addElement(new Attribute(new AttributeType(_ATTRIBUTE_RDFAltName_), 	(pa_AltName!=null?pa_AltName:"")));
				
				BusinessObject targetBO = new BusinessObject(pa_objectId);
				if (null != pa_owner) {
					bo_subject.connect(pa_model, null, new RelationshipType(_RELTYPE_RDFPredicate_), true, targetBO, aggInterficeList, attrs, pa_owner.getOwner(), pa_owner.getOrganization(), pa_owner.getProject(), agg_type, agg_rev, agg_name);
				}
				else {
					bo_subject.connect(pa_model, null, new RelationshipType(_RELTYPE_RDFPredicate_), true, targetBO, aggInterficeList, attrs, pa_model.getUser(), "", "", agg_type, agg_rev, agg_name);
				}
				tagObjectID = agg_type;
			}
		} catch (MatrixException e) {
			_logger.catching(e);
			throw e;
		}
		finally {
			final long duration = System.currentTimeMillis() - entryTime;
			_logger.debug("Exiting internalCreateTag : TagID = {} - Duration={} ms", tagObjectID, duration);
		}
		return tagObjectID;
	}

	
	/* - = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =

	  -
	  - Method : 	readTags
	  -
	  - Params :
	  -     model : a valid context
	  -     tagIDs : a list of tag ID
	  -
	  - Return : 
	  -     a list of tags
	  -
	  - Description : 
	  -      return the list of tag object associated to the list of tagIDs
	  -  
	  = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = */
	public static List<Tag> readTags(Context model, Collection<String> tagIDs) throws MatrixException     {
        // Loads full Tags for the given relationship physical ids with one select call, in the
        // order the returned list yields them. tagIDs must not be null, because its size is read
        // before the try block.
        _logger.entry(tagIDs);
        final long entryTime = System.currentTimeMillis();
        final List<Tag> result = new ArrayList<>(tagIDs.size());

    	boolean transactionFailed = false;
    	boolean ownedTransaction = false;
        try {
        	final StringList relSelects = getTagSelects();
        	
			// Starts a non-update transaction, start(false), when none is active or the active
			// one's type is not 1. It then commits that transaction on success and aborts it on a
			// MatrixException.
			if ( !ContextUtil.isTransactionActive(model) || model.getTransactionType() != 1  ) {
				ownedTransaction = true;
				model.start(false);
			}
        	
			// All ids go to getSelectRelationshipData in a single array, so every relationship is
			// read in one call rather than one at a time.
			final String[] relIDs = new String[tagIDs.size()];
			tagIDs.toArray(relIDs);
			
	    	final RelationshipWithSelectList rels = Relationship.getSelectRelationshipData(model,relIDs,relSelects);
	    	
	    	RelationshipWithSelectItr itr = new RelationshipWithSelectItr(rels);
	    	while ( itr.next() ) {
				RelationshipWithSelect rel = itr.obj();
				result.add(loadTag(model, rel, false));
	    	}
		} catch (MatrixException e) {
			transactionFailed = true;
			if ( ownedTransaction ) {
				model.abort();
			}
			throw e;
		}
		finally {
			try {
				if ( ownedTransaction && !transactionFailed ) {
					model.commit();
				}
			} catch (MatrixException e) {
				throw e;
			} 
		}
        
        final long duration = System.currentTimeMillis() - entryTime;
        _logger.debug("{} Tag(s) were read in {} ms", result.size(), duration);
        _logger.exit();
		return result;
	}
	
	/* - = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =

	  -
	  - Method : 	deleteTags
	  -
	  - Params :
	  -     model : a valid context
	  -     tagIDs : a list of tag IDs
	  -
	  - Return : 
	  -     none
	  -
	  - Description : 
	  -      delete the list of tag pointed by the list of tagIDs
	  -  
	  = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = */
	public static void deleteTags(Context model, Collection<String> tagIDs) throws MatrixException     {
		// Removes each relationship named by tagIDs, one at a time, within whatever transaction
		// the context has. It never starts or ends a transaction itself. A null or empty
		// collection does nothing.
		final String methodName = "deleteTags";
		_logger.entry(methodName, tagIDs);
        try {
			if ( tagIDs != null && tagIDs.size() > 0 ) {
				for ( String tagId : tagIDs ) {
					Relationship rel = new Relationship(tagId);
					rel.remove(model);
				}
			}
        }
        catch(Exception ex){
        	// Any exception, checked or runtime, is rethrown as a MatrixException carrying only
        	// ex.toString() as its message. Removals that finished before the failure were already
        	// issued.
        	throw new MatrixException(ex.toString()); 
        }
	}
	
	/* - = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =

	  -
	  - Method : 	searchForTags
	  -
	  - Params :
	  -     model : 	a valid context
	  -     filters : a list of filters
	  -     limit : 	maximum limit
		  -     select : 	relationship list of keys
	  -
	  - Return : 
	  -     a list of tags matching the list of filters
	  -
	  - Description : 
	  -       searches all nodes that match the given list of filters 
	  -  
	  - NOTE :
	  -      The results of all filters are merged 
	  -
	  = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = */
	public static List<Tag> searchForTags(Context model, List<TagFilter> filters, short limit, StringList select) throws IllegalArgumentException, MatrixException
	{		
		return searchForTags(model,filters, limit, select, null); 
	}
	
	/**
	 * Runs queryTags once per filter and returns the union. Null or empty filters give null, not
	 * an empty list.
	 */
	public static List<Tag> searchForTags(Context model, List<TagFilter> filters, short limit, StringList select, List<RDFResource> unmatchedSubject) throws IllegalArgumentException, MatrixException
	{		
		List<Tag> result = null; 
		if ( filters != null && filters.size() > 0 )           
		{
	        // The set merges Tags that are equal under Tag's equals, so the list order does not
	        // follow filter order. limit is applied to each filter's query separately, so two
	        // filters with a limit of 10 can return up to 20 tags.
	        Set<Tag> matchedTags = Collections.synchronizedSet(new HashSet<Tag>());

	        final boolean idsOnly = false;
			for ( TagFilter aFilter : filters )
			{
				// Each filter appends its own subjects without matches to unmatchedSubject, so a
				// subject can appear once per filter.
				matchedTags.addAll(queryTags(model, aFilter, idsOnly, limit,select,unmatchedSubject));
			}
			
			result = new ArrayList<>(matchedTags);
		};
		return result; 
	}
	
	/**
	 * Searches all tags that match the given filter 
	 * @param model
	 * @param oneFilter
	 * @param limit
	 * @param select 
	 * @return
	 * @throws IllegalArgumentException
	 * @throws MatrixException
	 */
	public static List<Tag> searchForTags(Context model, TagFilter oneFilter, short limit, StringList select) throws IllegalArgumentException, MatrixException
	{		
		return searchForTags(model,oneFilter, limit, select, null); 
	}
	
	/**
	 * Searches all tags that match the given filter 
	 * @param model
	 * @param oneFilter
	 * @param limit
	 * @param select 
	 * @return
	 * @throws IllegalArgumentException
	 * @throws MatrixException
	 */
	public static List<Tag> searchForTags(Context model, TagFilter oneFilter, short limit, StringList select, List<RDFResource> unmatchedSubject) throws IllegalArgumentException, MatrixException
	{		
		List<Tag> result = null; 
		if ( oneFilter != null )           
		{
	        Set<Tag> matchedTags = Collections.synchronizedSet(new HashSet<Tag>());
	        final boolean idsOnly = false;
			matchedTags.addAll(queryTags(model, oneFilter, idsOnly, limit, select,unmatchedSubject));

			result = new ArrayList<>(matchedTags);
		};
		return result; 
	}

	/* - = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =

	  -
	  - Method : 	searchForTagIds
	  -
	  - Params :
	  -     model : 		a valid context
	  -     filters : 	a list of filters
	  -     limit : 		maximum limit
	  -     tagKeys : 	relationship list of keys 
	  -
	  - Return : 
	  -     a list of tag IDs matching the list of filters
	  -
	  - Description : 
	  -       searches all node IDs that match the given list of filters 
	  -  
	  - NOTE :
	  -      The results of all filters are merged 
	  -
	  = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = */
	public static List<String> searchForTagIds(Context model, List<TagFilter> filters, short limit, StringList tagKeys) throws IllegalArgumentException, MatrixException     
	{		
		// Like searchForTags, but with idsOnly set to true. Each Tag from queryTags then carries
		// only its id, and this method returns those ids. Unmatched subjects are never collected
		// here.
		List<String> result = null; 
		StringList selects = new StringList(1);
		selects.add("-" + SELECT_CREATIONDATE);
		if (filters != null && filters.size() > 0){           
	        Set<Tag> tmpTags = Collections.synchronizedSet(new HashSet<Tag>());

	        final boolean idsOnly = true;
			for ( TagFilter aFilter : filters ) {
				tmpTags.addAll(queryTags(model, aFilter, idsOnly, limit, tagKeys, null));
			}

			result = new ArrayList<>();
			for ( Tag aTag : tmpTags ) {
				result.add(aTag.getTagID());
			}
		};
		return result; 
	}


	/* - = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =

	  -
	  - Method : 	searchForTagIds
	  -
	  - Params :
	  -     model : 		a valid context
	  -     filter : 		a filter
	  -     limit : 		maximum limit
	  -     tagKeys : 	relationship list of keys 
	  -
	  - Return : 
	  -     a list of tag IDs matching the list of filters
	  -
	  - Description : 
	  -       searches all node IDs that match the given filter 
	  -  
	  = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = */
	public static List<String> searchForTagIds(Context model, TagFilter filter, short limit, StringList tagKeys) throws IllegalArgumentException, MatrixException     {		
		// Returns only the ids of tags matching one filter. A null filter returns null.
		List<String> result = null; 
		
		if ( filter != null )           
		{
	        Set<Tag> tmpTags = Collections.synchronizedSet(new HashSet<Tag>());
	        final boolean idsOnly = true;
			tmpTags.addAll(queryTags(model, filter, idsOnly, limit, tagKeys, null));

			result = new ArrayList<>();
			for ( Tag aTag : tmpTags ) {
				result.add(aTag.getTagID());
			}
		};
		return result; 
	}
	
	/**
	 * Lists every key that loadTag reads. It covers the subject's attributes (from.), the
	 * relationship's own id, ownership, RDFUri and RDFAltName, and the target's attributes (to.)
	 * for both resource and literal targets. Adding a field to loadTag needs a matching entry
	 * here.
	 */
	private static StringList getTagSelects() {
		StringList select = new StringList();
    	select.add("from."+_ATTRIBUTE_RDFAltName_SELECTABLE_);
    	select.add("from."+_ATTRIBUTE_RDFUri_SELECTABLE_);
    	select.add("from."+_ATTRIBUTE_RDFDataSource_SELECTABLE_);
    	select.add(SELECT_PHYSICALID);
    	select.add(SELECT_OWNER);
    	select.add(SELECT_ORGANIZATION);
    	select.add(SELECT_PROJECT);
    	select.add(_ATTRIBUTE_RDFAltName_SELECTABLE_);
    	select.add(_ATTRIBUTE_RDFUri_SELECTABLE_);	
    	select.add("to."+SELECT_TYPE);
    	
    	StringBuilder sb = new StringBuilder("to.");
    	sb.append(_ATTRIBUTE_RDFAltName_SELECTABLE_); 
    	select.add(sb.toString());
    	sb = new StringBuilder("to.");
    	sb.append(_ATTRIBUTE_RDFUri_SELECTABLE_); 
    	select.add(sb.toString());
    	
    	select.add("to."+_ATTRIBUTE_RDFLanguageSuffix_SELECTABLE_);
    	select.add("to."+_ATTRIBUTE_RDFDataTypeURI_SELECTABLE_);
    	select.add("to."+_ATTRIBUTE_RDFLexicalForm_SELECTABLE_);
    	select.add("to."+_ATTRIBUTE_RDFDataSource_SELECTABLE_);
		return select;
	}
	
	/**
	 * Builds one relationship where-clause from the filter's tag, predicate, object, date and
	 * ownership criteria. With a subject filter, it searches matching RDFResources and expands
	 * each one with that clause. Otherwise it runs a RelationshipQuery over all RDFPredicate
	 * relationships.
	 */
	private static List<Tag> queryTags(Context pa_model, TagFilter filter, boolean in_onlyTagIDs , short limit, StringList select, List<RDFResource> unmatchedSubjects) throws IllegalArgumentException, MatrixException  {
		_logger.entry(); 
		final long entryTime = System.currentTimeMillis();
		List<Tag> result = null; 
		if ( filter != null ) {
			// The capacity comes from limit, so a negative limit makes this constructor throw
			// IllegalArgumentException.
			result = new ArrayList<>(limit);
			final StringBuffer sb = new StringBuffer();

			String aValue = filter.getPredicateURI();
			// The predicate URI and object URI use ~=, while the alt names, the literal value,
			// owner, organization and project use exact const comparisons. isCaseSensitive
			// switches the alt names and the literal value between == and ~~.
			if ( aValue != null && aValue.length() > 0 ) {
				sb.append(_ATTRIBUTE_RDFUri_SELECTABLE_).append(" ~= '").append(escapeValue(aValue)).append("'").append(" AND ");
			}
			aValue = filter.getAltName();
			if ( aValue != null && aValue.length() > 0 ) {
				sb.append(_ATTRIBUTE_RDFAltName_SELECTABLE_);
				if ( filter.isCaseSensitive() )
					sb.append(" == const'");
				else
					sb.append(" ~~ const'");
				sb.append(escapeValue(aValue)).append("'").append(" AND ");
			}
			// A non-empty literal value takes precedence: the object URI, alt name and data source
			// criteria are ignored whenever it is set.
			final String literalValue = filter.getLiteralValue();
			if ( literalValue != null && literalValue.length() > 0 ) {
	    		sb.append("to."+_ATTRIBUTE_RDFLexicalForm_SELECTABLE_); 
				if ( filter.isCaseSensitive() ) {
					sb.append(" == const'");
				} else {
					sb.append(" ~~ const'");
				}
				sb.append(escapeValue(literalValue)).append("'").append(" AND ");
			}
			else {
				aValue = filter.getObjectURI();
				if ( aValue != null && aValue.length() > 0 ) {
		    		sb.append("to."+_ATTRIBUTE_RDFUri_SELECTABLE_).append(" ~= '").append(escapeValue(aValue)).append("'").append(" AND "); 
				}
				aValue = filter.getObjectAltName();
				if ( aValue != null && aValue.length() > 0 ) {
		    		sb.append("to."+_ATTRIBUTE_RDFAltName_SELECTABLE_);
					
					if ( filter.isCaseSensitive() )
					{
						sb.append(" == const'");
					}
					else
					{
						sb.append(" ~~ const'");
					}
					sb.append(escapeValue(aValue)).append("'").append(" AND "); 	
				}
				aValue = filter.getObjectDataSource();
				if ( aValue != null && aValue.length() > 0 ) {
		    		sb.append("to."+_ATTRIBUTE_RDFDataSource_SELECTABLE_).append(" == '").append(escapeValue(aValue)).append("'").append(" AND "); 
				}
			}			
			SimpleDateFormat format = (SimpleDateFormat)DateFormatUtil.getGenericDateFormat();
			Date creationDate = filter.getCreationDate();

			if ( creationDate != null ) {
				String operator = filter.getCreationDateOperator();
				// The creation date is only filtered when an operator is also given. The operator
				// is placed into the clause as it stands, and the date is formatted with the
				// generic date format.
				if ( operator != null && operator.length() > 0 ) {
					final String creationDateString = format.format(creationDate);
		    		sb.append(' ').append(SELECT_CREATIONDATE).append(' ').append(operator).append(" '").append(creationDateString).append("'").append(" AND "); 
				}
			}

			aValue = filter.getOwner();
			if ( aValue != null && aValue.length() > 0 )
			{
	    		sb.append(SELECT_OWNER).append(" == const'").append(escapeValue(aValue)).append("'").append(" AND ");
			}			

			aValue = filter.getOrganization();
			if ( aValue != null && aValue.length() > 0 )
			{
				sb.append(SELECT_ORGANIZATION).append(" == const'").append(escapeValue(aValue)).append("'").append(" AND ");    				
			}			

			aValue = filter.getProject();
			if ( aValue != null && aValue.length() > 0 ) {
				sb.append(SELECT_PROJECT).append(" == const'").append(escapeValue(aValue)).append("'").append(" AND ");
			}			

			// drop the trailing " AND "
			if ( sb.length() > 5 ) {
				sb.setLength(sb.length()-5);
			}
			String relType = _RELTYPE_RDFPredicate_;

			StringBuilder whereClause = new StringBuilder(sb.toString());
			if ( whereClause.indexOf("\\") >= 0 ) {
				whereClause.insert(0, "escape ");
			}
            
	    		boolean ownedTransaction = false;
	    		try {
    				// Uses the same transaction rule as readTags. Here, though, the finally block
    				// ends an owned transaction with abort on every path, because this method only
    				// reads.
    				if ( !ContextUtil.isTransactionActive(pa_model) || pa_model.getTransactionType() != 1 ) {
    					ownedTransaction = true;
    					pa_model.start(false);
    				}
					
    				StringList relSelect;

    		    	// When only ids are wanted, just the physical id is selected, which matches
    		    	// what loadTag reads in that mode.
    		    	if ( in_onlyTagIDs == true )    	{
    		    		relSelect = new StringList(1);
    		    		relSelect.add(SELECT_PHYSICALID);
    		    	}
    		    	else {
    		    		relSelect = getTagSelects();
    		    	}
					// The subject clause is built the same way as the tag clause: a single URI
					// uses ~=, several URIs use a matchlist, and the modification dates give
					// inclusive bounds.
					if ( filter.isFilterOnSubject() ) {

			    		final StringBuilder sb_sub = new StringBuilder();
			    		
			    		final Set<String> tagUriSet = filter.getSubjectURIs();
						if ( tagUriSet != null && tagUriSet.size() > 0 ) {
			    			final Iterator<String> itr_subjectUri = tagUriSet.iterator();
							sb_sub.append(_ATTRIBUTE_RDFUri_SELECTABLE_);
			    			if ( tagUriSet.size() == 1 ) {
			    				sb_sub.append(" ~= '").append( escapeValue(itr_subjectUri.next()) ).append("'");
			    			}
			    			else {
			    				sb_sub.append(_BEGIN_MATCHLIST_);
			    				while ( itr_subjectUri.hasNext() ) {
				    	    		sb_sub.append(escapeValue(itr_subjectUri.next()));
				    	    		if ( itr_subjectUri.hasNext() ) {
				    	    			sb_sub.append(_MATCHLIST_SEPARATOR);
				    	    		}
			    				}
			    				sb_sub.append(_END_MATCHLIST_);
			    			}
			    			sb_sub.append(" AND ");
			    		}
			    		

						aValue = filter.getSubjectAltName();
						if ( aValue != null && aValue.length() > 0 ) {
				    		sb_sub.append(_ATTRIBUTE_RDFAltName_SELECTABLE_);
							if ( filter.isCaseSensitive() ) {
								sb_sub.append(" == const'");
							} else {
								sb_sub.append(" ~~ const'");
							}
							sb_sub.append(escapeValue(aValue)).append("'").append(" AND ");
						}
						aValue = filter.getSubjectDataSource();
						if ( aValue != null && aValue.length() > 0 ) {
				    		sb_sub.append(_ATTRIBUTE_RDFDataSource_SELECTABLE_); 
				    		sb_sub.append(" == const'").append(escapeValue(aValue)).append("'").append(" AND ");
						}
						Date date = filter.getSubjectModifiedBefore();
						if ( date != null ) {
							final String modifiedBeforeString = format.format(date);
				    		sb_sub.append("modified =< '").append(modifiedBeforeString).append("'").append(" AND ");
						}
						date = filter.getSubjectModifiedAfter();
						if ( date != null ) {
							final String modifiedAfterString = format.format(date);
				    		sb_sub.append("modified >= '").append(modifiedAfterString).append("'").append(" AND ");
						}
						if ( sb_sub.length() > 5 ) {
							sb_sub.setLength(sb_sub.length()-5);
						}
						Query query = new Query();
						query.setBusinessObjectType(_TYPE_RDFResource_);
		    			String finalWhereClause;
		    			if ( sb_sub.indexOf("\\") >= 0 ) {
			    			finalWhereClause = "escape "+sb_sub;
						}
		    			else {
		    				finalWhereClause = sb_sub.toString();
		    			}
						query.setWhereExpression(finalWhereClause);
						query.setVaultPattern(_VAULT_SIXW_);
						_logger.debug("Looking for Subjects such as {}", finalWhereClause);

						{
							final StringList oselect = new StringList(4);
							oselect.add(SELECT_PHYSICALID);
							oselect.add(_ATTRIBUTE_RDFUri_SELECTABLE_);
							oselect.add(_ATTRIBUTE_RDFAltName_SELECTABLE_);			
							oselect.add(_ATTRIBUTE_RDFDataSource_SELECTABLE_);
							
							final boolean getFrom = true;
							final boolean getTo = false;
							final int iItrLimit = 1;
							// subjects without any matching tag are reported in unmatchedSubjects
							QueryIterator itr = query.getIterator(pa_model, oselect, (short)1000, new StringList());
							// limit is not applied on this path; every matching subject is
							// expanded.
							while ( itr.hasNext() )
							{
								BusinessObjectWithSelect boWithSelect = itr.next();
								ExpansionWithSelect ews = boWithSelect.expandSelect(pa_model, _RELTYPE_RDFPredicate_, _TYPE_RDFResource_+","+_TYPE_RDFLiteral_, oselect, relSelect, getTo, getFrom, (short)iItrLimit, "", whereClause.toString());
								final RelationshipWithSelectList rels = ews.getRelationships();
								// A subject without a matching relationship is reported as a new
								// RDFResource built from its own URI, data source and alt name,
								// but only when the caller supplied a list.
								if ( rels.isEmpty() ) {
									if ( null != unmatchedSubjects ) {
										final String subURI = boWithSelect.getSelectData(_ATTRIBUTE_RDFUri_SELECTABLE_);
										final String s_src = boWithSelect.getSelectData(_ATTRIBUTE_RDFAltName_SELECTABLE_);
										final String datasource = boWithSelect.getSelectData(_ATTRIBUTE_RDFDataSource_SELECTABLE_);
										unmatchedSubjects.add(new RDFResource(subURI, datasource, s_src));
									}
								}
								else {
									RelationshipWithSelectItr itr_sub_sub = new RelationshipWithSelectItr(rels);
									while ( itr_sub_sub.next() ) {
										final RelationshipWithSelect rel = itr_sub_sub.obj();
										result.add(loadTag(pa_model, rel, in_onlyTagIDs));
									}
								}
							}
							itr.close();
						}
					} 
					else {
			    		// Without a subject filter, the clause applies directly to RDFPredicate
			    		// relationships in the SIXW vault. The object limit is set only when limit
			    		// is positive.
			    		final RelationshipQuery aQuery = new RelationshipQuery();            
			    		aQuery.setRelationshipType(relType);
			    		aQuery.setWhereExpression(whereClause.toString());
			    		aQuery.setVaultPattern(_VAULT_SIXW_);
			    		_logger.debug("Looking for Tags such as {}", whereClause);
			    		if ( limit > 0 ) {
			    			aQuery.setObjectLimit(limit);
			    		}
	    		    
			    		// The caller's select list is passed as the last argument of getIterator,
			    		// and relSelect still decides what loadTag can read.
			    		final RelationshipQueryIterator itr = aQuery.getIterator(pa_model, relSelect, (short)10000, select);
			    		while ( itr.hasNext() ) {
			    			final RelationshipWithSelect relWithSelect = itr.next();
			    			result.add(loadTag(pa_model, relWithSelect, in_onlyTagIDs));
			    		}
			    		itr.close();
					}
				}
				catch (MatrixException e) {
    				_logger.catching(e);
					if ( ownedTransaction ) {
						pa_model.abort();
					}
    				throw e;
    			} finally {
					if ( ownedTransaction ) {
						pa_model.abort();
					}
				}
		};
		final long duration = System.currentTimeMillis() - entryTime;
        _logger.debug("{} Tag(s) were found in {} ms", result.size(), duration);
        _logger.exit();
		return result; 
	}
	
	/**
	 * Turns one relationship's select data into a Tag. In id-only mode the Tag carries just the
	 * physical id and nothing else.
	 */
	private static Tag loadTag(Context pa_model, RelationshipWithSelect relWithSelect, boolean in_onlyTagIDs) throws MatrixException  {					
		RDFResource s = null;
		RDFPredicate predicate = null;
		RDFResource o = null;
		RDFLiteral literal = null;
		Ownership owner = null;

		final String tagID = relWithSelect.getSelectData(SELECT_PHYSICALID);
		String owner_ = null;
		String organization = null;
		String project = null;
		String subjectURI = null;
		String subjectALTNAME = null;
		String subjectDataSource = null;
		String objectURI = null;
		String objectALTNAME = null;
		String objectDataSource = null;
		String literalLexicalForm = null;
		String predicateURI = null;
		String predicateALTNAME = null;

		Tag result;
		if ( in_onlyTagIDs == false ) {
			predicateURI = relWithSelect.getSelectData(_ATTRIBUTE_RDFUri_SELECTABLE_);
			predicateALTNAME = relWithSelect.getSelectData(_ATTRIBUTE_RDFAltName_SELECTABLE_);
			// The predicate is rebuilt from the relationship's RDFUri. The relationship's
			// RDFAltName becomes the Tag's alt name, not the predicate's.
			predicate = new RDFPredicate(predicateURI);
	    	
	    	subjectURI = relWithSelect.getSelectData("from."+_ATTRIBUTE_RDFUri_SELECTABLE_);
	    	subjectALTNAME = relWithSelect.getSelectData("from."+_ATTRIBUTE_RDFAltName_SELECTABLE_);
	    	subjectDataSource = relWithSelect.getSelectData("from."+_ATTRIBUTE_RDFDataSource_SELECTABLE_);
	    	
	    	s = new RDFResource(subjectURI, subjectDataSource, subjectALTNAME);
	    	
	    	owner_ = relWithSelect.getSelectData(SELECT_OWNER);
			organization = relWithSelect.getSelectData(SELECT_ORGANIZATION);
			project = relWithSelect.getSelectData(SELECT_PROJECT);

	    	owner = new Ownership(owner_, organization, project);

			String objectTypeName = relWithSelect.getSelectData("to."+SELECT_TYPE);
			
			// A target whose type is RDFResource becomes the object. Any other type is read as a
			// literal from its lexical form alone, and its selected datatype and language suffix
			// are not passed on.
			if ( _TYPE_RDFResource_.equals(objectTypeName) ) {
				literal = null;
		    	objectURI = relWithSelect.getSelectData("to."+_ATTRIBUTE_RDFUri_SELECTABLE_);
		    	objectALTNAME = relWithSelect.getSelectData("to."+_ATTRIBUTE_RDFAltName_SELECTABLE_);
		    	objectDataSource = relWithSelect.getSelectData("to."+_ATTRIBUTE_RDFDataSource_SELECTABLE_);
		    	o = new RDFResource(objectURI, objectDataSource, objectALTNAME);
		    	
				result = new Tag(s, predicate, o, owner, predicateALTNAME, tagID);
			}
			else
			{
				o = null;
				literalLexicalForm = relWithSelect.getSelectData("to."+_ATTRIBUTE_RDFLexicalForm_SELECTABLE_);
				literal = new RDFLiteral(literalLexicalForm);
				result = new Tag(s, predicate, literal, owner, predicateALTNAME, tagID);
			}
		}
		else
		{
			result = new Tag(null, null, (RDFResource)null, null, null, tagID);
		}	
		return result;
	}
	
	/**
	 * The replacement string adds one literal backslash before the match, so a;b becomes a\;b and
	 * O'Neil becomes O\'Neil. Callers then add the escape prefix because the clause now contains a
	 * backslash.
	 */
	private static String escapeValue(String value) {
		return(CHARS_TO_ESCAPE.matcher(value).replaceAll("\\\\$0"));
	}
}
