package com.lanvebex.i3dx.rest.security;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Checks read access in the local database of the already connected context; tenant and user are
 * ignored.
 */
public class MQLProxy extends DatasourceProxy {

	
	private final XLogger _logger = XLoggerFactory.getXLogger(this.getClass());
	private static final String SELECT_PHYSICALID = "physicalid";
	private static final String SELECT_ID = "id";
	private static final String SELECT_BO_ACCESS = "current.access[read]";
	private static final String SELECT_REL_ACCESS = "from.current.access[read]";

	
	public MQLProxy(Context c, Set<String> URISet) {
		super(c, URISet);
	}


	@Override
	public Set<String> checkAccess(String tenant, String user) throws Exception {
		// on this one tenant & user are unused !!! we expect to be called into an already connected context.
		
		_logger.entry("checkAccess");

		Set<String> accessibleSubjects = new HashSet<>(_URISet.size());
		// check access on context
		
		var boUris = new HashMap<String, String>(_URISet.size());
		var relUris = new HashMap<String, String>(_URISet.size());
		
		for (var currentURI : _URISet) {
			// we should build a URI just to be sure to navigate it !
			URI theURI = new URI(currentURI);
			_logger.info("check currentURI : {}", currentURI);
			
			String scheme = theURI.getSchemeSpecificPart();
			// With "//" stripped, "ds+://Bxxxx" and "ds+:Bxxxx" reduce to the same identifier.
			if (scheme.startsWith("//")) {
				// ok private ds+ here !
				scheme = scheme.substring(2);
			}
			// A leading B or R plus 32 characters gives 33; the prefix is dropped so only the
			// 32-character id is queried.
			if (scheme.startsWith("B") && scheme.length() == 33) {
				// Keys are ids, so two URIs naming the same id keep only the last URI.
				boUris.put(scheme.substring(1), currentURI);
			} else if (scheme.startsWith("R") && scheme.length() == 33) {
				relUris.put(scheme.substring(1), currentURI);
			} else {
				// so which one is it ? OID, SymbolicName , ...
				// just hope businessobject will sort it out
				boUris.put(scheme, currentURI);
			}
		}
		try {
			
			if (boUris.size() > 0) {
				StringList selectStrings = new StringList();
				selectStrings.add(SELECT_PHYSICALID);
				selectStrings.add(SELECT_BO_ACCESS);
				String[] boOids = boUris.keySet().toArray(new String[0]);
				int nbItems = boOids.length;
				BusinessObjectWithSelectList boObjectsWS = BusinessObject.getSelectBusinessObjectData(_context, boOids, selectStrings);
				// Results are read back by index, assuming the select list follows the order of
				// boOids.
				for (int i = 0; i < nbItems; i++) {
					BusinessObjectWithSelect boWS = (BusinessObjectWithSelect) boObjectsWS.get(i);
					String physicalid = boWS.getSelectData(SELECT_PHYSICALID);
					// An empty physical id moves the entry to the relationship query, but the
					// read-access check below still runs on the empty business-object data.
					if (physicalid.equals("")) {
						// could be a relationship !
						// put it in the relationship list
						relUris.put(boOids[i], boUris.get(boOids[i]));
					}
					// The select returns the literal "TRUE" when read access is granted.
					if (boWS.getSelectData(SELECT_BO_ACCESS).equals("TRUE")) {
						accessibleSubjects.add(boUris.get(boOids[i]));
					}
				}
			}
			
			if (relUris.size() > 0) {
				StringList selectStrings = new StringList();
				selectStrings.add(SELECT_PHYSICALID);
				selectStrings.add(SELECT_REL_ACCESS);
				selectStrings.add(SELECT_ID);
				// Access on a relationship is judged by read access on its from-side object.
				Iterator itr = Relationship.getSelectRelationshipData(_context, relUris.keySet().toArray(new String[0]), selectStrings).iterator();
				while (itr.hasNext()) {
					RelationshipWithSelect relRS = (RelationshipWithSelect) itr.next();					
					if (relRS.getSelectData(SELECT_REL_ACCESS).equals("TRUE")) {
						// The subject may have been queried under its physical id or its object id.
						String relUri = relUris.get(relRS.getSelectData(SELECT_PHYSICALID));
						if (relUri == null) relUri = relUris.get(relRS.getSelectData(SELECT_ID));
						if (relUri != null) accessibleSubjects.add(relUri);
					}
				}
			}
		} catch (MatrixException ex) {
			_logger.warn("CollabProxy: cannot access subject");
			throw new Exception(ex);
		}
		return accessibleSubjects;
	}

}
