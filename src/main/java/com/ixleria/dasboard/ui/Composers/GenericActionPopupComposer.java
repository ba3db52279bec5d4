/*
 * Fills the tooltip's label with the text of whatever label opened it.
 */
package com.ixleria.dasboard.ui.Composers;

import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Label;

public class GenericActionPopupComposer extends GenericForwardComposer {

	private static final long serialVersionUID = 1L;
	@Wire
	private Label msg;

	public void onOpenTooltip(ForwardEvent event) {
		// The origin is taken to be an OpenEvent whose reference is a Label; a reference of
		// another type fails the cast.
		if (event.getOrigin() != null) {
			OpenEvent openEvent = (OpenEvent) event.getOrigin();
			Label refComp = (Label) openEvent.getReference();
			if (refComp != null)
				msg.setValue(refComp.getValue());
		}
	}
}
