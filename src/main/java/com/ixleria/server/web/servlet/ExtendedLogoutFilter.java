/*
 * Spring Security logout filter whose constructor passes the success URL and handlers straight
 * through; both overrides only call the parent, so behaviour is the parent's while request
 * handling and target URL can be customised here.
 */
package com.ixleria.server.web.servlet;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.ui.logout.LogoutFilter;
import org.springframework.security.ui.logout.LogoutHandler;

public class ExtendedLogoutFilter extends LogoutFilter {

	public ExtendedLogoutFilter(String logoutSuccessUrl, LogoutHandler[] handlers) {
		super(logoutSuccessUrl, handlers);
	}

	@Override
	public void doFilterHttp(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		super.doFilterHttp(request, response, chain);
	}
	
	@Override
	protected String determineTargetUrl(HttpServletRequest request, HttpServletResponse response) {
		return super.determineTargetUrl(request, response);
	}

}
