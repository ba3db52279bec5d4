/*
 * Describes a registered product instance as mutable data and adds three behaviors: stripping a
 * parenthesized instance suffix from a name, a shallow clone, and identity by product id alone.
 */
package com.ixleria.cwf.model;

/**
 * An installed product instance as core services report it. Two products are equal when their
 * product ids are.
 */
public class Product implements Cloneable {

    /**
     * The one field equals and hashCode read; changing it while the product is in a hash set loses
     * it there.
     */
    private int productId;
    private String name;
    private String version;
    private String instanceName;
    private String rootContext;
    private String defaultPage;
    private String shortName;
    private String location;
    private String connectingUser;
    private String connectionPassword;

    public int getProductId() { return productId; }
    public void setProductId(int productId) { this.productId = productId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getInstanceName() { return instanceName; }
    public void setInstanceName(String instanceName) { this.instanceName = instanceName; }
    public String getRootContext() { return rootContext; }
    public void setRootContext(String rootContext) { this.rootContext = rootContext; }
    public String getDefaultPage() { return defaultPage; }
    public void setDefaultPage(String defaultPage) { this.defaultPage = defaultPage; }
    public String getShortName() { return shortName; }
    public void setShortName(String shortName) { this.shortName = shortName; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getConnectingUser() { return connectingUser; }
    public void setConnectingUser(String connectingUser) { this.connectingUser = connectingUser; }
    public String getConnectionPassword() { return connectionPassword; }
    public void setConnectionPassword(String connectionPassword) { this.connectionPassword = connectionPassword; }

    /**
     * The name without an instance suffix: "SampleProduct (second)" gives "SampleProduct".
     */
    public String getProductNameWithoutInstanceName() {
        return withoutInstance(name);
    }

    public static String withoutInstance(String productName) {
        if (productName == null) {
            return null;
        }
        // Cuts at the first '(' and trims: "Tool (b)" finds '(' at index 5, takes "Tool " and
        // returns "Tool"; a name with no '(' comes back untrimmed, and "(b)" gives the empty
        // string.
        int pos = productName.indexOf('(');
        return pos < 0 ? productName : productName.substring(0, pos).trim();
    }

    @Override
    public Product clone() {
        try {
            // Object.clone copies every field; they are ints and immutable strings, so the copy
            // can be changed without touching the original.
            return (Product) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable; wrapped so clone needs no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts: products differing in name, version or connection data are still
        // equal.
        return o instanceof Product && ((Product) o).productId == productId;
    }

    @Override
    public int hashCode() {
        return productId;
    }
}
