/*
 * Carries the optional fields of a product update as plain strings with getters and setters and no
 * checks of its own.
 */
package com.ixleria.cwf.model;

/**
 * The fields of a product update; a null field leaves the stored value as it is.
 */
public class UpdateProduct {

    private String location;
    /**
     * Named connectionUser here but connectingUser in Product, so copying between the two by
     * property name misses this field.
     */
    private String connectionUser;
    private String connectionPassword;
    private String shortName;
    private String instanceName;

    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getConnectionUser() { return connectionUser; }
    public void setConnectionUser(String connectionUser) { this.connectionUser = connectionUser; }
    public String getConnectionPassword() { return connectionPassword; }
    public void setConnectionPassword(String connectionPassword) { this.connectionPassword = connectionPassword; }
    public String getShortName() { return shortName; }
    public void setShortName(String shortName) { this.shortName = shortName; }
    public String getInstanceName() { return instanceName; }
    public void setInstanceName(String instanceName) { this.instanceName = instanceName; }
}
