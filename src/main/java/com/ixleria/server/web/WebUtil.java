package com.ixleria.server.web;

import com.ixleria.core.user.User;
import com.ixleria.cwf.model.Product;
import com.ixleria.server.web.session.SessionUtil;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventQueues;
import org.zkoss.zul.Messagebox;

/**
 * Helpers of the web pages: cookies, components, the current user and product, message boxes and
 * the instance refresh event.
 */
public class WebUtil {

    /**
     * The cookie of that name, its value read back as written: a backslash that the writer doubled
     * for the quoted value is single again.
     */
    public static Cookie getCookieByName(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(name)) {
                    if (cookie.getValue() != null) {
                        // In Java, "\\\\" is two backslashes, so a value a\\b comes back as a\b.
                        // The request's cookie object itself is changed.
                        cookie.setValue(cookie.getValue().replace("\\\\", "\\"));
                    }
                    return cookie;
                }
            }
        }
        return null;
    }

    public static Component getComponentById(Desktop desktop, String id) {
        // The id must not be null. The search walks every component of the desktop and returns the
        // first match.
        for (Component component : desktop.getComponents()) {
            if (id.equals(component.getId())) {
                return component;
            }
        }
        return null;
    }

    /**
     * True when the URL matches one of the patterns.
     */
    public static boolean isExcludedRedirect(String url, String[] regexs) {
        for (String regex : regexs) {
            // String.matches needs the whole URL to match, which is why the patterns start or end
            // with .*. No patterns means false.
            if (url.matches(regex)) {
                return true;
            }
        }
        return false;
    }

    public static User getCurrentUser() {
        return SessionUtil.getCurrentUser();
    }

    /**
     * Whether the DBA dashboard is visible to the signed-in user; false while nobody is signed in
     * or LoginRedirectFilter has not set it yet.
     */
    public static boolean isDbaVisible() {
        User user = getCurrentUser();
        // Boolean.TRUE.equals treats a null flag as false.
        return user != null && Boolean.TRUE.equals(user.getDbaVisible());
    }

    /**
     * The product whose page the desktop shows, or null on a page of the console itself.
     */
    public static Product getCurrentProduct() {
        // Needs a current execution, so call it only while a request or event of a desktop runs.
        return (Product) Executions.getCurrent().getDesktop().getAttribute("currentProduct");
    }

    /**
     * Asks yes or no; true for yes.
     */
    public static boolean showConfirmationBox(String messageKey, String titleKey) {
        return showConfirmationBoxWithIcon(messageKey, titleKey, Messagebox.QUESTION, true);
    }

    /**
     * Asks yes or no with the icon; the message is the key's text when translate is true, else
     * the key itself. True for yes.
     */
    public static boolean showConfirmationBoxWithIcon(String messageKey, String titleKey, String icon, boolean translate, Object... params) {
        String message = translate ? ELFunctions.getMessageWithParams(messageKey, params) : messageKey;
        // Any answer but the Yes button gives false.
        return Messagebox.show(message, ELFunctions.getLabel(titleKey), Messagebox.YES | Messagebox.NO, icon) == Messagebox.YES;
    }

    /**
     * Shows the message with an OK button; true when OK was pressed.
     */
    public static boolean showAlertBoxWithOutIcon(String messageKey, String titleKey) {
        return Messagebox.show(ELFunctions.getMessage(messageKey), ELFunctions.getLabel(titleKey), Messagebox.OK, null) == Messagebox.OK;
    }

    public static boolean showErrorBox(String messageKey) {
        return Messagebox.show(ELFunctions.getMessage(messageKey), ELFunctions.getLabel("Labels.error"), Messagebox.OK, Messagebox.ERROR) == Messagebox.OK;
    }

    /**
     * Shows the message and the exception's own message.
     */
    public static boolean showErrorBox(Exception e, String messageKey) {
        // The exception's message goes on its own line. A null message shows as "null".
        return Messagebox.show(ELFunctions.getMessage(messageKey) + "\n" + e.getMessage(), ELFunctions.getLabel("Labels.error"), Messagebox.OK,
                Messagebox.ERROR) == Messagebox.OK;
    }

    /**
     * Tells every page that products or instances changed.
     */
    public static void triggerInstanceRefreshEvent() {
        // APPLICATION scope reaches every desktop of the web app. true creates the queue on first
        // use, and subscribers must look up this same name.
        EventQueues.lookup("instance-properties-refresh-event-queue", EventQueues.APPLICATION, true).publish(new Event("onRefresh"));
    }
}
