/*
 * Signs users in for Spring Security by handing the token's account and password to the shared
 * core services client and wrapping the returned user in a new token.
 */
package com.ixleria.server.auth;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.core.user.User;

import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.AuthenticationServiceException;
import org.springframework.security.DisabledException;
import org.springframework.security.providers.AuthenticationProvider;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

/**
 * Signs in by asking core services to check the account and password; the user they answer
 * becomes the principal.
 */
public class CoreServicesAuthenticationProvider implements AuthenticationProvider {

    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // String.valueOf turns a null principal or password into the text "null" instead of
        // failing.
        String account = String.valueOf(authentication.getPrincipal());
        String password = String.valueOf(authentication.getCredentials());
        User user;
        try {
            user = CoreRestClient.getInstance().authenticate(account, password);
        } catch (RestException e) {
            // Transport or server failures surface as a service error rather than a credentials
            // error.
            throw new AuthenticationServiceException(e.getMessage(), e);
        }
        if (!user.isEnabled()) {
            throw new DisabledException(account);
        }
        // The three-argument constructor marks the token authenticated; the user's authorities
        // become its granted roles.
        UsernamePasswordAuthenticationToken result = new UsernamePasswordAuthenticationToken(user, password, user.getAuthorities());
        // Keeps the request details, such as remote address and session id, on the new token.
        result.setDetails(authentication.getDetails());
        return result;
    }

    public boolean supports(Class authentication) {
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
