package com.ixleria;

/**
 * The version of the console: 2.1.1.
 */
public class ServerVersion {

    /**
     * Read together as major.minor.maint; these three give 2.1.1, as the class comment states.
     */
    public static final int SERVER_VERSION_MAJOR = 2;
    public static final int SERVER_VERSION_MINOR = 1;
    public static final int SERVER_VERSION_MAINT = 1;
}
