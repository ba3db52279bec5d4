/*
 * Holds a user as core services send it (account, type, token expiry and permissions) and serves
 * as the Spring Security principal. All role checks go through hasRole, which maps each
 * permission's role name through RoleType.getRoleType. Spring itself sees one fixed authority, and
 * the credentials count as expired once expiryTime has passed.
 */
package com.ixleria.core.user;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.userdetails.UserDetails;

/**
 * A console user as core services report it, and the signed-in principal. Its roles come from its
 * permissions.
 */
public class User implements UserDetails {

    private static final long serialVersionUID = 1L;

    private int id;
    private String account;
    private String userType;
    /**
     * Starts as true, so a user whose JSON has no enabled property stays enabled.
     */
    private boolean enabled = true;
    private Date expiryTime;
    private boolean disAllowPermissionUpdates;
    /**
     * Starts empty; setPermissions can replace it with null, which hasRole treats as holding no
     * permissions.
     */
    private List<Permission> permissions = new ArrayList<Permission>();
    /** Whether the DBA dashboard is visible to this user; null until LoginRedirectFilter sets it */
    private Boolean dbaVisible;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    /**
     * Username and account are one field, so Spring's username is the core services account.
     */
    public String getUsername() { return account; }
    public void setUsername(String username) { this.account = username; }
    public String getUserType() { return userType; }
    public void setUserType(String userType) { this.userType = userType; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public Date getExpiryTime() { return expiryTime; }
    public void setExpiryTime(Date expiryTime) { this.expiryTime = expiryTime; }
    public boolean isDisAllowPermissionUpdates() { return disAllowPermissionUpdates; }
    public void setDisAllowPermissionUpdates(boolean disAllow) { this.disAllowPermissionUpdates = disAllow; }
    public List<Permission> getPermissions() { return permissions; }
    public void setPermissions(List<Permission> permissions) { this.permissions = permissions; }
    public Boolean getDbaVisible() { return dbaVisible; }
    public void setDbaVisible(Boolean dbaVisible) { this.dbaVisible = dbaVisible; }

    public boolean isTokenExpired() {
        // A null expiryTime never expires; an expiry one second in the past is before now and so
        // counts as expired.
        return expiryTime != null && expiryTime.before(new Date());
    }

    public boolean isCoreAdmin() {
        // Core roles pass a null product, so a permission of the right type matches whatever
        // product it names.
        return hasRole(RoleType.CoreAdministrator, null, null);
    }

    public boolean isCoreGuest() {
        return hasRole(RoleType.CoreGuest, null, null);
    }

    public boolean isProductAdmin(String productName, String instanceName) {
        return hasRole(RoleType.ProductAdministrator, productName, instanceName);
    }

    public boolean isProductGuest(String productName, String instanceName) {
        return hasRole(RoleType.ProductGuest, productName, instanceName);
    }

    public boolean isProductUser(String productName, String instanceName) {
        return hasRole(RoleType.ProductUser, productName, instanceName);
    }

    /**
     * True when a permission grants the role type; for a product role, on that product and
     * instance.
     */
    private boolean hasRole(RoleType type, String productName, String instanceName) {
        if (permissions == null) {
            return false;
        }
        for (Permission p : permissions) {
            // A product role needs a matching type, an exact product name after the suffix is
            // stripped, and an instance name equal when case is ignored. For example, asking for
            // instance "PROD" matches a permission whose instance is "prod".
            if (RoleType.getRoleType(p.getRole()) == type && (productName == null
                    || (productName.equals(p.productNameWithoutInstance()) && instanceName.equalsIgnoreCase(p.getInstanceName())))) {
                return true;
            }
        }
        return false;
    }

    public GrantedAuthority[] getAuthorities() {
        // The same single authority for every user, whatever its permissions; finer role checks
        // are left to the is… methods.
        return new GrantedAuthority[] { new GrantedAuthorityImpl("ROLE_USER") };
    }

    public String getPassword() {
        return null;
    }

    public boolean isAccountNonExpired() {
        return true;
    }

    public boolean isAccountNonLocked() {
        return true;
    }

    public boolean isCredentialsNonExpired() {
        // Ties Spring's credential expiry to the token: as soon as expiryTime has passed, this
        // answers false.
        return !isTokenExpired();
    }
}
