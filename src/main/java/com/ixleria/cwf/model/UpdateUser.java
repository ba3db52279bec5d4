/*
 * Carries a user update as plain data: the account, an enabled flag and a list of product-role
 * pairs.
 */
package com.ixleria.cwf.model;

import java.util.List;

/**
 * A user update: account, enabled state and the whole permission set.
 */
public class UpdateUser {

    private String account;
    /**
     * Boxed, so besides true and false it can be null, which getIsEnabled hands back as is.
     */
    private Boolean isEnabled;
    private List<UpdateUserPermissions> permissions;

    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public Boolean getIsEnabled() { return isEnabled; }
    public void setIsEnabled(Boolean isEnabled) { this.isEnabled = isEnabled; }
    public List<UpdateUserPermissions> getPermissions() { return permissions; }
    public void setPermissions(List<UpdateUserPermissions> permissions) { this.permissions = permissions; }
}
