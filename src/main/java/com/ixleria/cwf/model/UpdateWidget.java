package com.ixleria.cwf.model;

import java.util.List;

/**
 * The collapsed state and settings of one widget in one column.
 */
public class UpdateWidget {

    /**
     * Both start null. collapsed is a Boolean so that it can stay unset.
     */
    private Boolean collapsed;
    private List<Setting> settings;

    public Boolean getCollapsed() { return collapsed; }
    public void setCollapsed(Boolean collapsed) { this.collapsed = collapsed; }
    public List<Setting> getSettings() { return settings; }
    public void setSettings(List<Setting> settings) { this.settings = settings; }
}
