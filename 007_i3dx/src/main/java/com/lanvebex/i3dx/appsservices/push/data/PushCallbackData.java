/*
 * Holds one platform name and the callback users for it, keyed by each user's id; the constructor
 * refuses a null or empty platform, add stores users, and get hands out a read-only view of them.
 */
package com.lanvebex.i3dx.appsservices.push.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PushCallbackData
{
   private String platform;
   private Map<String, PushCallbackDataUser> users;

   public PushCallbackData(String pPlatform) throws Exception
   {
      if (pPlatform != null && !pPlatform.isEmpty()) {
         platform = pPlatform;
      } else {
         throw new Exception("Cannot create PushCallbackData instance with null or empty platform");
      }
      users = new HashMap<>();
   }

   public String getPlatform()
   {
      return platform;
   }

   public void add(PushCallbackDataUser pUser)
   {
      // A second user with the same id replaces the first.
      users.put(pUser.getId(), pUser);
   }

   public Map<String, PushCallbackDataUser> get()
   {
      return Collections.unmodifiableMap(users);
   }
}
