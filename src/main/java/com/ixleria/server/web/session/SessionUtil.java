package com.ixleria.server.web.session;

import com.ixleria.core.user.User;

import java.util.Locale;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.zkoss.util.Locales;

/**
 * The signed-in user and settings of the current session.
 */
public class SessionUtil {

    /**
     * The signed-in user, or null when nobody has signed in.
     */
    public static User getCurrentUser() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && auth.getPrincipal() instanceof User) {
            return (User) auth.getPrincipal();
        }
        return null;
    }

    public static String getCurrentUsername() {
        User user = getCurrentUser();
        return user == null ? null : user.getUsername();
    }

    /**
     * The locale the current request uses.
     */
    public static Locale getSelectedLocale() {
        return Locales.getCurrent();
    }
}
