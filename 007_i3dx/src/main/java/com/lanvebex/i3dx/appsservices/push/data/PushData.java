/*
 * Collects the users to push for one platform, keyed by user id, and turns them into JSON with a
 * platform string and a users array. Adding a user stamps it with this platform and, by default,
 * first calls setAnonymised on it with that platform. Users can be removed by id, UID or email
 * address, and PushDataParser reads the same top-level keys back into an instance.
 */
package com.lanvebex.i3dx.appsservices.push.data;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class PushData
{
   private String platform;
   private Map<String, PushDataUser> users;

   public PushData(String pPlatform) throws Exception
   {
      if (pPlatform != null && !pPlatform.isEmpty()) {
         platform = pPlatform;
      } else {
         throw new Exception("Cannot create PushData instance with null or empty platform");
      }
      users = new HashMap<>();
   }

   /**
    * Copies the platform and the user entries into a new map, but the PushDataUser objects
    * themselves are shared; a null source leaves both fields null.
    */
   public PushData(PushData pData)
   {
      if (pData != null) {
         platform = pData.getPlatform();
         users = new HashMap<String, PushDataUser>();
         users.putAll(pData.get());
      }
   }

   public String getPlatform()
   {
      return platform;
   }

   /**
    * The user's own platform is overwritten with this one, and a user whose id is already present
    * replaces the earlier entry.
    */
   public void add(PushDataUser pUser, boolean pAnonymize)
   {
      if (pAnonymize) {
         pUser.setAnonymised(platform);
      }
      pUser.setPlatform( platform);
      users.put(pUser.getId(), pUser);
   }

   public void add(PushDataUser pUser)   // default value for add anonymize
   {
      add( pUser, true);
   }

   /**
    * Tries the map key first; failing that, it removes only the first user whose person UID or
    * email address equals the argument, and does nothing if none matches.
    */
   public void remove(String pUserId)
   {
      if (users.containsKey(pUserId)) {
         users.remove(pUserId);
      } else {
         Optional<PushDataUser> opt = users.values().stream().filter(u -> (u.getPerson().getUID().equals(pUserId) || u.getPerson().getEmailAddress().equals(pUserId))).findFirst();
         if (opt.isPresent()) {
            users.remove(opt.get().getId());
         }
      }
   }

   public boolean isEmpty()
   {
      return users.isEmpty();
   }

   public Map<String, PushDataUser> get()
   {
      return Collections.unmodifiableMap(users);
   }

   public String json()
   {
      JsonObjectBuilder data = Json.createObjectBuilder();
      data.add("platform", platform);
      JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
      if (!users.isEmpty()) {
          for (Map.Entry<String, PushDataUser> entry : users.entrySet()) {
            arrayBuilder.add(entry.getValue().json());
         }
      }
      data.add("users", arrayBuilder);
      return data.build().toString();
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("PushData ").append(platform).append(" [\n");
      if (!users.isEmpty()) {
         for (Map.Entry<String, PushDataUser> user : users.entrySet()) {
            sb.append(user.getValue()).append("\n");
         }
      }
      sb.append( "]");
      return sb.toString();
   }
   @Override
   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }
      if (getClass() != obj.getClass()) {
         return false;
      }
      final PushData other = (PushData) obj;
      // Only the platform is compared, so two instances with the same platform but different users
      // are equal.
      return Objects.equals(this.platform, other.platform);
   }
   @Override
   public int hashCode() {
      int hash = 61 * 3 + Objects.hashCode(this.platform);
      return hash;
   }
}
