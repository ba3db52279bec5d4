// Stand-in for ZK EE's PortalMoveEvent, which no public registry serves: tells a Portallayout
// that a panel was moved from one column to another (or within one column).
package org.zkoss.zkmax.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zkmax.zul.Portalchildren;
import org.zkoss.zul.Panel;

/**
 * "onPortalMove" event: the moved panel, its source and target columns and its new index.
 */
public class PortalMoveEvent extends Event {

    private static final long serialVersionUID = 1L;

    private final Panel dragged;
    private final Portalchildren from;
    private final Portalchildren to;
    private final int droppedIndex;

    public PortalMoveEvent(String name, Component target, Panel dragged, Portalchildren from,
            Portalchildren to, int droppedIndex) {
        super(name, target);
        this.dragged = dragged;
        this.from = from;
        this.to = to;
        this.droppedIndex = droppedIndex;
    }

    /** Returns the moved panel. */
    public Panel getDragged() {
        return dragged;
    }

    /** Returns the column the panel was in before the move. */
    public Portalchildren getFrom() {
        return from;
    }

    /** Returns the column the panel is in now. */
    public Portalchildren getTo() {
        return to;
    }

    /** Returns the panel's index in the target column after the move. */
    public int getDroppedIndex() {
        return droppedIndex;
    }
}
