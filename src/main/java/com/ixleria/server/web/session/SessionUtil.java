package com.ixleria.server.web.session;

import com.ixleria.core.user.User;

import java.util.Locale;

import org.springframework.security.Authentication;
import org.springframework.security.context.HttpSessionContextIntegrationFilter;
import org.springframework.security.context.SecurityContext;
import org.springframework.security.context.SecurityContextHolder;
import org.zkoss.util.Locales;
import org.zkoss.zk.ui.Sessions;

/**
 * The signed-in user and settings of the current session.
 */
public class SessionUtil {

    /**
     * The signed-in user, or null when nobody has signed in.
     */
    public static User getCurrentUser() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // ZK's event threads lack the request's context; the session holds it since sign-in.
        if (auth == null && Sessions.getCurrent() != null) {
            Object context = Sessions.getCurrent().getAttribute(HttpSessionContextIntegrationFilter.SPRING_SECURITY_CONTEXT_KEY);
            // instanceof also covers a missing attribute, which leaves auth null.
            auth = context instanceof SecurityContext ? ((SecurityContext) context).getAuthentication() : null;
        }
        // A principal of any other type counts as nobody signed in.
        if (auth != null && auth.getPrincipal() instanceof User) {
            return (User) auth.getPrincipal();
        }
        return null;
    }

    /**
     * Null when nobody has signed in.
     */
    public static String getCurrentUsername() {
        User user = getCurrentUser();
        return user == null ? null : user.getUsername();
    }

    /**
     * The locale the current request uses.
     */
    public static Locale getSelectedLocale() {
        // Taken from ZK's current thread, not from the session.
        return Locales.getCurrent();
    }
}
