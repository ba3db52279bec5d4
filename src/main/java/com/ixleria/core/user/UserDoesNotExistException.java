package com.ixleria.core.user;

/**
 * Thrown when the directory or core services do not know the account or user.
 */
public class UserDoesNotExistException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by createUser and updateUser when core services answer 404.
     */
    public UserDoesNotExistException(String message) {
        super(message);
    }
}
