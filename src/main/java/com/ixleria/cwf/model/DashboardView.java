/*
 * Holds a dashboard view as plain mutable data: id, name, ordered columns and the widget configs
 * they show.
 */
package com.ixleria.cwf.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A dashboard view: its columns of widgets and the configs of the widgets it shows.
 */
public class DashboardView {

    private int id;
    private String name;
    /**
     * Both lists start empty rather than null; the setters keep the passed list itself, so later
     * changes to it show here.
     */
    private List<ViewColumn> columns = new ArrayList<ViewColumn>();
    private List<WidgetConfig> widgetConfigs = new ArrayList<WidgetConfig>();

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<ViewColumn> getColumns() { return columns; }
    public void setColumns(List<ViewColumn> columns) { this.columns = columns; }
    public List<WidgetConfig> getWidgetConfigs() { return widgetConfigs; }
    public void setWidgetConfigs(List<WidgetConfig> widgetConfigs) { this.widgetConfigs = widgetConfigs; }
}
