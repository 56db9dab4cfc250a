/*
 * Describes one role entry, made of a trigram, a casual count, a customer id and a platform value,
 * and serializes sets of these entries to the JSON array that PushDataParser reads as a user's
 * roles. The platform value is either passed in or looked up through PackagingServices.
 */
package com.lanvebex.i3dx.appsservices.push.data;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsservices.dsls.PackagingServices;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;

import java.util.Set;

import matrix.util.MatrixException;

public class PushDataRoles {

   private final String trigram;      // Role
   private final int casual;         
   private final String customerid;
   private int isPlatform;
   /**
    * Created for every instance, even when the platform value is passed in and the service is
    * never used.
    */
   private PackagingServices packagingServices = new PackagingServices();
   
   /**
    * Looks the platform value up from the trigram, which is why this constructor can throw MQL and
    * Matrix exceptions.
    */
   public PushDataRoles(String pTrigram, int pCasual, String pCustomerId) throws MQLException, MatrixException
   {
      trigram = pTrigram;
      casual = pCasual;
      customerid = pCustomerId;
      isPlatform = packagingServices.isPlatform(pTrigram);
   }

   public PushDataRoles(String pTrigram, int pCasual, String pCustomerId, int pIsPlatform) 
   {
      trigram = pTrigram;
      casual = pCasual;
      customerid = pCustomerId;
      isPlatform = pIsPlatform;
   }

   public String getTrigram() 
   {
      return trigram;
   }

   public int getCasual() 
   {
      return casual;
   }

   public String getCustomerid() 
   {
      return customerid;
   }
   
   public int isPlatform() 
   {
      return isPlatform;
   }

   public static String dump(Set<PushDataRoles> list) 
   {
      JsonArrayBuilder array = Json.createArrayBuilder();
      // A null or empty set yields an empty JSON array, "[]".
      if (list == null || list.isEmpty()) {
         return array.build().toString();
      }

      for (PushDataRoles item : list) {
         array.add(Json.createObjectBuilder()
               .add( "id", item.getTrigram())
               .add( "casual", item.getCasual())
               .add( "customerid", item.getCustomerid())
               .add( "platform", item.isPlatform())
         );
      }
      return array.build().toString();
   }

   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      // Produces, for example, {id='ABC',casual=2,customerid='C1',platform=1}.
      sb.append( "{id='").append(trigram).append("',")
        .append("casual=").append(casual).append(",")
        .append("customerid='").append(customerid).append("',")
        .append("platform=").append(isPlatform).append("}");
      return sb.toString();
   }
}
