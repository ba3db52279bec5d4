/*
 * Drives a dialog for editing a dashboard view's columns, column widths and widgets, kept in
 * memory as a DashboardView loaded through DashboardViewFacade. Setup loads view 1, the full
 * widget catalogue and the widgets not yet placed, then draws the width boxes and the portal
 * layout. Each column or widget change edits the view and redraws by clearing the layout and
 * calling renderLayout. changeWidgetOrder then reads the drawn component ids back into
 * widgetOrders, and updateViewConfigurations rebuilds each column's widget list from them. Events
 * from a single widget reach shared handlers through Events.sendEvent with a payload object, and
 * Save writes the columns back and drops the cached view from the session.
 */
package com.ixleria.cwf.ui.dialogs;

import com.ixleria.core.facade.DashboardViewFacade;
import com.ixleria.cwf.model.DashboardView;
import com.ixleria.cwf.model.Setting;
import com.ixleria.cwf.model.UpdateWidget;
import com.ixleria.cwf.model.ViewColumn;
import com.ixleria.cwf.model.ViewColumnWidgets;
import com.ixleria.cwf.model.WidgetConfig;
import com.ixleria.server.web.DashboardUtils;
import com.ixleria.server.web.WebUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.select.SelectorComposer;
import org.zkoss.zk.ui.select.annotation.Listen;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zkmax.zul.Portalchildren;
import org.zkoss.zkmax.zul.Portallayout;
import org.zkoss.zkplus.databind.AnnotateDataBinder;
import org.zkoss.zul.A;
import org.zkoss.zul.Button;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Div;
import org.zkoss.zul.Doublebox;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Separator;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vlayout;
import org.zkoss.zul.Window;

public class CustomizeDashboardComposer extends SelectorComposer<Window> {

	private static final long serialVersionUID = -7913608315831722710L;
	private static final Logger log = Logger.getLogger(CustomizeDashboardComposer.class);

	/**
	 * Action strings sent as event data to widgetSettingsPop and matched in performPopUpAction;
	 * being final and set from literals they are constants, which the switch case labels require.
	 */
	private final String popUp_Handle_Save = "Save";
	private final String popUp_Handle_Close = "Close";
	private final String popUp_Handle_Expand = "Expand";
	private final String popUp_Handle_Collapse = "Collapse";
	
	@Wire
	private A dialogHelpLink;
	@Wire
	private A closeLink;

	@Wire
	private Portallayout layout;

	@Wire
	private Combobox ViewToCustomize;

	@Wire
	private Combobox dashboardVisibilityCombobox;
	
	@Wire
	private Combobox addWidgetColumnListCombobox;
	
	@Wire
	private Label noWidgetsLabel;
	
	@Wire
	private Button addWidgetButton;
	
	@Wire
	private Popup addWidgetPop;
	
	@Wire
	private Popup widgetSettingsPop;
	
	@Wire
	private Vlayout widgetList;
	
	@Wire
	private Radio widgetExpandedRadio;
	
	@Wire
	private Radio widgetCollapsedRadio;
	
	@Wire
	private Intbox widgetNoOfItemsTextBox;
	
	@Wire
	private Button widgetSettingsSaveButton;
	
	@Wire
	private Button widgetSettingsCloseButton;

	@Wire
	private Div popUpHandle;

	@Wire
	private Div addWidgetHandle;
	
	@Wire
	private Div limitDiv;
	
	@Wire
	private Div widthBox;
	
	@Wire
	private Textbox totalWidgetsCount;
	
	@Wire
	private Button applyWidthSettings;

    /**
     * Highest column order seen by the last renderLayout; addColumn and removeColumn keep it
     * between 1 and 8.
     */
    private int noOfColumns;
	/**
	 * View being edited; only saveChanges writes its columns back.
	 */
	private DashboardView view;

	private AnnotateDataBinder binder = null;

	private List<String> showDbaList;

	private List<String> addWidgetColumnList;

	private List<String> showDashboardViewList;

	private ListModelList<String> showDbaListModel;
	
	private ListModelList<String> showDashboardViewListModel;
	
	private ListModelList<String> addWidgetColumnListModel;

	/**
	 * Rendered widget ids column by column, with "|" closing each column, for example
	 * ["4","7","|","2","|"]; it stays null until changeWidgetOrder first runs, and saveChanges
	 * writes nothing while it is null.
	 */
	private List<String> widgetOrders;

	/**
	 * Every column entry seen in the latest render, including entries whose catalogue lookup
	 * failed; getWidgetById searches only this list.
	 */
	private List<ViewColumnWidgets> widgets;

	/**
	 * Catalogue widgets offered in the add and replace popup; entries move out when placed and
	 * back in when removed or replaced.
	 */
	private List<WidgetConfig> listOfNewWidgets;

	private List<WidgetConfig> listOfAllWidgets;

	/**
	 * Stored visibility index, read at the end of setup and applied once the combobox has rendered
	 * its model.
	 */
	private int dashboardVisibility;

	/**
	 * 1 for the "Overview" view, 2 otherwise, as set in viewToCustomize.
	 */
	private int viewId = -1;

	private WidgetConfig selectedWidget = null;

    /**
     * Entry and column id chosen for the settings popup, set by the popUpHandle listener and used
     * by saveWidgetSettings.
     */
    private ViewColumnWidgets selectedColumnWidget = null;

    private int selectedColumnId = 0;

	/**
	 * True means expanded; the collapsed flag that gets saved is its negation.
	 */
	private boolean selectedWidgetDefaultState;

	/**
	 * Chooses whether a widget picked in the shared popup is appended to a column or replaces the
	 * widget in widgetToReplace.
	 */
	private boolean isAddWidgetPopUp;

	private WidgetSettingsPopupData widgetToReplace;
	
	private String columnWidth ;
	
	/**
	 * Wires the dialog: loads view 1 and both widget lists, draws the layout, binds the combobox
	 * models and registers the listeners that the per-widget buttons forward to.
	 */
	@Override
	public void doAfterCompose(Window comp) throws Exception {
		super.doAfterCompose(comp);
		closeLink.setFocus(true);
		widgets = new ArrayList<ViewColumnWidgets>();
		viewId = 1;
		view = DashboardViewFacade.getViewConfig(viewId);

		listOfNewWidgets = DashboardViewFacade.getWidgets(viewId);
		listOfAllWidgets = DashboardViewFacade.getWidgets();
		noWidgetsLabel.setVisible(false);
        // renderWidth parses each column width, so widths must already be set, as in "25.00%".
        renderWidth();
		renderLayout();
		dialogHelpLink.setTarget("_blank");
		showDbaList = new ArrayList<String>();
		showDbaList.add("Show DBA Dashboard to all users");
		showDbaList.add("Hide DBA Dashboard to all users");
		showDbaList.add("Show DBA Dashboard to users with permissions in two or more products");
		showDbaListModel = new ListModelList<String>(showDbaList);
		showDashboardViewList = new ArrayList<String>();
		showDashboardViewList.add("Overview");
		showDashboardViewList.add("Detailed View");
		showDashboardViewListModel = new ListModelList<String>(showDashboardViewList);
		// Publishes the list models to the page's annotated bindings; loadAll pushes their current
		// values into the components.
		binder = new AnnotateDataBinder(comp);
		binder.bindBean("showDbaListModel", showDbaListModel);
		binder.bindBean("showDashboardViewListModel",showDashboardViewListModel);
		binder.bindBean("helpWebsite", "http://wiki.example/display/dashboard");
		binder.loadAll();

		// Picks from the widget popup arrive here with the chosen WidgetConfig as data. After the
		// edit the layout is rebuilt and changeWidgetOrder syncs the view with what was drawn; the
		// pick then leaves the available list.
		layout.addEventListener("onClick", new EventListener<Event>() {
			public void onEvent(Event event) throws Exception {
				WidgetConfig data = (WidgetConfig) event.getData();
				if (isAddWidgetPopUp) {
					addWidgetToLayout(data);
				} else {
					replaceWidget(data);
				}
				addWidgetPop.close();
				// renderLayout only appends new column containers, so the old ones must be cleared
				// first or every column would show twice.
				layout.getChildren().clear();
				renderLayout();
				changeWidgetOrder();
				listOfNewWidgets.remove(data);
			}
		});

		// A closed widget box forwards a RemoveWidgetData here; removal is followed by the same
		// redraw and resync as an add.
		layout.addEventListener("onClose", new EventListener<Event>() {
			public void onEvent(Event event) throws Exception {
				RemoveWidgetData removeWidgetData = (RemoveWidgetData) event.getData();
				removeWidget(removeWidgetData);
				layout.getChildren().clear();
				renderLayout();
				changeWidgetOrder();
			}
		});

		// Fills the settings popup from the clicked widget; the item-limit area is shown only when
		// that widget already has settings.
		popUpHandle.addEventListener("onClick", new EventListener<Event>() {
			public void onEvent(Event event) throws Exception {
				WidgetSettingsPopupData data = (WidgetSettingsPopupData) event.getData();
                selectedColumnWidget = data.getWidget();
                selectedColumnId = data.getColumn();
                if(selectedColumnWidget.getSettings() != null)
                {
                    limitDiv.setVisible(true);
                }
                else {
                    limitDiv.setVisible(false);
                }

				selectedWidgetDefaultState = !data.getWidget().getCollapsed();
				if(selectedWidgetDefaultState) {
					widgetExpandedRadio.setChecked(true);
					widgetCollapsedRadio.setChecked(false);
				} else {
					widgetCollapsedRadio.setChecked(true);
					widgetExpandedRadio.setChecked(false);
				}
                // Shows the first setting's value only if its key is "Limit", for example
                // [Limit=10] gives "10"; any other first key gives "0", and no settings gives an
                // empty box.
                if ( selectedColumnWidget.getSettings() != null)
                    widgetNoOfItemsTextBox.setText(selectedColumnWidget.getSettings().get(0).getKey().equals("Limit") ? (selectedColumnWidget.getSettings().get(0).getValue()) : "0");
                else
                    widgetNoOfItemsTextBox.setText("");

				widgetSettingsPop.open(data.getSettingsButton(), "after_start");
			}
		});

		// Single handler for the popup's actions; events with null data are ignored, and each
		// action string is handled by performPopUpAction.
		widgetSettingsPop.addEventListener("onClick", new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				String action = (String) event.getData();
				if (action != null)
					performPopUpAction(action);
			}
		});

		// The radios and buttons below only forward their clicks as action strings, so all popup
		// behaviour stays in performPopUpAction.
		widgetExpandedRadio.addEventListener("onClick", new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				Events.sendEvent("onClick", widgetSettingsPop, popUp_Handle_Expand);
			}

		});

		widgetCollapsedRadio.addEventListener("onClick", new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				Events.sendEvent("onClick", widgetSettingsPop, popUp_Handle_Collapse);
			}

		});

		widgetSettingsSaveButton.addEventListener("onClick", new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				Events.sendEvent("onClick", widgetSettingsPop, popUp_Handle_Save);
			}

		});

		widgetSettingsCloseButton.addEventListener("onClick", new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				Events.sendEvent("onClick", widgetSettingsPop, popUp_Handle_Close);
			}

		});

		// Reached from a widget's choose-another button; the popup is refilled, switched to
		// replace mode with the clicked widget's data, and opened at that button.
		addWidgetHandle.addEventListener("onClick", new EventListener<Event>() {
			public void onEvent(Event event) throws Exception {
				loadAddWidgetListData();
				WidgetSettingsPopupData data = (WidgetSettingsPopupData) event.getData();
				setTypeOfPopUp(false, data);
				addWidgetPop.open(data.getSettingsButton(), "after_start");
			}
		});
		dashboardVisibility = DashboardViewFacade.getDashboardVisibility();
	}

	/**
	 * Detaches without writing the view's columns; widget settings and visibility already saved
	 * from the popup and combobox are kept.
	 */
	@Listen("onClick = #closeButton")
	public void onClickCloseButton() {
		getSelf().detach();
	}

	@Listen("onClick = #resetDefaultViewLink")
	public void resetWigetsAndColumns() {
		// The facade returns the default view; the available list is then rebuilt from the whole
		// catalogue minus each widget the reset view places, looked up by id.
		view = DashboardViewFacade.ResetWidgets(viewId);
		layout.getChildren().clear();
        renderWidth();
		renderLayout();
		changeWidgetOrder();
		listOfNewWidgets.clear();
		listOfNewWidgets = DashboardViewFacade.getWidgets();
		List<WidgetConfig> AddedWidgets = view.getWidgetConfigs();
		for (WidgetConfig widget : AddedWidgets) {
			listOfNewWidgets.remove(getWidgetConfigById(widget.getId()));
		}
	}

	@Listen("onClick = a#closeLink")
	public void closeWindow() {
		getSelf().detach();
	}

	/**
	 * Linear search of the catalogue; returns null when no widget has the id.
	 */
	public WidgetConfig getWidgetConfigById(int id) {
		for (WidgetConfig widget : listOfAllWidgets) {
			if (widget.getId() == id) {
				return widget;
			}
		}
		return null;
	}

	/**
	 * Builds one box per column entry from the admin-widget page, passing the catalogue entry as
	 * widgetConfig. Entries with no catalogue match are recorded in widgets but not drawn.
	 */
	public void renderPortalChildren(final Portalchildren portalc, final ViewColumn col) {
		noWidgetsLabel.setVisible(false);
		for (final ViewColumnWidgets config : col.getWidgets()) {
			widgets.add(config);
			final int widgetId = config.getWidgetId();
			WidgetConfig widgetConfig = getWidgetConfigById(widgetId);
			if (widgetConfig == null) {
				continue;
			}
			HashMap<String, Object> varMap = new HashMap<String, Object>();
			varMap.put("widgetConfig", widgetConfig);
			final Component widgetBox = Executions.getCurrent().createComponents("/widgets/admin-widget.zul", null,
					varMap);
			// The box id is the widget id, which changeWidgetOrder reads back and
			// updateViewConfigurations parses as an int.
			widgetBox.setId(Integer.toString(widgetId));
			final Button settingsButton = (Button) widgetBox.query(".settingButton");
			final Button chooseAnotherButton = (Button) widgetBox.query(".chooseWidgetButton");

			// Closing the box sends its column object and entry to the layout's onClose handler,
			// which performs the removal.
			widgetBox.addEventListener("onClose", new EventListener<Event>() {
				public void onEvent(Event event) throws Exception {
					RemoveWidgetData data = new RemoveWidgetData();
					data.setColumn(col);
					data.setWidget(config);
					Events.sendEvent("onClose", layout, data);
				}
			});

			// The buttons are looked up by style class and may be missing from the template, so
			// listeners are added only when found.
			if (settingsButton != null) {
				settingsButton.addEventListener("onClick", new EventListener<Event>() {
					public void onEvent(Event e) {
						WidgetSettingsPopupData data = new WidgetSettingsPopupData();
						data.setSettingsButton(settingsButton);
						data.setWidget(config);
						data.setColumn(col.getId());
						Events.sendEvent("onClick", popUpHandle, data);
					}
				});
			}

			if (chooseAnotherButton != null) {
				chooseAnotherButton.addEventListener("onClick", new EventListener<Event>() {
					public void onEvent(Event e) {
						WidgetSettingsPopupData data = new WidgetSettingsPopupData();
						data.setSettingsButton(chooseAnotherButton);
						data.setWidget(config);
						data.setColumn(col.getId());
						Events.sendEvent("onClick", addWidgetHandle, data);
					}
				});
			}
			portalc.appendChild(widgetBox);
		}
	}

	/**
	 * Draws every column of the view, sets noOfColumns to the highest column order, shows the
	 * widget total, and shows the empty label when the total is zero.
	 */
	public void renderLayout() {
        noOfColumns = 0;
        // widgets holds the entries of this rendering only.
        widgets.clear();
        int totalWidgetCount = 0;
        for (ViewColumn col : view.getColumns()) {
            Portalchildren portalc = new Portalchildren();
            if(col.getOrder() > noOfColumns){
                noOfColumns = col.getOrder();
            }
            portalc.setWidth(col.getWidth());
            // Left holding the width of the last column drawn.
            columnWidth = col.getWidth();
            renderPortalChildren(portalc, col);
            layout.appendChild(portalc);
            if (col.getWidgets() != null || !col.getWidgets().isEmpty()) {
                totalWidgetCount += col.getWidgets().size();
            }
        }
        totalWidgetsCount.setText(Integer.toString(totalWidgetCount));
		
        if (totalWidgetCount == 0) {
			noWidgetsLabel.setVisible(true);
		} else {
			noWidgetsLabel.setVisible(false);
		}
	}

	/**
	 * Adds a column and splits the width evenly, for example 3 columns become 4 at "25.00%" each;
	 * Locale.ROOT keeps the dot so renderWidth can parse it back.
	 */
	@Listen("onClick = #addColumnLink")
	public  void addColumn() {
		if (noOfColumns == 8) {
			WebUtil.showAlertBoxWithOutIcon("Messages.dashboard.cannot.add.columns", "Labels.error");
		} else {
			noOfColumns = noOfColumns+1;
			float widthNum = (float) (100.0/noOfColumns);
			 columnWidth = String.format(Locale.ROOT, "%.2f", widthNum)+"%";
			 List<ViewColumn> newColumns = view.getColumns();
			 Iterator<ViewColumn> itr = newColumns.iterator();
			 while(itr.hasNext()){
				 ViewColumn col = itr.next();
				 col.setWidth(columnWidth);
			 }
			 // The new column gets order noOfColumns and no widgets.
			 ViewColumn addNewColumn = new ViewColumn();
			 addNewColumn.setOrder(noOfColumns);
			 addNewColumn.setWidth(columnWidth);
			 newColumns.add(addNewColumn);
			 view.setColumns(newColumns);
			 // widgetOrders is read from the layout still showing the old columns; its segments
			 // fill the view's columns in list order, so the new last column receives none.
			 changeWidgetOrder();
		     renderWidth();
			 layout.getChildren().clear();
			 renderLayout();
		}

	}

	/**
	 * Removes the column whose order equals the current count after confirmation and spreads the
	 * width evenly, for example 3 columns become 2 at "50.00%", and 2 become 1 at "100%".
	 */
	@Listen("onClick = #removeColumnLink")
	public  void removeColumn() {
		if (noOfColumns == 1) {
			WebUtil.showAlertBoxWithOutIcon("Messages.dashboard.cannot.remove.columns", "Labels.error");
		} else {
			if (WebUtil.showConfirmationBox("Messages.admin-delete-column-confirmation-message",
					"Messages.admin-delete-column-confirmation-title")) {
				noOfColumns = noOfColumns-1;
				float widthNum = (float) (100.0/noOfColumns);
				 columnWidth = String.format(Locale.ROOT, "%.2f", widthNum)+"%";
				 if(noOfColumns == 1){
					 columnWidth = "100%";
				 }
				 List<ViewColumn> columns = view.getColumns();
				 Iterator<ViewColumn> itr = columns.iterator();
				 // If no column has that order, this placeholder is what gets removed, which is
				 // not in the list and leaves it unchanged.
				 ViewColumn columnToRemove = new ViewColumn();
				 while(itr.hasNext()){
					 ViewColumn col = itr.next();
					 col.setWidth(columnWidth);
					 if(col.getOrder() == (noOfColumns)+1){
						 columnToRemove = col;
					 }
				 }
				 columns.remove(columnToRemove);
				 view.setColumns(columns);
				 // The layout still shows the old columns, so the remaining columns take the first
				 // segments of widgetOrders and the removed column's widgets leave the view; they
				 // then return to the available list.
				 changeWidgetOrder();
				 renderWidth();
				 layout.getChildren().clear();
				 renderLayout();
				 for(ViewColumnWidgets widget : columnToRemove.getWidgets()){
					 listOfNewWidgets.add(getWidgetConfigById(widget.getWidgetId()));
				 }
			}
		}
	}

	/**
	 * Also runs after a drag in the portal layout. It records each column's child ids followed by
	 * "|", then applies that order to the view.
	 */
	@Listen("onPortalMove = #layout")
	public void changeWidgetOrder() {
		widgetOrders = new ArrayList<String>();
		for (Iterator<?> it = layout.getChildren().iterator(); it.hasNext();) {
			Component columns = (Component) it.next();
			List<?> selectedwidgets = columns.getChildren();
			for (Iterator<?> iterator = selectedwidgets.iterator(); iterator.hasNext();) {
				Component component = (Component) iterator.next();
				widgetOrders.add(component.getId());
			}
			// "|" marks the end of a column
			widgetOrders.add("|");
		}
		updateViewConfigurations();
	}

	/**
	 * Finds an entry only among those drawn in the latest render; returns null otherwise.
	 */
	public ViewColumnWidgets getWidgetById(int id) {
		for (ViewColumnWidgets widget : widgets) {
			if (widget.getWidgetId() == id) {
				return widget;
			}
		}
		return null;
	}

	public WidgetConfig getWidgetDataById(int id) {
		for (WidgetConfig widget : listOfAllWidgets) {
			if (widget.getId() == id) {
				return widget;
			}
		}
		return null;
	}

	/**
	 * Matches on the column's stored id, not its position or order.
	 */
	public ViewColumn getViewColumnById(int id) {
		for (ViewColumn column : view.getColumns()) {
			if (column.getId() == id) {
				return column;
			}
		}
		return null;
	}

	/**
	 * Writes the columns only when widgetOrders exists, meaning a layout change, add, remove,
	 * reset or width change has happened since setup or the last view switch; in every case the
	 * dialog then closes.
	 */
	@Listen("onClick = #saveButton")
	public void saveChanges() {
		if (widgetOrders != null) {
			updateViewConfigurations();
			DashboardViewFacade.UpdateViewConfig(viewId, view.getColumns());
			// Drops the cached view so the dashboard reloads it with the saved columns.
			DashboardUtils.removeDashboardViewFromSession(viewId);
		}
		getSelf().detach();
	}

	/**
	 * Switches between the two views by the selected value; only the columns of the view shown at
	 * save time are written.
	 */
	@Listen("onSelect = #ViewToCustomize")
	public void viewToCustomize() {
		layout.getChildren().clear();
		if (ViewToCustomize.getSelectedItem().getValue().toString().equalsIgnoreCase("Overview"))
			viewId = 1;
		else
			viewId = 2;
		view = DashboardViewFacade.getViewConfig(viewId);
		listOfNewWidgets = DashboardViewFacade.getWidgets(viewId);
		// The other view's layout changes are not carried over to this one.
		widgetOrders = null;
        renderWidth();
		renderLayout();

	}

	/**
	 * Walks the columns in list order, giving each the ids up to the next "|" and numbering their
	 * order from 1. The separator test compares references, which matches because every separator
	 * is the literal added in changeWidgetOrder. The layout is redrawn afterwards.
	 */
	private void updateViewConfigurations() {
		int wordIndex = 0;
		for (ViewColumn col : view.getColumns()) {
			if (col.getWidgets() != null)
				col.getWidgets().clear();
			int order = 1;

			List<ViewColumnWidgets> ordereredwidgets = new ArrayList<ViewColumnWidgets>();
			while (wordIndex < widgetOrders.size() && widgetOrders.get(wordIndex) != "|") {

				// The id maps to an entry from the latest render through getWidgetById.
				ViewColumnWidgets newWidget = getWidgetById(Integer.parseInt(widgetOrders.get(wordIndex)));
				newWidget.setOrder(order++);
				ordereredwidgets.add(newWidget);
				wordIndex++;
			}
			// Steps over the "|" that closed this column.
			wordIndex++;
			col.setWidgets(ordereredwidgets);
		}
		layout.getChildren().clear();
		renderLayout();
	}

	@Listen("onSelect = #dashboardVisibilityCombobox")
	public void visibilityComboBox() {
		// Saves the selected position at once, so it maps to the visibility entries by index.
		DashboardViewFacade.UpdateDashboardVisibility(dashboardVisibilityCombobox.getSelectedIndex());
	}

	@Listen("onAfterRender = #dashboardVisibilityCombobox")
	public void loadCombo() {
		dashboardVisibilityCombobox.setSelectedIndex(dashboardVisibility);
	}

	@Listen("onClick = #addWidgetButton")
	public void addWidget() {
		loadAddWidgetListData();
		addWidgetPop.open(addWidgetButton, "after_end");
		setTypeOfPopUp(true, null);
	}

	public void loadAddWidgetListData() {
		widgetList.getChildren().clear();
		loadColumnList();
		loadWidgetList();
	}

	@Listen("onAfterRender = #addWidgetColumnListCombobox")
	public void loadColumnCombo() {
		if (addWidgetColumnListCombobox.getModel().getSize() > 0)
			addWidgetColumnListCombobox.setSelectedIndex(0);
	}

	/**
	 * Labels the columns "1" to n in list order, so combobox index i is column i of the view; the
	 * model is rebound and reloaded on every call.
	 */
	public void loadColumnList() {
		addWidgetColumnList = new ArrayList<String>();
		int order = 1;

		for (ViewColumn column : view.getColumns())
			addWidgetColumnList.add(Integer.toString(order++));

		addWidgetColumnListModel = new ListModelList<String>(addWidgetColumnList);
		binder.bindBean("addWidgetColumnListModel", addWidgetColumnListModel);
		binder.loadAll();
	}

	/**
	 * Each available widget gets a link, then a 2px bar and an 8px spacer.
	 */
	public void loadWidgetList() {
		for (final WidgetConfig config : listOfNewWidgets) {
			A link = getWidgetLink(config);
			widgetList.appendChild(link);

			Separator line = new Separator();
			line.setOrient("horizontal");
			line.setBar(true);
			line.setSpacing("1px");
			line.setHeight("2px");
			widgetList.appendChild(line);

			Separator lineX = new Separator();
			lineX.setBar(false);
			lineX.setSpacing("1px");
			lineX.setHeight("8px");
			widgetList.appendChild(lineX);
		}
	}

	public A getWidgetLink(final WidgetConfig widget) {
		// Adds the instance name in brackets unless it equals "firstinstance", ignoring case.
		String title;
		if (widget.getProduct().getInstanceName().equalsIgnoreCase("firstinstance")) {
			title = widget.getName();
		} else {
			title = widget.getName() + "(" + widget.getProduct().getInstanceName() + ")";
		}
		A widgetLink = new A();
		widgetLink.setSclass("action-link padding-all-2");
		Div linkDiv = new Div();
		linkDiv.appendChild(new Label(title));
		widgetLink.appendChild(linkDiv);
		// Sends the WidgetConfig to the layout's onClick handler, which adds or replaces it
		// depending on isAddWidgetPopUp.
		widgetLink.addEventListener("onClick", new EventListener<Event>() {
			public void onEvent(Event event) throws Exception {
				Events.sendEvent("onClick", layout, widget);
			}
		});
		return widgetLink;
	}

	/**
	 * Appends the widget to the column chosen in the combobox. Its order follows the column's last
	 * entry, for example 3 gives 4, or 1 when the column is empty. Its collapsed state is the
	 * catalogue default. A null widget is ignored.
	 */
	public void addWidgetToLayout(WidgetConfig widget) {

		if (widget != null) {

			if (addWidgetColumnListCombobox.getSelectedIndex() > noOfColumns
					|| addWidgetColumnListCombobox.getSelectedIndex() < 0) {
				WebUtil.showAlertBoxWithOutIcon("Messages.dashboard-admin-invalid-column-chosen", "Labels.error");
				return;
			}

			ViewColumn column = view.getColumns().get(addWidgetColumnListCombobox.getSelectedIndex());

			List<ViewColumnWidgets> columnWidgets = column.getWidgets() == null ? new ArrayList<ViewColumnWidgets>()
					: column.getWidgets();

			ViewColumnWidgets newWidget = new ViewColumnWidgets();
			newWidget.setWidgetId(widget.getId());
			newWidget.setOrder(columnWidgets.size() > 0 ? (columnWidgets.get(columnWidgets.size() - 1).getOrder() + 1)
					: 1);
			newWidget.setCollapsed(widget.getCollapsed());
			columnWidgets.add(newWidget);
		}
	}

	/**
	 * Finds the column by equality in the view and the entry by widget id. On success the entry is
	 * removed and its catalogue widget is offered again; otherwise only an error is logged.
	 */
	public void removeWidget(RemoveWidgetData data) {
		ViewColumn column = view.getColumns().get(view.getColumns().indexOf(data.getColumn()));
		int widgetIndex = findIndexOf(column.getWidgets(), data.getWidget().getWidgetId());
		if (widgetIndex < 0) {
			log.error("Error: Could not find index of widget to remove");
		} else {
			column.getWidgets().remove(widgetIndex);
			listOfNewWidgets.add(listOfAllWidgets.get(listOfAllWidgets.indexOf(getWidgetDataById(data.getWidget()
					.getWidgetId()))));
		}
	}

	/**
	 * Updates only the radios and the flag; nothing is stored until Save is clicked.
	 */
	private void selectExpandedState() {

		widgetExpandedRadio.setChecked(true);
		widgetCollapsedRadio.setChecked(false);
		this.selectedWidgetDefaultState = true;
	}

	private void selectCollapsedState() {
		widgetExpandedRadio.setChecked(false);
		widgetCollapsedRadio.setChecked(true);
		this.selectedWidgetDefaultState = false;
	}

	private void closeWidgetSettings() {
		widgetSettingsPop.close();
	}
	
	/**
	 * A non-empty number overwrites the value of the first setting, whatever its key, or creates a
	 * new "Limit" setting. The collapsed state and settings are saved at once by column id and
	 * widget id, whether or not the dialog is later saved. The change is then copied onto the
	 * in-memory entry.
	 */
	private void saveWidgetSettings() {
		if (!widgetNoOfItemsTextBox.getText().isEmpty()) {
			if (selectedColumnWidget.getSettings() != null) {
					selectedColumnWidget.getSettings().get(0).setValue(widgetNoOfItemsTextBox.getText());
			}
			else
			{
				List<Setting> newSettings = new ArrayList<>();
				Setting s = new Setting();
				s.setKey("Limit");
				s.setValue(widgetNoOfItemsTextBox.getText());
				newSettings.add(s);

				selectedColumnWidget.setSettings(newSettings);
			}
		}

		UpdateWidget updateWidget = new UpdateWidget();

		updateWidget.setCollapsed(!selectedWidgetDefaultState);
		updateWidget.setSettings(selectedColumnWidget.getSettings());

        DashboardViewFacade.UpdateWidgetSettings(selectedColumnId, selectedColumnWidget.getWidgetId(), updateWidget);

		selectedColumnWidget.setCollapsed(!selectedWidgetDefaultState);

		widgetSettingsPop.close();

		Sessions.getCurrent().removeAttribute("WidgetSettings");
	}

	/**
	 * Strings that match no action are ignored.
	 */
	public void performPopUpAction(String action) {
		switch (action) {
		case popUp_Handle_Save:
			saveWidgetSettings();
			break;
		case popUp_Handle_Close:
			closeWidgetSettings();
			break;
		case popUp_Handle_Expand:
			selectExpandedState();
			break;
		case popUp_Handle_Collapse:
			selectCollapsedState();
			break;
		}
	}

	/**
	 * Publishes the mode as popUpType for the page. Add mode leaves the previous widgetToReplace
	 * as it was.
	 */
	public void setTypeOfPopUp(Boolean type, WidgetSettingsPopupData data) {
		isAddWidgetPopUp = type;
		binder.bindBean("popUpType", isAddWidgetPopUp);
		binder.loadAll();
		if (!isAddWidgetPopUp)
			widgetToReplace = data;
	}

	/**
	 * Puts the new widget at the old one's list index with the old order, using the old widget's
	 * catalogue collapsed default, and returns the old widget to the available list. It stops and
	 * logs if either lookup fails.
	 */
	public void replaceWidget(WidgetConfig newWidget) {
		if (newWidget != null) {
			List<ViewColumnWidgets> widgets = getViewColumnById(widgetToReplace.getColumn()).getWidgets();
			int widgetOldIndex = findIndexOf(widgets, widgetToReplace.getWidget().getWidgetId());
			if (widgetOldIndex < 0) {
				log.error("Could not find index of widget to be replaced");
				return;
			}
			WidgetConfig oldWidgetData = getWidgetDataById(widgetToReplace.getWidget().getWidgetId());
			int globalIndex = listOfAllWidgets.indexOf(oldWidgetData);
			if (globalIndex < 0) {
				log.error("Could not find index of widget to be added");
				return;
			}
			ViewColumnWidgets replacedWidget = new ViewColumnWidgets();
			replacedWidget.setWidgetId(newWidget.getId());
			replacedWidget.setOrder(widgetToReplace.getWidget().getOrder());
			replacedWidget.setCollapsed(oldWidgetData.getCollapsed());
			widgets.remove(widgetOldIndex);
			listOfNewWidgets.add(listOfAllWidgets.get(globalIndex));
			widgets.add(widgetOldIndex, replacedWidget);
		}
	}

	/**
	 * Position of the first entry with the id, or -1 when there is none.
	 */
	public int findIndexOf(List<ViewColumnWidgets> list, int id) {
		int index = -1;
		for (ViewColumnWidgets item : list) {
			index++;
			if (item.getWidgetId() == id) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * One positive, non-empty box per column in list order, holding the width without "%", for
	 * example "33.33%" gives 33.33; applyWidth relies on this order.
	 */
	public void renderWidth() {
		widthBox.getChildren().clear();
		widthBox.setZclass("tab-holder");
		for (ViewColumn col : view.getColumns()) {
			Doublebox widthItem = new Doublebox();
			widthItem.setConstraint("no negative,no zero,no empty");
			widthItem.setWidth("30px");
			widthItem.setValue(Double.parseDouble(col.getWidth().replace("%", "")));
			widthItem.setSclass("margin-lr-4");
			widthBox.appendChild(widthItem);
		}
		widthBox.invalidate();
	}

	@Listen("onClick = #applyWidthButton")
	public void applyWidth() {
		double totalWidth = 0;
		List<String> C_Widths = new ArrayList<>();
		for (Component box : widthBox.getChildren()) {
			Doublebox d = (Doublebox) box;
			totalWidth += d.getValue();
			C_Widths.add((d.getValue())+"%");
		}
		if (Math.round(totalWidth) == 100) {
            int index = 0;
			for(String width:C_Widths){
				view.getColumns().get(index++).setWidth(width);
			}
			renderWidth();
			// Redraws the layout with the new widths through updateViewConfigurations.
			changeWidgetOrder();
		} else {
            int index = 0;
            for(Component box:widthBox.getChildren()) {
                Doublebox d = (Doublebox) box;
                d.setValue(Double.parseDouble(view.getColumns().get(index).getWidth().replace("%","")));
                index++;
            }

			WebUtil.showAlertBoxWithOutIcon("Messages.dashboard.invalid.total.width", "Labels.error");
		}
	}


	/**
	 * Payload from a closed widget box to the layout's onClose handler: the column object and the
	 * entry to remove.
	 */
	public class RemoveWidgetData {
		private ViewColumnWidgets widget;
		private ViewColumn column;

		public ViewColumnWidgets getWidget() {
			return widget;
		}

		public void setWidget(ViewColumnWidgets widget) {
			this.widget = widget;
		}

		public ViewColumn getColumn() {
			return column;
		}

		public void setColumn(ViewColumn column) {
			this.column = column;
		}
	}

	/**
	 * Payload for the settings and replace handlers: the anchor button, the entry, and the
	 * column's stored id rather than its position.
	 */
	public class WidgetSettingsPopupData {
		private Button settingsButton;
		private ViewColumnWidgets widget;
		private int column;

		public int getColumn() {
			return column;
		}

		public void setColumn(int column) {
			this.column = column;
		}

		public Button getSettingsButton() {
			return settingsButton;
		}

		public void setSettingsButton(Button settingsButton) {
			this.settingsButton = settingsButton;
		}

		public ViewColumnWidgets getWidget() {
			return widget;
		}

		public void setWidget(ViewColumnWidgets widget) {
			this.widget = widget;
		}
	}
}
