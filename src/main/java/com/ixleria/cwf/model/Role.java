/*
 * Holds a role's id and name plus the product id it applies to, as plain mutable data with no
 * checks; productId refers to a product by number only.
 */
package com.ixleria.cwf.model;

/**
 * A role that a permission grants on a product.
 */
public class Role {

    private int roleId;
    private String roleName;
    private int productId;

    public int getRoleId() { return roleId; }
    public void setRoleId(int roleId) { this.roleId = roleId; }
    public String getRoleName() { return roleName; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
    public int getProductId() { return productId; }
    public void setProductId(int productId) { this.productId = productId; }
}
