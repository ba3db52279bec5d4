package com.ixleria.core.user;

/**
 * The kinds of role a permission grants. The dashboard's own roles count as core roles:
 * DashboardAdministrator as CoreAdministrator and DashboardGuest as CoreGuest.
 */
public enum RoleType {
    CoreAdministrator, CoreGuest, ProductAdministrator, ProductGuest, ProductUser;

    /**
     * The type of a role name, or null for a name that is none of them.
     */
    public static RoleType getRoleType(String roleName) {
        // Dashboard role names are not constant names, so they must be mapped before the name
        // loop.
        if ("DashboardAdministrator".equals(roleName)) {
            return CoreAdministrator;
        }
        if ("DashboardGuest".equals(roleName)) {
            return CoreGuest;
        }
        // Exact, case-sensitive match on the constant name. A null or unknown name answers null.
        for (RoleType type : values()) {
            if (type.name().equals(roleName)) {
                return type;
            }
        }
        return null;
    }
}
