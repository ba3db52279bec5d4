/*
 * Unit tests of User's role checks and token expiry, run on users whose permission lists are set
 * directly. Dashboard roles are checked as core roles. Other roles are checked per product and
 * instance. Expiry is checked at one second before now and one minute after it.
 */
package com.ixleria.core.user;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

public class UserTest {

    /**
     * Sets only the role, product and instance name. Every other Permission field stays as the
     * no-argument constructor leaves it.
     */
    public static Permission permission(String role, String product, String instance) {
        Permission p = new Permission();
        p.setRole(role);
        p.setProduct(product);
        p.setInstanceName(instance);
        return p;
    }

    @Test
    void dashboardRolesCountAsCoreRoles() {
        User admin = new User();
        admin.setPermissions(Arrays.asList(permission("DashboardAdministrator", "IxleriaDashboard", "firstinstance")));
        User guest = new User();
        guest.setPermissions(Arrays.asList(permission("DashboardGuest", "IxleriaDashboard", "firstinstance")));
        assertTrue(admin.isCoreAdmin());
        assertFalse(admin.isCoreGuest());
        assertTrue(guest.isCoreGuest());
        assertFalse(guest.isCoreAdmin());
    }

    @Test
    void productRolesHoldOnlyOnTheirProductAndInstance() {
        User user = new User();
        // The product string holds the instance in brackets, and the check passes instance
        // "SECOND". So the assertions expect the product to match on its name part and the
        // instance to match without regard to case.
        user.setPermissions(Arrays.asList(permission("ProductUser", "SampleProduct (second)", "second"),
                permission("ProductAdministrator", "Other", "firstinstance")));
        assertTrue(user.isProductUser("SampleProduct", "SECOND"));
        assertFalse(user.isProductUser("SampleProduct", "firstinstance"));
        assertFalse(user.isProductGuest("SampleProduct", "second"));
        assertTrue(user.isProductAdmin("Other", "firstinstance"));
        assertFalse(user.isCoreAdmin());
    }

    @Test
    void tokenExpiresAtItsExpiryTime() {
        User user = new User();
        // One second in the past must count as expired and one minute ahead must not; a time
        // exactly at now is not tested.
        user.setExpiryTime(new Date(System.currentTimeMillis() - 1000));
        assertTrue(user.isTokenExpired());
        user.setExpiryTime(new Date(System.currentTimeMillis() + 60000));
        assertFalse(user.isTokenExpired());
    }
}
