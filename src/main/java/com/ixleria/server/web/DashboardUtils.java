package com.ixleria.server.web;

import com.ixleria.core.facade.DashboardViewFacade;
import com.ixleria.cwf.model.DashboardView;
import com.ixleria.cwf.model.ViewColumnWidgets;
import com.ixleria.cwf.model.WidgetConfig;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.Sessions;

/**
 * The dashboard views of the session: loaded from core services once, then kept in the session
 * with the changes the user makes.
 */
public class DashboardUtils {

    /**
     * The key is this prefix plus the view id, e.g. "DashboardView2". removeSessionAttributes
     * drops every attribute with the prefix.
     */
    private static final String VIEW_ATTRIBUTE = "DashboardView";

    public static DashboardView getDashboardView(int viewId) {
        Session session = Sessions.getCurrent();
        DashboardView view = (DashboardView) session.getAttribute(VIEW_ATTRIBUTE + viewId);
        if (view == null) {
            view = DashboardViewFacade.getViewConfig(viewId);
            // A view that the facade does not return is not cached, so the next call asks core
            // services again.
            if (view != null) {
                session.setAttribute(VIEW_ATTRIBUTE + viewId, view);
            }
        }
        // The cached object itself is returned, so changing it changes what the session holds.
        return view;
    }

    public static void updateDashboardViewInSession(DashboardView view) {
        Sessions.getCurrent().setAttribute(VIEW_ATTRIBUTE + view.getId(), view);
    }

    public static void removeDashboardViewFromSession(int viewId) {
        Sessions.getCurrent().removeAttribute(VIEW_ATTRIBUTE + viewId);
    }

    /**
     * Drops the views kept in the session, so they are loaded again.
     */
    public static void removeSessionAttributes() {
        Session session = Sessions.getCurrent();
        // The names are copied first, since removing from the attribute map while iterating it
        // would fail.
        for (String name : new ArrayList<String>(session.getAttributes().keySet())) {
            if (name.startsWith(VIEW_ATTRIBUTE)) {
                session.removeAttribute(name);
            }
        }
    }

    /**
     * The config of the widget among those the view shows, or null.
     */
    public static WidgetConfig getWidgetConfig(int widgetId, DashboardView view) {
        for (WidgetConfig config : view.getWidgetConfigs()) {
            if (config.getId() == widgetId) {
                return config;
            }
        }
        return null;
    }

    /**
     * The position of the widget in the column's list, or -1.
     */
    public static int getWidgetIndexInViewColumn(List<ViewColumnWidgets> widgets, int widgetId) {
        for (int i = 0; i < widgets.size(); i++) {
            if (widgets.get(i).getWidgetId() == widgetId) {
                return i;
            }
        }
        return -1;
    }
}
