/*
 * Base composer that lays out a dashboard view in a portal layout. A subclass sets view and then
 * calls renderLayout. That method adds one portal column per view column and creates each widget
 * page with its config and the view id, using the widget id as the component id. A label is shown
 * when no widget renders. Dragging a panel updates the view's column lists the same way and stores
 * the view in the session.
 */
package com.ixleria.dasboard.ui.Composers;

import com.ixleria.cwf.model.DashboardView;
import com.ixleria.cwf.model.ViewColumn;
import com.ixleria.cwf.model.ViewColumnWidgets;
import com.ixleria.cwf.model.WidgetConfig;
import com.ixleria.server.web.DashboardUtils;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.select.SelectorComposer;
import org.zkoss.zk.ui.select.annotation.Listen;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zkmax.ui.event.PortalMoveEvent;
import org.zkoss.zkmax.zul.Portalchildren;
import org.zkoss.zkmax.zul.Portallayout;
import org.zkoss.zul.Label;
import org.zkoss.zul.Panel;
import org.zkoss.zul.Window;

public class ViewComposer extends SelectorComposer<Window> {

	private Logger logger = Logger.getLogger(ViewComposer.class);

	private static final long serialVersionUID = 1L;
	@Wire
	private Portallayout layout;
	@Wire
	private Label noWidgetsLabel;
	/**
	 * Must be set before renderLayout or changeWidgetOrder run.
	 */
	protected DashboardView view;

	/**
	 * Returns the count passed in plus the widgets added. For example, given 2 and a column of
	 * three entries where one has no config, it returns 4. The label is hidden as soon as a column
	 * lists widgets, even if none of them resolve.
	 */
	public int renderPortalChildren(Portalchildren pc, final ViewColumn column, int noOfWidget) {
		if (column.getWidgets() != null && !column.getWidgets().isEmpty()) {
			noWidgetsLabel.setVisible(false);

			for (ViewColumnWidgets viewWidget : column.getWidgets()) {
				int widgetId = viewWidget.getWidgetId();
				final WidgetConfig config = DashboardUtils.getWidgetConfig(widgetId, view);
				if (config == null)
					continue;
				// Copies the view entry's collapsed state onto the config that is passed to the
				// widget.
				config.setCollapsed(viewWidget.getCollapsed());
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("widgetConfig", config);
				map.put("viewId", view.getId());
				Component component;
				try {
					// The package URI is appended to ZK's class-path resource prefix.
					component = Executions.getCurrent().createComponents("/~." + config.getPackageURI(), null, map);
				} catch (Exception ex) {
					logger.error(String.format("Unable to render Widget: %s, PackageURI: %s on View: %s", config.getName(), config.getPackageURI(),
							view.getName()), ex);
					// The fallback error page gets the same arguments; if it fails as well, the
					// exception propagates.
					component = Executions.getCurrent().createComponents("/widgets/error-widget.zul", null, map);
				}

				// changeWidgetOrder parses this id back to find the widget in the view.
				component.setId(Integer.toString(widgetId));
				pc.appendChild(component);
				noOfWidget++;
			}
		}

		return noOfWidget;
	}

	public void renderLayout() {
		int noOfWidget = 0;
		layout.setMaximizedMode("whole");
		// Portal columns are appended in the order of view.getColumns(), which lets
		// changeWidgetOrder map a column's position in the layout to a view column.
		for (final ViewColumn column : view.getColumns()) {
			final Portalchildren pc = new Portalchildren();
			pc.setWidth(column.getWidth());

			noOfWidget = renderPortalChildren(pc, column, noOfWidget);
			layout.appendChild(pc);

		}

		if (noOfWidget == 0) {
			noWidgetsLabel.setVisible(true);
		}
	}

	@Listen("onPortalMove = #layout")
	public void changeWidgetOrder(PortalMoveEvent event) {
		final Panel panel = event.getDragged();
		final Portalchildren sourcecol = event.getFrom();
		final Portalchildren targetcol = event.getTo();
		final int droppedIndex = event.getDroppedIndex();
		try {
			int sourcecolno = layout.getChildren().indexOf(sourcecol);
			int targetcolno = layout.getChildren().indexOf(targetcol);
			final ViewColumn srcViewColumn = view.getColumns().get(sourcecolno);
			final ViewColumn targetViewColumn = view.getColumns().get(targetcolno);
			int widgetId = Integer.parseInt(panel.getId());
			// The entry is removed before it is inserted, so for a move within one column
			// droppedIndex applies to the list without the moved entry.
			int movingWidgetPos = DashboardUtils.getWidgetIndexInViewColumn(srcViewColumn.getWidgets(), widgetId);
			ViewColumnWidgets viewWidget = srcViewColumn.getWidgets().get(movingWidgetPos);
			// Removing the widget from source column
			srcViewColumn.getWidgets().remove(movingWidgetPos);
			// adding widget in droppingIndex in target column
			targetViewColumn.getWidgets().add(droppedIndex, viewWidget);
			// The session copy is updated only after both list changes succeed; errors are logged
			// and not rethrown, so the dragged panel stays where it was dropped.
			DashboardUtils.updateDashboardViewInSession(view);
			panel.invalidate();
		} catch (IndexOutOfBoundsException ex) {
			logger.error("Unable to update Layout info in session. Got IndexOutOfBound error.", ex);
		} catch (Exception ex) {
			logger.error("Unable to update Layout info in session. Please check exception.", ex);
		}
	}
}
