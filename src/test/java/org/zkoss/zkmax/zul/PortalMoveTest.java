package org.zkoss.zkmax.zul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zkoss.zkmax.ui.event.PortalMoveEvent;
import org.zkoss.zul.Panel;

/**
 * Moves panels between the columns of a Portallayout without a desktop.
 */
class PortalMoveTest {

    private Portallayout layout;
    private Portalchildren left;
    private Portalchildren right;
    private Panel a;
    private Panel b;
    private Panel c;

    @BeforeEach
    void setUp() {
        layout = new Portallayout();
        left = new Portalchildren();
        right = new Portalchildren();
        layout.appendChild(left);
        layout.appendChild(right);
        a = new Panel();
        b = new Panel();
        c = new Panel();
        left.appendChild(a);
        left.appendChild(b);
    }

    @Test
    void dropOnPanelOfOtherColumn() {
        right.appendChild(c);
        PortalMoveEvent event = left.movePanel(c, b);

        assertEquals(Arrays.asList(a, c, b), left.getChildren());
        assertEquals(0, right.getChildren().size());
        assertEquals("onPortalMove", event.getName());
        assertSame(layout, event.getTarget());
        assertSame(c, event.getDragged());
        assertSame(right, event.getFrom());
        assertSame(left, event.getTo());
        assertEquals(1, event.getDroppedIndex());
    }

    @Test
    void dropOnEmptyColumnGoesLast() {
        PortalMoveEvent event = right.movePanel(a, right);

        assertEquals(Arrays.asList(a), right.getChildren());
        assertEquals(Arrays.asList(b), left.getChildren());
        assertSame(left, event.getFrom());
        assertSame(right, event.getTo());
        assertEquals(0, event.getDroppedIndex());
    }
}
