package com.ixleria.common.dashboard.Composers;

import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.util.Composer;

/**
 * The composer of a widget's settings popup: it is given the widget's settings, view and id.
 */
public interface IDashboardSettingComposer extends Composer<Component> {

    /**
     * The shown implementation reads the setting in doAfterCompose, so set it before composing.
     */
    void setSetting(Map<String, String> setting);

    void setViewId(int viewId);

    void setWidgetId(int widgetId);
}
