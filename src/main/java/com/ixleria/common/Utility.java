package com.ixleria.common;

/**
 * General helpers.
 */
public class Utility {

    /**
     * True when the whole value matches the regular expression; false for null.
     */
    public static boolean isMatchingRegex(String value, String regex) {
        // String.matches must match the whole value, so "ab" fails the regex "a"; a null value
        // answers false.
        return value != null && value.matches(regex);
    }
}
