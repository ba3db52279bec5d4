/*
 * Sends unauthenticated users to the login page with their query string kept, and records the full
 * URL they asked for in the session under LoginRedirectFilter's key.
 */
package com.ixleria.server.web.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.AuthenticationException;
import org.springframework.security.ui.webapp.AuthenticationProcessingFilterEntryPoint;

public class ExtendedAuthenticationProcessingFilterEntryPoint extends AuthenticationProcessingFilterEntryPoint {

	
	@Override
	public void commence(ServletRequest request, ServletResponse response, AuthenticationException authException) throws IOException, ServletException {
		super.commence(request, response, authException);
		// The parent has already issued its response, but the session, created here if absent,
		// still records the requested URL with ?query appended when one exists.
		String requestURL = ((HttpServletRequest)request).getRequestURL().toString();
		String query = ((HttpServletRequest)request).getQueryString();
		if (query != null){
			requestURL += "?"+query;
		}
		
		((HttpServletRequest)request).getSession().setAttribute(LoginRedirectFilter.LAST_URL_REDIRECT_KEY, requestURL);
	}
	@Override
	protected String determineUrlToUseForThisRequest(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) {
		String url = super.determineUrlToUseForThisRequest(request, response, exception);
		
		String query = request.getQueryString();
		if (query != null){
			// A login URL of /login.jsp and a query of a=1 yields /login.jsp?a=1.
			url += "?"+query;
		}		
		return url;
	}	
}
