/*
 * Holds one grant as core services send it: the numeric ids of the user, role and product beside
 * their display names. User role checks read the role name, the instance name and the product name
 * with its suffix removed.
 */
package com.ixleria.core.user;

import com.ixleria.cwf.model.Product;

/**
 * A role that a user holds on one product instance.
 */
public class Permission {

    private int id;
    private int userid;
    private int roleid;
    private int productid;
    private String role;
    private String product;
    private String instanceName;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getUserid() { return userid; }
    public void setUserid(int userid) { this.userid = userid; }
    public int getRoleid() { return roleid; }
    public void setRoleid(int roleid) { this.roleid = roleid; }
    public int getProductid() { return productid; }
    public void setProductid(int productid) { this.productid = productid; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
    public String getProduct() { return product; }
    public void setProduct(String product) { this.product = product; }
    public String getInstanceName() { return instanceName; }
    public void setInstanceName(String instanceName) { this.instanceName = instanceName; }

    /**
     * The product name without an instance suffix.
     */
    public String productNameWithoutInstance() {
        // User.hasRole compares this value, not the raw product field, with the product name it is
        // asked about.
        return Product.withoutInstance(product);
    }
}
