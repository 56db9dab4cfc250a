package com.calnera.expand;

import java.util.UUID;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Provides means to create Set objects whose names share a common prefix.
 *
 */
class SetFactory {

   private String _prefix;

   SetFactory(String setNamePrefix) {
      _prefix = setNamePrefix + "_";

   }
   
   /**
    * Creates a uniquely named Set object in the database and returns it.
    */
   M1Set buildSet(Context context) throws MatrixException {
      // Dashes removed and letters uppercased, so a prefix "X" gives "X_" followed by 32 hex
      // characters; the random UUID keeps names distinct across callers.
      String guid = UUID.randomUUID().toString();
      guid = guid.replaceAll("-", "");
      guid = guid.toUpperCase();
      String setName = _prefix + guid;

      M1Set set = new M1Set(setName);
      // The Set exists in the database as soon as it is returned.
      set.create(context);
      return set;    
   }   
}
