/*
 * Runs on each request to set the signed-in user's DBA visibility flag and to manage the session
 * around authentication. It first reads the URL saved in the session under LAST_URL_REDIRECT_KEY.
 * For an authenticated user, that URL is consumed and the browser is redirected there, or to "/"
 * if the URL is blank or excluded. Without a saved URL, an authenticated user with a live token
 * gets the session timeout reset, one with an expired token is sent to the logout URL, and
 * anonymous requests pass straight down the chain.
 */
package com.ixleria.server.web.servlet;

import com.ixleria.GlobalUtil;
import com.ixleria.core.facade.DashboardViewFacade;
import com.ixleria.core.user.User;
import com.ixleria.server.web.WebConstants;
import com.ixleria.server.web.WebUtil;

import java.io.IOException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;

import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.anonymous.AnonymousAuthenticationToken;

public class LoginRedirectFilter implements Filter {

    protected static final Logger logger = LoggerFactory.getLogger(LoginRedirectFilter.class);
    public static final String LAST_URL_REDIRECT_KEY = LoginRedirectFilter.class.getName() + "LAST_URL_REDIRECT";
    private static final String[] REDIRECT_EXCLUSION_REGEXS = WebConstants.REDIRECT_EXCLUSION_REGEXS;

    @Override
    public void destroy() {}

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        // getSession() creates a session when none exists, so the attribute lookup below never
        // runs against a null session.
        HttpSession session = ((HttpServletRequest) servletRequest).getSession();
        String lastUrl = (String) session.getAttribute(LAST_URL_REDIRECT_KEY);
        User currentUser = WebUtil.getCurrentUser();

        if (currentUser != null) {
            setDbaVisibilityForUser(currentUser);
        }

        if (isAuthenticated() && lastUrl != null) {
            // The saved URL is removed before redirecting, so the redirect happens once and the
            // following request falls through to the expiry checks.
            session.removeAttribute(LAST_URL_REDIRECT_KEY);
            // The session's inactive timeout is derived from the time between now and the user's
            // expiry time.
            session.setMaxInactiveInterval(GlobalUtil.getDifferenceInSeconds(new Date(), currentUser.getExpiryTime()));

            String redirectUrl;
            if (!lastUrl.trim().isEmpty()) {
                redirectUrl = !WebUtil.isExcludedRedirect(lastUrl, REDIRECT_EXCLUSION_REGEXS) ? lastUrl : "/";
            } else {
                redirectUrl = "/";
            }
            ((HttpServletResponse) servletResponse).sendRedirect(redirectUrl);
            return;
        } else if (isAuthenticated() && !currentUser.isTokenExpired()) {
            session.setMaxInactiveInterval(GlobalUtil.getDifferenceInSeconds(new Date(), currentUser.getExpiryTime()));
        } else if(isAuthenticated() && currentUser.isTokenExpired()) {
            ((HttpServletResponse) servletResponse).sendRedirect("/j_spring_security_logout");
            return;
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {}

    protected boolean isAuthenticated() {
        // Anything other than an anonymous token counts as authenticated, including a null
        // authentication.
        return !(SecurityContextHolder.getContext().getAuthentication() instanceof AnonymousAuthenticationToken);
    }

    /**
     * The visibility is kept with the signed-in user and computed while it is unset, so each
     * user's own roles decide it.
     */
    private void setDbaVisibilityForUser(User user) {
        int dbaVisibility = -1;
        // Only an unset flag is computed, so later changes to the dashboard visibility setting
        // leave an already-set user unchanged.
        if (user.getDbaVisible() == null) {
            dbaVisibility = DashboardViewFacade.getDashboardVisibility();
            if (user.isCoreAdmin()) {
                // Core admins always see DBA
                user.setDbaVisible(true);
            } else {
                 // For non-admins, a visibility of 0 sets the flag for everyone. A visibility of 2
                 // sets it only for users with more than one permission, so two permissions give
                 // true and one gives false. Any other value clears it.
                 if (dbaVisibility == 0) {
                    user.setDbaVisible(true);
                } else if (dbaVisibility == 2 && user.getPermissions().size() > 1) {
                    user.setDbaVisible(true);
                } else {
                    user.setDbaVisible(false);
                }
            }
        }    
    }

}
