/*
 * Copies the text of the Label that opened a tooltip into the wired msg label, so one popup shows
 * whichever label triggered it.
 */
package com.ixleria.cwf.ui.dialogs;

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

		// Forwarded events without an original OpenEvent are ignored.
		if( event.getOrigin()==null){ return;}
		OpenEvent openEvent = (OpenEvent)event.getOrigin();
		Label tooltip = (Label)openEvent.getReference();
		
		if (tooltip != null) {
         msg.setValue(tooltip.getValue());
      }
	}

}
