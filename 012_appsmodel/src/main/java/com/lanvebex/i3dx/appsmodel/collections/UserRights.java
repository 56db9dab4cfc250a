/*
 * Holds one shared, eagerly built table from three roles to their UserRight, with static lookups
 * by role and by a numeric string. The numeric ids given to UserRight in the constructor are 0 for
 * MEMBRE, 1 for ADMIN and 2 for DENIED, and they match the strings accepted by getByUiId.
 */
package com.lanvebex.i3dx.appsmodel.collections;

import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.UserRight;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

public final class UserRights implements Serializable
{
    private EnumMap<HasMembers.Role, UserRight> userRightsMap = new EnumMap<>(HasMembers.Role.class);

    private static final int MEMBER_ID = 0;
    private static final int ADMIN_ID = 1;
    private static final int DENIED_ID = 2;

    private static final UserRights INSTANCE = new UserRights();

    private UserRights()
    {
        userRightsMap.put(HasMembers.Role.ADMIN, new UserRight(
                HasMembers.Role.ADMIN, ADMIN_ID,
                "role.admin",
                "admin"));
        userRightsMap.put(HasMembers.Role.MEMBRE, new UserRight(
                HasMembers.Role.MEMBRE, MEMBER_ID,
                "role.member",
                "member"));
        userRightsMap.put(HasMembers.Role.DENIED, new UserRight(
                HasMembers.Role.DENIED, DENIED_ID,
                "role.denied",
                "denied"));
    }

    public static UserRights getInstance()
    {
        return INSTANCE;
    }

    public static Map<HasMembers.Role, UserRight> getCollection()
    {
        // Returns the singleton's own EnumMap, not a copy, so changes a caller makes are seen by
        // every other lookup.
        return INSTANCE.userRightsMap;
    }

    public static UserRight getById(HasMembers.Role id)
    {
        return INSTANCE.userRightsMap.get(id);
    }

    public static UserRight getByUiId(String id)
    {
        HasMembers.Role role = null;
        // A null id throws NullPointerException from the string switch. Any other unlisted string
        // leaves role null, and the EnumMap lookup then returns null.
        switch (id)
        {
            case "1":
                role = HasMembers.Role.ADMIN;
                break;
            case "0":
                role = HasMembers.Role.MEMBRE;
                break;
            case "2":
                role = HasMembers.Role.DENIED;
                break;
        }

        return INSTANCE.userRightsMap.get(role);
    }
}
