/*
 * Builds a filtered, paged query over business objects by filling a pooled Set with the given
 * object ids and testing each candidate with toset against that Set and the given ids. Callers
 * step through results with hasNext and next, then must call close exactly once. In update mode
 * the work runs in the caller's context under a savepoint. Otherwise it runs in a separate frame
 * context with its own started transaction. Either way, closing or a failed constructor rolls the
 * work back, including the objects added to the Set, and returns the Set to the pool.
 */
package com.calnera.expand;

import java.util.Collection;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Iterator over the result of an "expand" operation based on a Set.
 *
 */
public class SetExpandIterator {
   
   // Bulk loading page size.
   final private static short PAGE_SIZE = 100;
   
   /**
    * Context for all Set and query work: the caller's own in update mode, otherwise a frame
    * context derived from it.
    */
   private final Context _context;
   /**
    * The caller's context, kept because the Set is released to the pool through the same context
    * it was allocated with.
    */
   private final Context _mainContext;
   private final SetPool _setPool;
   /**
    * Set taken from the pool; it is null after abortAndReleaseSet has run.
    */
   private M1Set _set;
   private QueryIterator _queryIter;
   
   // If Context is in update mode
   private final boolean _isUpdate;
   
   /**
    * Savepoint created in update mode; cleared once the transaction is aborted back to it.
    */
   private String _savePointName = null;
   
   private final Random _random = new Random();
   
   private static final Logger _logger = Logger.getLogger(SetExpandIterator.class.getName());

   SetExpandIterator(Context context, Collection<String> objectIds, Collection<String> typeNames, Collection<String> ids, Collection<String> selectNames, String whereExpression, String vaultPattern ) throws MatrixException {
      _logger.log(Level.FINE, "Call to SetExpandIterator as {0}", context.getUser() );
            
      _setPool = SetPoolManager.GetInstance().get(context);
      _set = _setPool.allocateSet(context);
      _isUpdate = ContextUtil.isUpdate(context);
      
      _mainContext = context;
      
      // The caller's transaction is already open here, so a savepoint lets the Set changes be
      // undone without aborting the caller's own work.
      if (_isUpdate) {
         _context = context;
         setSavePoint();
      } else {
         // The frame context gets its own transaction, so aborting it later discards only this
         // iterator's changes.
         _context = context.getFrameContext("SetExpandIterator");
         _context.start(true);         
      }
      
      try {
         fillSet(_set, objectIds);
      
         _queryIter = buildQuery(typeNames, ids, selectNames, whereExpression, vaultPattern);
      } catch (MatrixException | RuntimeException e) {
         // Cleanup failures are attached as suppressed exceptions, so the original error is still
         // the one thrown.
         try {
            abortAndReleaseSet();
         } catch (MatrixException | RuntimeException cleanupError) {
            e.addSuppressed(cleanupError);
         } finally {
            if (!_isUpdate) {
               try {
                  _context.shutdown();
               } catch (MatrixException | RuntimeException shutdownError) {
                  e.addSuppressed(shutdownError);
               }
            }
         }
         throw e;
      }
   }
   
   private void fillSet(M1Set set, Collection<String> objectIds) throws MatrixException {
      for (String objectId : objectIds) {
         set.addBO(_context, objectId);
      }
   }
   
   private static final void join(Collection<String> items, String separator, StringBuilder appendTo) {
      boolean first = true;
      
      for (String item: items) {
         if (first) {
            first = false;
         } else {
            appendTo.append(separator);
         }
         appendTo.append(item);
      }
   }
   
   
   /**
    * With Set "S1", ids [a, b] and expression "x==1", this yields "(toset[S1,a,b] == True) &&
    * (x==1)"; with a null or empty expression only the first part remains.
    */
   private String buildWhereClause(String setName, Collection<String> ids, String whereExpression) {
      
      StringBuilder sb = new StringBuilder();
      
      // Filter by ids present in the provided Set
      sb.append("(toset[");
      sb.append(setName);
      sb.append(",");
      join(ids, ",", sb);
      sb.append("] == True)");
      
      // Also apply filter if any
      if ( (whereExpression != null) && (!whereExpression.isEmpty()) ) {
         sb.append(" && (");
         sb.append(whereExpression);
         sb.append(")");
      }
      
      return sb.toString();
   }
   

   private QueryIterator buildQuery(Collection<String> typeNames, Collection<String> ids, Collection<String> selectNames, String whereExpression, String vaultPattern) throws MatrixException {
   
      Query query = new Query();

      // A null or empty type list leaves the query's type unset.
      if ( (typeNames != null) && (!typeNames.isEmpty()) ) {
         StringBuilder sb = new StringBuilder();
         join(typeNames, ",", sb);
         query.setBusinessObjectType(sb.toString());
      }
      
      query.setWhereExpression(buildWhereClause(_set.getName(), ids, whereExpression));

      StringList select = new StringList();
      // selectNames must not be null, because addAll dereferences it.
      select.addAll(selectNames);

      if (vaultPattern != null) {
         query.setVaultPattern(vaultPattern);
      }
      
      // The iterator fetches results in pages of PAGE_SIZE (100) objects.
      return query.getIterator(_context, select, PAGE_SIZE);      
   }
   
   
   public boolean hasNext() throws MatrixException {
      return _queryIter.hasNext();
   }
   
   public BusinessObjectWithSelect next() throws MatrixException {
      return (BusinessObjectWithSelect) _queryIter.next();
   }
   
   /**
    * The frame context is shut down in the finally block even if closing the query or the rollback
    * throws.
    */
   public void close() throws MatrixException {
      try {
         _queryIter.close();
         
         abortAndReleaseSet();
      }
      finally {
         if (!_isUpdate) {
            _context.shutdown();
         }
      }
   }
   
   /**
    * Rollback comes before release, so the Set goes back to the pool without the objects added in
    * fillSet.
    */
   private void abortAndReleaseSet() throws MatrixException {
      if (_isUpdate) {
         abortToSavePoint();
      } else {
         _context.abort();
      }
      
      _setPool.releaseSet(_mainContext, _set);
      _set = null;
   }
   
   private void setSavePoint() throws MatrixException {

      // This will be used as the savepoint name.
      long u = _random.nextLong();
      // Negation makes most values non-negative; for example, -255 becomes 255, giving the name
      // "Sff".
      if (u < 0l) {
         u = -u;
      }

      String name = "S" + Long.toHexString(u);

      MQLCommand mql = new MQLCommand();
      // The name is passed as the $1 parameter rather than concatenated into the command.
      mql.executeCommand(_context, "set transaction savepoint $1", new String[] { name });

      // Failure is read through getError, and a non-empty message is turned into an exception.
      String errorMsg = mql.getError();
      if ( (errorMsg != null) && (!errorMsg.isEmpty()) ) {
         throw new MatrixException(errorMsg);
      }

      // The name is stored only after the savepoint has been set without error.
      _savePointName = name;
   }

   private void abortToSavePoint() throws MatrixException {
      MQLCommand mql = new MQLCommand();
      // Rolls back to the savepoint set in the constructor.
      mql.executeCommand(_context, "abort transaction $1", new String[] { _savePointName });

      String errorMsg = mql.getError();
      if ((errorMsg != null) && (!errorMsg.isEmpty())) {
         throw new MatrixException(errorMsg);
      }

      _savePointName = null;
   }
}
