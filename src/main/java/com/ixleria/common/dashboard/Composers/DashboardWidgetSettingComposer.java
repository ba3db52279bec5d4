/*
 * Shows a widget's settings as plain text inside the popup once ZK has composed it. The setters
 * hand in the settings, view id and widget id; this class reads only the settings, so they must be
 * set before doAfterCompose runs, or the popup stays empty.
 */
package com.ixleria.common.dashboard.Composers;

import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.select.SelectorComposer;
import org.zkoss.zul.Label;

/**
 * The settings popup composer that products name in their widget pages: shows each setting of
 * the widget as "key: value".
 */
public class DashboardWidgetSettingComposer extends SelectorComposer<Component> implements IDashboardSettingComposer {

    private static final long serialVersionUID = 1L;

    protected Map<String, String> setting;
    protected int viewId;
    protected int widgetId;

    public void setSetting(Map<String, String> setting) {
        this.setting = setting;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }

    @Override
    public void doAfterCompose(Component comp) throws Exception {
        super.doAfterCompose(comp);
        if (setting != null) {
            for (Map.Entry<String, String> entry : setting.entrySet()) {
                // One Label per entry, in the map's iteration order; for example {"rows": "10"}
                // gives "rows: 10", and a null value prints as "null".
                comp.appendChild(new Label(entry.getKey() + ": " + entry.getValue()));
            }
        }
    }
}
