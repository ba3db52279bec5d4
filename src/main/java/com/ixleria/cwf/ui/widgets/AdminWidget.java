/*
 * A ZK panel that forms its own ID space and carries a widget configuration; its border comes from
 * that configuration's settings, and closing it detaches it.
 */
package com.ixleria.cwf.ui.widgets;

import com.ixleria.cwf.model.Setting;
import com.ixleria.cwf.model.WidgetConfig;

import java.util.List;

import org.zkoss.zk.ui.IdSpace;
import org.zkoss.zul.Panel;

public class AdminWidget extends Panel implements IdSpace {

	private static final long serialVersionUID = -1069404661533116089L;
	private WidgetConfig config;

	public void setConfig(WidgetConfig config) {
		this.config = config;
	}

	public WidgetConfig getConfig() {
		return this.config;
	}

	/**
	 * Needs config to be set first; keys match case-insensitively, the first match wins, and null
	 * means no setting.
	 */
	private String getProperty(String key) {
		List<Setting> properties = this.config.getSettings();
		for (Setting p : properties) {
			if (p.getKey().equalsIgnoreCase(key)) {
				return p.getValue();
			}
		}
		return null;
	}

	/**
	 * Without a border setting the panel keeps its current border.
	 */
	public void setBorder() {
		String value = getProperty("border");
		if (value != null) {
			super.setBorder(value);
		}
	}

	public void onClose() {
		detach();
	}

}
