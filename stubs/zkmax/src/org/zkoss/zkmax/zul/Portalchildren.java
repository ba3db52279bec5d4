// Stand-in for ZK EE's Portalchildren, which no public registry serves: a droppable Vlayout
// column of draggable panels that moves a dropped panel and tells its Portallayout.
package org.zkoss.zkmax.zul;

import java.io.Serializable;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.DropEvent;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zkmax.ui.event.PortalMoveEvent;
import org.zkoss.zul.Panel;
import org.zkoss.zul.Vlayout;

/**
 * Column of a {@link Portallayout}: panels stacked, which can be dragged into any column.
 */
public class Portalchildren extends Vlayout {

    private static final long serialVersionUID = 1L;

    /** Shared by all columns and panels, so adding it twice to a panel is easy to avoid. */
    private static final EventListener<DropEvent> DROP_LISTENER = new DropListener();

    public Portalchildren() {
        setDroppable("true");
        addEventListener(Events.ON_DROP, DROP_LISTENER);
    }

    /**
     * Makes a panel draggable and a drop target that places dropped panels before it.
     */
    @Override
    public void onChildAdded(Component child) {
        super.onChildAdded(child);
        if (child instanceof Panel) {
            Panel panel = (Panel) child;
            panel.setDraggable("true");
            panel.setDroppable("true");
            panel.removeEventListener(Events.ON_DROP, DROP_LISTENER);
            panel.addEventListener(Events.ON_DROP, DROP_LISTENER);
        }
    }

    /**
     * Moves dragged into this column, before droppedOn when that is a panel of this column, or
     * last when droppedOn is this column. Returns the "onPortalMove" event for the layout; the
     * caller posts it.
     */
    public PortalMoveEvent movePanel(Panel dragged, Component droppedOn) {
        Portalchildren from = (Portalchildren) dragged.getParent();
        if (droppedOn == this) {
            appendChild(dragged);
        } else {
            insertBefore(dragged, droppedOn);
        }
        int droppedIndex = getChildren().indexOf(dragged);
        return new PortalMoveEvent("onPortalMove", getParent(), dragged, from, this, droppedIndex);
    }

    /** Handles drops on a column or on a panel inside a column. */
    private static class DropListener implements EventListener<DropEvent>, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public void onEvent(DropEvent event) {
            Component dragged = event.getDragged();
            Component droppedOn = event.getTarget();
            if (!(dragged instanceof Panel) || dragged == droppedOn
                    || !(dragged.getParent() instanceof Portalchildren)) {
                return;
            }
            Portalchildren column = droppedOn instanceof Portalchildren
                    ? (Portalchildren) droppedOn : (Portalchildren) droppedOn.getParent();
            Events.postEvent(column.movePanel((Panel) dragged, droppedOn));
        }
    }
}
