package com.ixleria.core.user;

/**
 * Thrown when the account is already registered as a user.
 */
public class UserAlreadyExistException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by createUser when core services answer 409.
     */
    public UserAlreadyExistException(String message) {
        super(message);
    }
}
