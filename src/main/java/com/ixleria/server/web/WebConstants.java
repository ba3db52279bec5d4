package com.ixleria.server.web;

/**
 * Constants of the web console.
 */
public class WebConstants {

    /** Lifetime of the session cookie that keeps the user name and locale: 30 days, in seconds */
    public static final int COOKIE_MAX_AGE = 30 * 24 * 60 * 60;

    /**
     * URLs never to be sent back to after sign-in: ZK's update requests, the sign-in and sign-out
     * paths, the login page and static resources.
     */
    public static final String[] REDIRECT_EXCLUSION_REGEXS = {
        ".*/zkau.*",
        ".*/j_spring_security_.*",
        ".*/login\\.zul.*",
        ".*/~\\..*",
        ".*\\.(png|jpg|gif|js|css|ico)(\\?.*)?$"
    };
}
