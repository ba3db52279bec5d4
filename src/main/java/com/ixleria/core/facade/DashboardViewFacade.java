/*
 * Wraps the dashboard calls of the shared CoreRestClient as static methods that never throw
 * RestException. Each one catches the exception and logs it with the view or widget id. Reads hand
 * back a fallback value. Writes return normally whether or not the call worked, so a failed update
 * leaves a trace only in the log.
 */
package com.ixleria.core.facade;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.cwf.model.DashboardView;
import com.ixleria.cwf.model.Setting;
import com.ixleria.cwf.model.UpdateWidget;
import com.ixleria.cwf.model.ViewColumn;
import com.ixleria.cwf.model.WidgetConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The DBA dashboard's views, widgets, visibility and tab order. A failed call is logged and
 * answers null, -1 or an empty list.
 */
public class DashboardViewFacade {

    /**
     * One log4j logger for every method; each failure is logged at error level together with its
     * exception.
     */
    private static final Logger logger = Logger.getLogger(DashboardViewFacade.class);

    /**
     * 0 shows the dashboard to all users, 1 hides it, 2 shows it to users with permissions on two
     * or more products; -1 when core services fail.
     */
    public static int getDashboardVisibility() {
        // A caller must check for -1 before treating the answer as one of the three settings.
        try {
            return CoreRestClient.getInstance().getDashboardVisibility();
        } catch (RestException e) {
            logger.error("Unable to get the dashboard visibility", e);
            return -1;
        }
    }

    public static void UpdateDashboardVisibility(int visibility) {
        // The int is sent as a bare JSON number body; for example, 2 goes out as the text "2".
        try {
            CoreRestClient.getInstance().updateDashboardVisibility(visibility);
        } catch (RestException e) {
            logger.error("Unable to update the dashboard visibility", e);
        }
    }

    public static DashboardView getViewConfig(int viewId) {
        try {
            // A null answer means the call failed, so callers must check for null before reading
            // the view's columns.
            return CoreRestClient.getInstance().getViewConfig(viewId);
        } catch (RestException e) {
            logger.error("Unable to get view " + viewId, e);
            return null;
        }
    }

    public static void UpdateViewConfig(int viewId, List<ViewColumn> columns) {
        try {
            // The whole column list goes out as one JSON array in a single PUT to the view's
            // columns path.
            CoreRestClient.getInstance().updateViewConfig(viewId, columns);
        } catch (RestException e) {
            logger.error("Unable to update view " + viewId, e);
        }
    }

    /**
     * Puts the view back to its default layout and answers it.
     */
    public static DashboardView ResetWidgets(int viewId) {
        try {
            // The reset call answers the seeded view itself, so no second fetch is needed; null
            // means the reset failed.
            return CoreRestClient.getInstance().resetView(viewId);
        } catch (RestException e) {
            logger.error("Unable to reset view " + viewId, e);
            return null;
        }
    }

    /**
     * All widgets of the installed products.
     */
    public static List<WidgetConfig> getWidgets() {
        try {
            return CoreRestClient.getInstance().getWidgets();
        } catch (RestException e) {
            logger.error("Unable to get the widgets", e);
            // A new list on each failure, so a caller that adds to it changes no shared state.
            return new ArrayList<WidgetConfig>();
        }
    }

    /**
     * The widgets that the view does not hold yet.
     */
    public static List<WidgetConfig> getWidgets(int viewId) {
        try {
            // Asks the view's newwidgets path, not the full widget list. An empty answer on
            // failure looks the same as a view that already holds every widget.
            return CoreRestClient.getInstance().getNewWidgets(viewId);
        } catch (RestException e) {
            logger.error("Unable to get the widgets for view " + viewId, e);
            return new ArrayList<WidgetConfig>();
        }
    }

    public static void UpdateWidgetSettings(int columnId, int widgetId, UpdateWidget widget) {
        try {
            // Both ids go into the request path, but the log message names only the widget.
            CoreRestClient.getInstance().updateWidgetSettings(columnId, widgetId, widget);
        } catch (RestException e) {
            logger.error("Unable to update widget " + widgetId, e);
        }
    }

    public static void UpdateTabOrder(List<Setting> tabOrder) {
        try {
            // The list is sent as one JSON array, in the order the caller gives.
            CoreRestClient.getInstance().updateTabOrder(tabOrder);
        } catch (RestException e) {
            logger.error("Unable to update the tab order", e);
        }
    }

    public static void ResetTabOrder() {
        try {
            CoreRestClient.getInstance().resetTabOrder();
        } catch (RestException e) {
            logger.error("Unable to reset the tab order", e);
        }
    }
}
