package com.ixleria.cwf.model;

/**
 * One permission of a user update: a role on a product.
 */
public class UpdateUserPermissions {

    /**
     * Plain ints: a permission never given a product or role reads 0.
     */
    private int productId;
    private int roleId;

    public int getProductId() { return productId; }
    public void setProductId(int productId) { this.productId = productId; }
    public int getRoleId() { return roleId; }
    public void setRoleId(int roleId) { this.roleId = roleId; }
}
