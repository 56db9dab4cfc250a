/*
 * Works out which "pid:" URIs the session user may read, using bulk database selects. Each URI is
 * parsed into an id and stored in a business-object map or a relationship map, keyed by id with
 * the original URI as value. Business objects are queried first, and an id that comes back with no
 * physical id is copied into the relationship map so the relationship pass tries it again. The
 * result holds the original URIs whose read-access select returned "TRUE". Database errors are
 * logged and rethrown wrapped in a plain Exception.
 */
package com.lanvebex.i3dx.rest.security;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class CollabProxy extends DatasourceProxy {
	
	private final XLogger _logger = XLoggerFactory.getXLogger(getClass()) ;
	private static final String SELECT_PHYSICALID = "physicalid"; 
	private static final String SELECT_ID = "id"; 
	/**
	 * The select is evaluated against the object's current state and yields the string "TRUE" when
	 * read access is granted.
	 */
	private static final String SELECT_BO_ACCESS = "current.access[read]"; 
	/**
	 * For relationships, read access is taken from the object at the relationship's from end.
	 */
	private static final String SELECT_REL_ACCESS = "from.current.access[read]"; 

	public CollabProxy(Context context, Set<String> uris) {
		super(context, uris);
	}
	
	@Override
	public Set<String> checkAccess(String xTransactionId, String user) throws Exception {
		_logger.entry(new Object[] {"checkAccess"});

		Set<String> authorizedURIs = new HashSet<String>(_URISet.size());
		// identify BO from relationships
		Map<String, String> etxIdMapBO = new HashMap<String, String>(_URISet.size()) ;
		Map<String, String> etxIdMapRel = new HashMap<String, String>(_URISet.size()) ;
		for (String currentURI : _URISet) {
			_logger.info("check currentURI : {}", currentURI );
			// URIs without the "pid:" prefix are skipped and so can never be authorized here.
			if ( currentURI.startsWith("pid:") )
			{
				String physicalId = currentURI.substring("pid:".length()) ;
				if ( physicalId.startsWith("//") ) {
					physicalId = physicalId.substring(2) ;
				}
				// B or R prefix followed by a 32-character id
				if ( physicalId.startsWith("B") && physicalId.length()==33 ) {
					physicalId = physicalId.substring(1) ;
					etxIdMapBO.put(physicalId, currentURI) ;
				} else if ( physicalId.startsWith("R") && physicalId.length()==33 ) {
					physicalId = physicalId.substring(1) ;
					etxIdMapRel.put(physicalId, currentURI) ;
				} else {
					// Every other form, such as a 33-character id with a different first letter or
					// an id of any other length, is tried as a business object first.
					etxIdMapBO.put(physicalId, currentURI) ;
				}				
			}
		}
		
		try {

			if (( etxIdMapBO.size() > 0 ))
			{
				StringList sllSelectStmt = new StringList(); 
				sllSelectStmt.add(SELECT_PHYSICALID); 
				sllSelectStmt.add(SELECT_BO_ACCESS);
				String[] oids = etxIdMapBO.keySet().toArray(new String[] {});
				int nLen  = oids.length ;
				BusinessObjectWithSelectList boWithSelectList = BusinessObject.getSelectBusinessObjectData(_context,oids, sllSelectStmt);
				// The select result is read by index, so this loop relies on the list matching the
				// order and length of oids.
				for (int i = 0; i < nLen; i++) {
					BusinessObjectWithSelect bo = (BusinessObjectWithSelect)boWithSelectList.get(i);
					String realPhysicalid = bo.getSelectData(SELECT_PHYSICALID);
					// An empty physical id means the id did not resolve to a business object, so
					// it is queued for the relationship query. Its read-access result is still
					// checked on the next line.
					if ( realPhysicalid.equals("") ) {
						etxIdMapRel.put(oids[i], etxIdMapBO.get(oids[i])) ;
					}

					if ( bo.getSelectData(SELECT_BO_ACCESS).equals("TRUE") ) {
						authorizedURIs.add(etxIdMapBO.get(oids[i]));
					} 
				}
			}			
			if (( etxIdMapRel.size() > 0 ))
			{
				StringList sllSelectStmt = new StringList(); 
				sllSelectStmt.add(SELECT_PHYSICALID); 
				sllSelectStmt.add(SELECT_REL_ACCESS);
				sllSelectStmt.add(SELECT_ID);
				// The keys here can be prefix-stripped "R" ids or ids that fell through the
				// business-object pass.
				String[] oids = etxIdMapRel.keySet().toArray(new String[] {});
				RelationshipWithSelectList boWithSelectList = Relationship.getSelectRelationshipData(_context,oids, sllSelectStmt);
				Iterator requests = boWithSelectList.iterator();
				RelationshipWithSelect rel;
				while (requests.hasNext()) {
					rel = (RelationshipWithSelect) requests.next();
					if ( rel.getSelectData(SELECT_REL_ACCESS).equals("TRUE") ) {
						// The result is matched back to its URI by physical id first and then by
						// id, because the map keys may be in either form. Results that match
						// neither key are dropped.
						String relURI = etxIdMapRel.get(rel.getSelectData(SELECT_PHYSICALID));
						if ( relURI == null ) relURI = etxIdMapRel.get(rel.getSelectData(SELECT_ID));
						if ( relURI != null ) authorizedURIs.add(relURI);
					} 
				}
			}
		} catch (MatrixException e) {
			_logger.warn("CollabProxy: cannot access subject") ;
			// The wrapped cause is kept, so callers can still reach the original MatrixException.
			throw new Exception (e) ;
		}

		return authorizedURIs;
	}	
}
