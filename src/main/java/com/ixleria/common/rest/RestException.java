package com.ixleria.common.rest;

/**
 * A failed call to core services: the service could not be reached or answered with an error
 * status.
 */
public class RestException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int status;

    public RestException(String message, int status) {
        super(message);
        this.status = status;
    }

    public RestException(String message, Throwable cause) {
        super(message, cause);
        // -1 marks a call that got no HTTP answer, so status checks in callers fall through to
        // rethrow.
        this.status = -1;
    }

    /**
     * The HTTP status core services answered, or -1 when there was no answer.
     */
    public int getStatus() {
        return status;
    }

    /**
     * The innermost cause of the throwable, or the throwable itself when it has none.
     */
    public static Throwable getRootException(Throwable throwable) {
        Throwable root = throwable;
        // The walk stops at a throwable whose cause is null or itself.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}
