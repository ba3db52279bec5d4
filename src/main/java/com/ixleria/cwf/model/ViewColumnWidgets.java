package com.ixleria.cwf.model;

import java.util.List;

/**
 * A widget placed in a column: its order, collapsed state and settings (null when it has none).
 */
public class ViewColumnWidgets {

    /**
     * widgetId is what getWidgetIndexInViewColumn matches on.
     */
    private int widgetId;
    private int order;
    /**
     * Starts false, unlike settings. As a Boolean it can still be set to null, which unboxing
     * would reject.
     */
    private Boolean collapsed = false;
    private List<Setting> settings;

    public int getWidgetId() { return widgetId; }
    public void setWidgetId(int widgetId) { this.widgetId = widgetId; }
    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
    public Boolean getCollapsed() { return collapsed; }
    public void setCollapsed(Boolean collapsed) { this.collapsed = collapsed; }
    public List<Setting> getSettings() { return settings; }
    public void setSettings(List<Setting> settings) { this.settings = settings; }
}
