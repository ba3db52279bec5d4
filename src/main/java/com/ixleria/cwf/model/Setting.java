package com.ixleria.cwf.model;

/**
 * A key and value pair: a widget setting, or a tab position and product id.
 */
public class Setting {

    /**
     * Both are strings, so a tab setting carries its numbers as text.
     */
    private String key;
    private String value;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
