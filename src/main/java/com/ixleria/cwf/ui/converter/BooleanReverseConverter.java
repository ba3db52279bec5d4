package com.ixleria.cwf.ui.converter;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

/**
 * A converter class for reversing Boolean values between a ZUL page UI and a bean.
 *
 */
public class BooleanReverseConverter implements TypeConverter {

    /**
     * Only the UI direction is handled; a value coming back from the page is never written to the
     * bean, since null is returned for every input.
     */
    public Object coerceToBean(Object val, Component component) {
        return null;
    }
    @Override
    public Object coerceToUi(Object val, Component component) {
        
        // Null or a non-Boolean value yields false, so the component shows unchecked or hidden
        // rather than failing.
        if(val != null && val instanceof Boolean) {
            return !((Boolean)val).booleanValue();
        }

        return false;

    }

}
