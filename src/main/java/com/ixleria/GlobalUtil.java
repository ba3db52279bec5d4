package com.ixleria;

import java.util.Date;

/**
 * General helpers.
 */
public class GlobalUtil {

    /**
     * Whole seconds from one date to a later one; negative when "to" is earlier.
     */
    public static int getDifferenceInSeconds(Date from, Date to) {
        // Integer division truncates toward zero: 2500 ms gives 2 and -2500 ms gives -2.
        return (int) ((to.getTime() - from.getTime()) / 1000);
    }
}
