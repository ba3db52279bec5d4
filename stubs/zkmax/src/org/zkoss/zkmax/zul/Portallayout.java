// Stand-in for ZK EE's Portallayout, which no public registry serves: an Hlayout that holds
// Portalchildren columns side by side; moves of panels arrive as "onPortalMove" events.
package org.zkoss.zkmax.zul;

import org.zkoss.zul.Hlayout;

/**
 * Portal layout: columns ({@link Portalchildren}) laid out side by side.
 */
public class Portallayout extends Hlayout {

    private static final long serialVersionUID = 1L;

    private String maximizedMode;

    /**
     * Returns the maximized mode set by {@link #setMaximizedMode(String)}.
     */
    public String getMaximizedMode() {
        return maximizedMode;
    }

    /**
     * Keeps the maximized mode; the value has no effect here.
     */
    public void setMaximizedMode(String maximizedMode) {
        // Only stored here; in ZK the mode sets how maximized panels display.
        this.maximizedMode = maximizedMode;
    }
}
