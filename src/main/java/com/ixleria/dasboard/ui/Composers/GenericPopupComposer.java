/*
 * Builds the content of a dashboard widget's settings popup each time it opens. The template named
 * popupContent is read from the parent of the opening button's container. If the template names a
 * composer class, that class is loaded and given the widget's settings, view id and widget id. The
 * template is created into a new div, which is appended to the popup. On close the div is detached
 * and the widget reference is cleared.
 */
package com.ixleria.dasboard.ui.Composers;

import com.ixleria.common.dashboard.Composers.DashboardWidgetSettingComposer;
import com.ixleria.common.dashboard.Composers.IDashboardSettingComposer;
import com.ixleria.dashboard.ui.widget.DashboardWidget;

import java.util.Map;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zk.ui.util.Template;
import org.zkoss.zul.Button;
import org.zkoss.zul.Div;
import org.zkoss.zul.Popup;

public class GenericPopupComposer extends GenericForwardComposer {

	private static final long serialVersionUID = 5210871267395151062L;
	private Logger logger = Logger.getLogger(GenericPopupComposer.class);
	@Wire
	private Popup settings;
	private Div popupContent;
	/**
	 * Set by getTemplate and read by loadComposerFromClassPath, so the template lookup must run
	 * before the composer is loaded.
	 */
	private DashboardWidget comp;

	private void detachComponentFromPopup() {
		comp = null;
		popupContent.detach();
	}

	private Template getTemplate(final Component c) {
		if (null != c && null != c.getParent()) {
			// The widget sits three levels above the button: button, its container c, then c's
			// parent and grandparent.
			comp = (DashboardWidget) c.getParent().getParent();

			return c.getParent().getTemplate("popupContent");
		}
		return null;
	}

	private IDashboardSettingComposer loadComposerFromClassPath(final String classname) {
		IDashboardSettingComposer composer = null;
		try {

			// Any load failure is logged and leaves null, so the template is then rendered without
			// a composer.
			composer = (DashboardWidgetSettingComposer) this.getClass().getClassLoader().loadClass(classname).newInstance();
			// With no widget found, the composer gets no settings or ids.
			if (comp != null) {
				composer.setSetting(comp.getConfig().getSettingsMap());
				composer.setViewId(comp.getViewId());
				composer.setWidgetId(comp.getConfig().getId());
			}
		} catch (ClassNotFoundException e) {
			logger.error("Unable to load Class : " + classname);
		} catch (InstantiationException e) {
			logger.error("Unable to instantiate class : " + classname);
		} catch (IllegalAccessException e) {
			logger.error("Access denied for Class : " + classname);
		}
		return composer;
	}

	private void attachPopupComponent(final OpenEvent openEvent) {
		IDashboardSettingComposer composer = null;
		String composerClass = "";
		Button sourceComponent = (Button) openEvent.getReference();
		Template template = getTemplate(sourceComponent.getParent());
		if (null == template) {
			// With no template, the widget reference is cleared and nothing is rendered into the
			// div.
			detachComponentFromPopup();
			return;
		}

		Map<String, Object> params = template.getParameters();
		if (null != template && null != params && params.containsKey("composer")) {
			composerClass = (String) params.get("composer");
			composer = loadComposerFromClassPath(composerClass);
		}

		// Creates the template's components under popupContent; the composer's doAfterCompose is
		// then called on the first root that was created.
		Component[] viewComponent = template.create(popupContent, null, null, composer);
		if (null != composer && viewComponent.length > 0) {
			try {
				composer.doAfterCompose(viewComponent[0]);
			} catch (Exception ex) {
				logger.error("ERROR in Calling doAfterCompose of : " + composerClass);
			}
		}
	}

	public void onOpenTooltip(final ForwardEvent event) {
		OpenEvent openEvent = (OpenEvent) event.getOrigin();
		// Closing tears down the current content so that the next open builds it again.
		if (!openEvent.isOpen()) {
			detachComponentFromPopup();
			return;
		}
		// A new div is made on every open and is attached to the popup after any template content
		// is created in it.
		popupContent = new Div();
		if (event.getOrigin() != null) {
			attachPopupComponent(openEvent);
		}
		popupContent.setSclass("custom-pop-content");
		settings.appendChild(popupContent);
	}
}
