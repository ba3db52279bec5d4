package com.ixleria.server.web;

import org.zkoss.util.resource.Labels;

/**
 * Texts of the labels file (metainfo/zk-label.properties), for Java code and ZUL pages.
 */
public class ELFunctions {

    /**
     * The text of the key, or the key itself when the labels file lacks it.
     */
    public static String getLabel(String key) {
        return Labels.getLabel(key, key);
    }

    /**
     * Same text as getLabel, including the key itself when the labels file lacks it.
     */
    public static String getMessage(String key) {
        return getLabel(key);
    }

    /**
     * The text of the key with its {0}, {1}... replaced by the parameters.
     */
    public static String getMessageWithParams(String key, Object... params) {
        // A missing key falls back to the key itself.
        return Labels.getLabel(key, key, params);
    }
}
