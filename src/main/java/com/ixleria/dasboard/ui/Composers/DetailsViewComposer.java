/*
 * Renders dashboard view 2 into the window once the base composer has wired it, and skips
 * rendering when no such view exists.
 */
package com.ixleria.dasboard.ui.Composers;

import com.ixleria.server.web.DashboardUtils;

import org.zkoss.zul.Window;

public class DetailsViewComposer extends ViewComposer {

	private static final long serialVersionUID = 1L;

	@Override
	public void doAfterCompose(final Window win) throws Exception {
		super.doAfterCompose(win);
		// details view
		this.view = DashboardUtils.getDashboardView(2);
		if (this.view != null)
			renderLayout();
	}
}
