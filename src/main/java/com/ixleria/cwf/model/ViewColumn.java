/*
 * Holds one column of a dashboard view as mutable data: an id, a sort order, a width string and
 * its placed widgets.
 */
package com.ixleria.cwf.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One column of a view, with its width ("50%") and its widgets in order.
 */
public class ViewColumn {

    private int id;
    private int order;
    private String width;
    /**
     * Starts empty, not null; setWidgets keeps the passed list itself rather than a copy.
     */
    private List<ViewColumnWidgets> widgets = new ArrayList<ViewColumnWidgets>();

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
    public String getWidth() { return width; }
    public void setWidth(String width) { this.width = width; }
    public List<ViewColumnWidgets> getWidgets() { return widgets; }
    public void setWidgets(List<ViewColumnWidgets> widgets) { this.widgets = widgets; }
}
