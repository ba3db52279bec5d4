package com.ixleria.cwf.model;

/**
 * Thrown when another instance of the product already has the instance name asked for.
 */
public class InstanceAlreadyExistsException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message is passed to Exception unchanged, for getMessage to return.
     */
    public InstanceAlreadyExistsException(String message) {
        super(message);
    }
}
