/*
 * Backs the login window. After composition it wires its children, checks the browser and asks the
 * core services whether they can run. When they can, it shows the login panel, stores the client's
 * time zone offset in the session and prefills the username from a cookie or the "user" request
 * parameter. When they cannot, it hides the login panel and lists the errors collected in
 * errorMessages. canCoreRun and canServiceRun fill that list, and canRun renders it only after
 * they have returned.
 */
package com.ixleria.server.web;

import com.ixleria.common.rest.RestException;
import com.ixleria.common.rest.ServiceStatus;
import com.ixleria.common.rest.ServiceStatusResponse;
import com.ixleria.core.facade.CoreServiceFacade;
import com.ixleria.core.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Components;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.event.ClientInfoEvent;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.ext.AfterCompose;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zkplus.databind.AnnotateDataBinder;
import org.zkoss.zul.Div;
import org.zkoss.zul.Label;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vlayout;
import org.zkoss.zul.Window;

public class LoginPage extends Window implements AfterCompose {

	protected static final Logger log = Logger.getLogger(LoginPage.class);
	static final long serialVersionUID = 1L;

	@Wire
	protected Vlayout browserCheckDiv;
	@Wire
	protected Label browserCheckTitle;
	@Wire
	protected Label browserCheckLabel1;
	@Wire
	protected Label browserCheckLabel2;
	@Wire
	protected Label browserCheckLabel3;
	@Wire
	protected Label browserCheckLabel4;

	@Wire
	protected Vlayout applicationRequirementsDiv;
	@Wire
	protected Label errorLabel;
	@Wire
	protected Div errorMessagesDiv;

	@Wire
	protected Div loginPanelDiv;
	protected Label usernameLabel;
	protected Label passwordLabel;
	protected Textbox j_username;
	protected Textbox j_password;

	protected AnnotateDataBinder binder;
	/**
	 * Filled during one afterCompose call by canCoreRun and canServiceRun and read by canRun's
	 * display loop.
	 */
	List<String> errorMessages = new ArrayList<String>();

	public LoginPage() {

	}

	public void afterCompose() {

		// Binds fields to child components with matching ids, including j_username and j_password,
		// which carry no @Wire. This must happen before checkBrowser and canRun touch the labels
		// and divs.
		Components.wireVariables(this, this);
		Components.addForwards(this, this);

		//Check browser compatibility
		checkBrowser();

		//Check first application running requirements
		if (canRun()) {
			// Clears the signed-in user's DBA visibility, if any, so it is recomputed.
			User currentUser = WebUtil.getCurrentUser();
			if (currentUser != null) {
				currentUser.setDbaVisible(null); // Reset dba visibility
			}
			applicationRequirementsDiv.setVisible(false);
			loginPanelDiv.setVisible(true);

			binder = new AnnotateDataBinder(this);

			addEventListener("onClientInfo", new EventListener<ClientInfoEvent>() {
				@Override
				public void onEvent(ClientInfoEvent event) throws Exception {
					// getRawOffset is in milliseconds and ignores daylight saving, so a UTC+2
					// client stores 7200000.
					int offset = event.getTimeZone().getRawOffset();
					Sessions.getCurrent().setAttribute("ixleria-web-console-tz-offset", offset);
				}
			});
			Cookie existingCookie = WebUtil.getCookieByName((HttpServletRequest) Executions.getCurrent().getNativeRequest(), "ixleria-cwf-session");

			String username = null;
			if (existingCookie != null) {
				// Retrieve username from the cookie
				String[] cookieInfo = existingCookie.getValue().split(":");
				// The cookie holds colon-separated key=value pairs.
				// "ixleria-cwf-username=alice:x=null" gives {ixleria-cwf-username=alice, x=null}.
				// A part with no "=" or with two "=" maps its first token to null.
				Map<String, String> cookieData = new HashMap<String, String>();
				for (String rawData : cookieInfo) {
					String[] entry = rawData.split("=");
					String value = null;
					if (entry.length == 2) { // Value is present
						value = entry[1];
						if (value.toLowerCase().equals("null")) {
							value = null; // Assume that /null/ value is the same as no value for the cookie
						}
					}
					cookieData.put(entry[0], value);
				}
				// A key present with a null value leaves username null, so the "user" request
				// parameter is tried next.
				if (cookieData.containsKey("ixleria-cwf-username")) {
					username = cookieData.get("ixleria-cwf-username");
				}
			}
			if (username == null) {
				username = Executions.getCurrent().getParameter("user");
			}

			// Prefill username field. If it is prefilled, focus password field
			if (username != null) {
				// With a prefilled username the cursor goes straight to the password box.
				j_username.setValue(username);
				j_password.setFocus(true);
			} else {
				j_username.setFocus(true);
			}
			// Bind the vendor website used by the page
			binder.bindBean("vendorWebsiteString", "http://www.vendor.example");
			// Pushes the bound bean values into the components annotated for data binding.
			binder.loadAll();
		}
	}

	private void checkBrowser() {

		// Hidden by default; only the show methods make the warning visible.
		browserCheckDiv.setVisible(false);
		String userAgent = Executions.getCurrent().getHeader("user-agent");
		String browser = Executions.getCurrent().getBrowser();
		// A missing user-agent header or unrecognised browser is treated as unsupported.
		if (userAgent == null || browser == null) {
			showBrowserNotCompatible();
		}
		else if (browser.equalsIgnoreCase("ie")) {
			// IE
			if (Executions.getCurrent().getBrowser("ie") < 9.0) {
				// getBrowser("ie") returns the IE version number, so 8.0 triggers the IE warning
				// while 9.0 and above pass.
				showIEVersionNotCompatible();
			}
		}
		else {
			boolean chrome = isChrome(browser, userAgent);
			boolean firefox = isFirefox(browser, userAgent);
			// The login still proceeds after any browser warning, because afterCompose calls
			// canRun regardless.
			if (!chrome && !firefox) {
				showBrowserNotCompatible();
			}
		}
	}

	private boolean canRun() {
		String errorMessageKey = null;

		if (!canCoreRun()) {
			errorMessageKey = "Labels.cwf-application-requirement-not-met";
		}

		if (errorMessageKey != null) {
			errorLabel.setValue(ELFunctions.getLabel(errorMessageKey));

			// Display multiple error messages, if any are found in errorMessages collection.
			for (String errorMessage : errorMessages) {
				Label label = new Label(errorMessage);
				label.setSclass("H4 block");
				errorMessagesDiv.appendChild(label);
			}

			applicationRequirementsDiv.setVisible(true);
			loginPanelDiv.setVisible(false);
		}

		// True only when no requirement check set an error key.
		return errorMessageKey == null;
	}

	private boolean canCoreRun() {
		// Shown in the error message when the failure happens before the real URL has been read.
		String serviceUrl = "N/A";

		try {
			// The base URL is refreshed first so that the URL reported and the status request use
			// the same current value.
			CoreServiceFacade.refreshServiceBaseUrl();
			serviceUrl = CoreServiceFacade.getServiceUrl();
			ServiceStatusResponse response = CoreServiceFacade.getServiceStatus();
			return canServiceRun(response, "Messages.core-services");
		} catch (Exception e) {
			// Adds three lines: the unavailable label, the service URL and the root cause's
			// message, which is the label key when canServiceRun throws on a null response.
			errorMessages.add(ELFunctions.getLabel("Labels.ixleria-core-services-service-not-available"));
			errorMessages.add(ELFunctions.getMessageWithParams("Labels.service-url", serviceUrl));
			errorMessages.add(RestException.getRootException(e).getMessage());
			// Log Exception on all service error scenarios
			log.error(ELFunctions.getMessage("Labels.ixleria-core-services-service-not-available"), e);
		}
		return false;
	}

	private boolean canServiceRun(ServiceStatusResponse response, String serviceName) throws Exception {

		// Condition to indicate that Core Result entity is null.
		if (response == null) {
			throw new Exception("Labels.service-response-about-status-empty");
		}

		// Otherwise each service status adds its translated state and, if present, its REST fault
		// message. The method returns false even when the status list is null or empty.
		if (response.canRun()) {
			return true;
		}
		else {
			// Get service state and rest fault information.
			List<ServiceStatus> serviceStatuses = response.getServiceStatuses();
			if (serviceStatuses != null) {
				for (ServiceStatus serviceStatus : serviceStatuses) {
					errorMessages.add(ELFunctions.getLabel(serviceStatus.getState().getI18Nkey()));
					if (serviceStatus.getRestFault() != null) {
						errorMessages.add(serviceStatus.getRestFault().getMessage());
					}
				}
			}
		}
		return false;
	}

	private boolean isChrome(String browser, String userAgent){

		// A Chrome user agent contains both "Safari/" and "Chrome/". Safari lacks "Chrome/", and
		// Opera adds "OPR/", so both are rejected.
		boolean safari = userAgent.matches("(.*)(Safari/)(.*)"); // Flag used to check if it is using Safari engine, but Chrome is Safari
		boolean realChrome = userAgent.matches("(.*)(Chrome/)(.*)"); // Real Chrome
		boolean opera = userAgent.matches("(.*)(OPR/)(.*)"); // Opera also uses Safari as engine

		return (browser.equalsIgnoreCase("webkit") && safari && realChrome && !opera);

	}

	private boolean isFirefox(String browser, String userAgent){

		// Decides on the engine name alone: any browser that ZK reports as "gecko" passes.
		return (browser.equalsIgnoreCase("gecko"));

	}
	private void showIEVersionNotCompatible() {

		// Shows the IE warning using all four text labels.
		browserCheckDiv.setVisible(true);
		browserCheckTitle.setValue(ELFunctions.getLabel("Labels.UI.browser.check.IE.title"));
		browserCheckLabel1.setValue(ELFunctions.getLabel("Labels.UI.browser.check.IE.part1"));
		browserCheckLabel2.setValue(ELFunctions.getLabel("Labels.UI.browser.check.IE.part2"));
		browserCheckLabel3.setValue(ELFunctions.getLabel("Labels.UI.browser.check.IE.part3"));
		browserCheckLabel4.setValue(ELFunctions.getLabel("Labels.UI.browser.check.IE.part4"));

	}

	private void showBrowserNotCompatible() {

		browserCheckDiv.setVisible(true);
		browserCheckTitle.setValue(ELFunctions.getLabel("Labels.UI.browser.check.unsupported.title"));
		browserCheckLabel1.setValue(ELFunctions.getLabel("Labels.UI.browser.check.unsupported"));
		// The unsupported-browser message uses only the first label, so the other three are
		// hidden.
		browserCheckLabel2.setVisible(false);
		browserCheckLabel3.setVisible(false);
		browserCheckLabel4.setVisible(false);


	}

}
