package com.ixleria.core.user;

/**
 * One row of the administration's user list: a user and one role it holds on a product instance.
 */
public class UserPermission {

    /**
     * A user holding several roles appears in several rows with the same userId, so group rows by
     * userId to count users.
     */
    private int userId;
    private String account;
    private String role;
    private String product;
    private String instanceName;

    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
    public String getProduct() { return product; }
    public void setProduct(String product) { this.product = product; }
    public String getInstanceName() { return instanceName; }
    public void setInstanceName(String instanceName) { this.instanceName = instanceName; }
}
