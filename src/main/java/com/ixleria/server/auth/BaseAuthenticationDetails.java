package com.ixleria.server.auth;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.ui.WebAuthenticationDetails;

/**
 * The details of a sign-in request: the remote address and session id.
 */
public class BaseAuthenticationDetails extends WebAuthenticationDetails {

    private static final long serialVersionUID = 1L;

    /**
     * The parent reads the remote address and session id from this request.
     */
    public BaseAuthenticationDetails(HttpServletRequest request) {
        super(request);
    }
}
