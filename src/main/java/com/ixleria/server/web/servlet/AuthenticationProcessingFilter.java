/*
 * Extends the Spring Security form-login filter so a successful login of a User principal writes
 * an ixleria-cwf-session cookie holding the username and, when set, the selected locale, before
 * the parent hook runs. Failed logins are debug-logged with the attempted principal, and request
 * details are built as BaseAuthenticationDetails.
 */
package com.ixleria.server.web.servlet;

import com.ixleria.core.user.User;
import com.ixleria.server.auth.BaseAuthenticationDetails;
import com.ixleria.server.web.WebConstants;
import com.ixleria.server.web.WebUtil;
import com.ixleria.server.web.session.SessionUtil;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mazz.i18n.LoggerFactory;

import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

public class AuthenticationProcessingFilter extends org.springframework.security.ui.webapp.AuthenticationProcessingFilter {

	protected static final mazz.i18n.Logger logger = LoggerFactory.getLogger(AuthenticationProcessingFilter.class);

	protected static final org.apache.log4j.Logger debug = org.apache.log4j.Logger
			.getLogger(AuthenticationProcessingFilter.class);

	public AuthenticationProcessingFilter() {
		super();
		setTargetUrlResolver(new ExtendedTargetUrlResolver());
	}
		
	@Override
	protected void onSuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response,
			Authentication auth) throws IOException {
			
		Object userInfoObject = auth.getPrincipal();
		if (userInfoObject instanceof User) {
			User user = (User) userInfoObject;
			Locale selectedLocale = SessionUtil.getSelectedLocale();
            Cookie cookie = WebUtil.getCookieByName(request, "ixleria-cwf-session");
            // An existing cookie from the request is reused and only its age and value are
            // rewritten; otherwise a new one is created with version 1.
            if (cookie == null){
                cookie = new Cookie("ixleria-cwf-session", null);
                cookie.setVersion(1);
            }
			cookie.setMaxAge(WebConstants.COOKIE_MAX_AGE);			
			StringBuilder cookieValueBuilder = new StringBuilder();
			cookieValueBuilder.append("ixleria-cwf-username");
			cookieValueBuilder.append("=");
			String username = user.getUsername();
			if (username != null && username.contains("\\")) {
				username = username.replace("\\", "\\\\");
			}			
			cookieValueBuilder.append(username);
			// Without a locale the value is just ixleria-cwf-username=<name>; with French it ends
			// in :ixleria-cwf-selectedLocale=fr_FR, and a null username is appended as the text
			// null.
			if (selectedLocale != null) {
				cookieValueBuilder.append(":");
				cookieValueBuilder.append("ixleria-cwf-selectedLocale");
				cookieValueBuilder.append("=");
				cookieValueBuilder.append(selectedLocale.toString());
			}
			cookie.setValue(cookieValueBuilder.toString());
			response.addCookie(cookie);
		}
		super.onSuccessfulAuthentication(request, response, auth);
		
	}

	@Override
	protected void onUnsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException failed) throws IOException {
		// The guard keeps the principal's toString from running unless debug logging is on.
		if (logger.isDebugEnabled()) {
			logger.debug(failed, "Messages.UI.login-failure", failed.getAuthentication().getPrincipal().toString());
		}

		super.onUnsuccessfulAuthentication(request, response, failed);
	}

	@Override
	protected void setDetails(HttpServletRequest request, UsernamePasswordAuthenticationToken authRequest) {
		// Replaces the parent's default details so the authentication code receives
		// BaseAuthenticationDetails built from this request.
		authRequest.setDetails(new BaseAuthenticationDetails(request));
	}
}
