package com.ixleria.core.user;

/**
 * A request to register a directory account as a user (type U user, G group, N or M locked out);
 * core services answer it with the new user's id.
 */
public class CreateUser {

    private String account;
    private String type;
    /**
     * Zero until core services answer; createUser answers a new object holding the new id.
     */
    private int userID;

    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public int getUserID() { return userID; }
    public void setUserID(int userID) { this.userID = userID; }
}
