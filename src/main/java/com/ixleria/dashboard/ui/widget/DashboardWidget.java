package com.ixleria.dashboard.ui.widget;

import com.ixleria.cwf.model.WidgetConfig;

import org.zkoss.zk.ui.IdSpace;
import org.zkoss.zul.Panel;

/**
 * The panel that a product's widget page is made of: it carries the widget's config and the view
 * it is shown in (a page sets them from the arguments widgetConfig and viewId).
 */
public class DashboardWidget extends Panel implements IdSpace {

    private static final long serialVersionUID = 1L;

    /**
     * As an IdSpace, the panel keeps its children's ids apart from those of other widgets. config
     * is null and viewId is 0 until set.
     */
    private WidgetConfig config;
    private int viewId;

    public WidgetConfig getConfig() {
        return config;
    }

    public void setConfig(WidgetConfig config) {
        this.config = config;
    }

    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }
}
