/*
 * Implements the two EKL functions declared in EKLDeclarations.EKL_FUNCTIONS. Each executeInternal
 * casts the opaque context to a matrix Context, reads its single argument from iArg[0], gathers
 * four MQL environment values via getDebugInfo, and hands everything to MessagingUtil; any
 * exception along the way is wrapped in KweEvaluationException.
 */
package com.lanvebex.i3dx.kwe;

import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweSignatureMethod;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweSignatureMethodAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class EKLFunctionsImplementation {

   /**
    * Runs one "get env" MQL command per key and stores the result under the same name; a
    * MatrixException from any command propagates, so no partial map is returned.
    */
   public static Map<String, String> getDebugInfo( Context context ) throws MatrixException {
      Map<String, String> debugInfo = new HashMap<>();
      // Get info from env variables
      debugInfo.put( "SCRIPT", MQLCommand.exec( context, "get env SCRIPT" ) );
      debugInfo.put( "OBJECTID", MQLCommand.exec( context, "get env OBJECTID" ) );
      debugInfo.put( "INVOCATION", MQLCommand.exec( context, "get env INVOCATION" ) );
      debugInfo.put( "EVENT", MQLCommand.exec( context, "get env EVENT" ) );
      return debugInfo;
   }

   public static class ReportModifiedObjects extends KweSignatureMethodAdapter implements IKweSignatureMethod {
      @SuppressWarnings("unchecked")
      @Override
      public IKweValue executeInternal( Object iContext, IKweValue[] iArg ) throws KweEvaluationException {
         try {
            Context context = (Context) iContext;
            List<String> prefixedPhysicalIds = new ArrayList<>();
            IKweList physicalIds = (IKweList) iArg[0].instanceValue();
            int size = physicalIds.GetSize();
            // IKweList is read with indices 1 through size inclusive, so a list of three ids reads
            // items 1, 2 and 3 in order; an empty list passes an empty list on.
            for (int i = 1; i <= size; i++) {
               prefixedPhysicalIds.add( physicalIds.GetItem( i ).stringValue() );
            }
            MessagingUtil.reportModifiedObjects( context, prefixedPhysicalIds, getDebugInfo( context ) );
         } catch (Exception e) {
            // This also wraps a ClassCastException raised when the context or the argument is not
            // of the expected type.
            throw new KweEvaluationException( "Error while report ModifiedObjects", e );
         }
         // Null stands for the VoidType result declared for this function.
         return null;
      }

   }

   public static class ReportUXMessage extends KweSignatureMethodAdapter implements IKweSignatureMethod {

      @Override
      public IKweValue executeInternal( Object iContext, IKweValue[] iArg ) throws KweEvaluationException {
         try {
            Context context = (Context) iContext;
            MessagingUtil.reportUXMessage( context, iArg[0].stringValue(), getDebugInfo( context ) );
         } catch (Exception e) {
            throw new KweEvaluationException( "Error while report UXMessage", e );
         }
         return null;
      }
   }
}
