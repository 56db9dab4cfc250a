/*
 * Reads push JSON with a platform string and a users array, where each user has an id and a roles
 * array, into a PushData. Each user id is resolved to a Person through BusinessObjectFactory,
 * wrapped in a PushDataUser and added with anonymization on. Each role entry then becomes a
 * license on that user.
 */
package com.lanvebex.i3dx.appsservices.push.data;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushDataParser
{
   public static PushData parse( String pData) throws Exception
   {
      Logger lLog = LoggerFactory.getLogger(PushDataParser.class);
      try (JsonReader reader = Json.createReader(new StringReader(pData))) {
         JsonObject jsonObject = reader.readObject();
         String platform = jsonObject.getString("platform");
         // An empty platform is logged and refused before any PushData is created.
         if (platform == null || platform.isEmpty()) {
            lLog.error("Could not read platform from JSON object");
            throw new Exception("Could not read platform from JSON object");
         }
         PushData data = new PushData(platform);
         JsonArray users = jsonObject.getJsonArray("users");
         if (users != null) {
            for (int i=0; i < users.size(); i++) {
               JsonObject user = users.getJsonObject(i);
               if (user != null) {
                  String id = user.getString("id");
                  // A user with an empty id is skipped with a warning instead of failing the whole
                  // parse.
                  if (id != null && !id.isEmpty()) {
                     lLog.debug("Read user object {id='{}'}", id);
                     PushDataUser userDataUser = new PushDataUser(BusinessObjectFactory.getInstance().getPerson(id), platform, true);
                     // The user is added before its roles are read; the map keeps this same
                     // object, so licenses added below still appear in the result.
                     data.add(userDataUser);
                     JsonArray roles = user.getJsonArray("roles");
                     if (roles != null) {
                        for (int j=0; j < roles.size(); j++) {
                           JsonObject role = roles.getJsonObject(j);
                           // Missing casual and platform fields default to 0, and a missing
                           // customerid falls back to the platform name; these are the keys
                           // PushDataRoles.dump writes.
                           userDataUser.addLicense( new License( role.getString("id"), role.getInt("casual", 0)), role.getString("customerid", platform), role.getInt("platform", 0));
                           lLog.debug( "AddLicense {}, casual {}, customerid {}, platform {}", role.getString("id"), role.getInt("casual", 0), role.getString("customerid", platform), role.getInt("platform", 0));
                        }
                     }
                  } else {
                     lLog.warn("Read user object with null or empty id {id='{}'}", id);
                  }
               }
            }
         }
         return data;
      } catch (Exception e) {
         throw e;
      }
   }
}
