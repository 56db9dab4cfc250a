/*
 * Tests whether a candidate instance is a relationship whose from-side business object appears in
 * the event list given at construction. The candidate is cast to ERKweInstanceImpl, its
 * Relationship is opened with that instance's context, and the from object's id is compared with
 * each event instance's getId. A candidate that is not a relationship, a relationship with no
 * match, and any MatrixException all give false.
 */
package com.lanvebex.i3dx.kwe;

import com.lanvebex.knowledge_itfs.IKweInstance;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import matrix.db.BusinessObject;
import matrix.db.Relationship;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * A Predicate allowing to check if the Rel to be moved is a relationship and if its Bo From is part of the event Objs
 * 
 *
 */
public class PredicateBoFromInTransaction implements Predicate<IKweInstance> {

    private static final XLogger _logger = XLoggerFactory.getXLogger( PredicateBoFromInTransaction.class );
        
    /**
     * Held by reference and scanned linearly on every test call, so later changes the caller makes
     * to this list are seen.
     */
    protected List<IKweInstance> lEventObjs;
    
    public PredicateBoFromInTransaction(List<IKweInstance>lEventObjs ) {
        this.lEventObjs = lEventObjs;
    }
  
    /*
     * (non-Javadoc)
     * @see java.util.function.Predicate#test(java.lang.Object)
     */
     @Override
     public boolean test(IKweInstance instance) {
        _logger.debug("predicateBoFrom : test rel {}", instance);

        try {
            // Candidates must be ERKweInstanceImpl; any other implementation throws
            // ClassCastException, which this catch does not handle.
            ERKweInstanceImpl eKweRelationship = (ERKweInstanceImpl)instance;
            if (!eKweRelationship.isRel()) {
                _logger.debug("predicateBoFrom : test object {}  not a relationship", instance);
                return false;
            }
            
            // retrieve the BO From
            Relationship rel = (Relationship)(Object)eKweRelationship.getObject();
            // Opened with the candidate's own context before getFrom is read.
            rel.open(eKweRelationship._context);

            BusinessObject boFrom = rel.getFrom();
            
            // BO From has to be in the event list
            Iterator<IKweInstance> it = this.lEventObjs.iterator();
            boolean readyToMove = false;
            
             while (it.hasNext() && readyToMove == false) {
                 IKweInstance kweInstance = it.next();
                 // Matching is exact string equality between the event id and the from object's
                 // object id; the first match ends the scan.
                 if (kweInstance.getId().equals(boFrom.getObjectId())) {
                     readyToMove=true;
                     break;
                 }
              }

            if (readyToMove) {
                _logger.debug("predicateBoFrom : test rel {}  has the BO From {} in the transaction ", rel, boFrom);
            } else {
                _logger.debug("predicateBoFrom : test rel {} do NOT have the BO From {} in the transaction ", rel, boFrom);
            }
            return readyToMove;
          
        } catch (MatrixException e) {
            _logger.catching(e);
            return false;
        }
     }
}
