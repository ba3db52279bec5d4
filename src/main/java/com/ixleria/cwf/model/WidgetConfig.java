package com.ixleria.cwf.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dashboard widget of a product: the page that draws it and its settings. Two configs are equal
 * when their ids are.
 */
public class WidgetConfig {

    private int id;
    private String name;
    private String packageURI;
    private Boolean collapsed = false;
    private Product product;
    private List<Setting> settings;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPackageURI() { return packageURI; }
    public void setPackageURI(String packageURI) { this.packageURI = packageURI; }
    public Boolean getCollapsed() { return collapsed; }
    public void setCollapsed(Boolean collapsed) { this.collapsed = collapsed; }
    public Product getProduct() { return product; }
    public void setProduct(Product product) { this.product = product; }
    public List<Setting> getSettings() { return settings; }
    public void setSettings(List<Setting> settings) { this.settings = settings; }

    /**
     * The settings as a map from key to value, in their order.
     */
    public Map<String, String> getSettingsMap() {
        // Insertion order keeps the settings' order. On a duplicate key the later value wins, but
        // the key keeps its first place.
        Map<String, String> map = new LinkedHashMap<String, String>();
        // Null settings give an empty map. Each call builds a new map, so writing to it leaves
        // settings untouched.
        if (settings != null) {
            for (Setting setting : settings) {
                map.put(setting.getKey(), setting.getValue());
            }
        }
        return map;
    }

    /**
     * Only id counts, matching hashCode.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof WidgetConfig && ((WidgetConfig) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
