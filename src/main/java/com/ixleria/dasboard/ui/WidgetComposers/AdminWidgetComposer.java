/*
 * Wires an admin widget's label and, once the widget is composed, takes the widget configuration
 * passed as an execution argument, hands it to the widget and shows a title built from it.
 * doAfterCompose must set config before it calls getTitle, because the title comes from that
 * field.
 */
package com.ixleria.dasboard.ui.WidgetComposers;

import com.ixleria.cwf.model.WidgetConfig;
import com.ixleria.cwf.ui.widgets.AdminWidget;

import java.util.HashMap;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.select.SelectorComposer;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zul.Label;

/**
 * Composer for an admin widget
 */
public class AdminWidgetComposer extends SelectorComposer<AdminWidget> {

    private static final long serialVersionUID = -1785827494602381963L;

    private AdminWidget comp;

    @Wire(".widgetLabel")
    private Label widgetLabel;

    protected WidgetConfig config;

    public AdminWidgetComposer() {

    }

    public String getTitle() {
        String title = "";

        // Returns the empty string when config, its product, the instance name or the name is
        // null, for example before doAfterCompose has set config.
        if (config != null && config.getProduct() != null && config.getProduct().getInstanceName() != null && config.getName() != null) {

            // The instance name is compared ignoring case, so "FirstInstance" also shows the bare
            // name; otherwise name "Alerts" with instance "east" becomes "Alerts (EAST)".
            if (config.getProduct().getInstanceName().equalsIgnoreCase("firstinstance")) {
                title = config.getName();
            } else {
                title = config.getName() + " (" + config.getProduct().getInstanceName().toUpperCase() + ")";
            }
        }

        return title;
    }

    @Override
    public void doAfterCompose(AdminWidget comp) throws Exception {
        super.doAfterCompose(comp);
        this.comp = comp;

        @SuppressWarnings("unchecked")
        HashMap<String, Object> arguments = (HashMap<String, Object>) Executions.getCurrent().getArg();
        if (arguments.containsKey("widgetConfig")) {
            config = (WidgetConfig) arguments.get("widgetConfig");
            comp.setConfig(config);
        }
        // Without a "widgetConfig" argument, config stays null and the label gets an empty title.
        widgetLabel.setValue(getTitle());
    }

}
