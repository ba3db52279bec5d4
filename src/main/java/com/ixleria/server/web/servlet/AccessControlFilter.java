/*
 * Guards product sections by checking the signed-in user and redirecting refused requests. Paths
 * ending in an extension pass straight through; otherwise the URI is split into a module and a
 * name, and only modules registered in AccessControlledSection get the user check.
 */
package com.ixleria.server.web.servlet;

import com.ixleria.core.user.User;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.context.SecurityContextHolder;

public class AccessControlFilter implements Filter {

    public void destroy() {}

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        boolean directory = false;
        String requestURI = httpRequest.getRequestURI();
        
        String module = null;
        String fullPathRegex = "(/\\w+)(/)(\\w+)(.*)([.][^/]*)$";
        String urlRegex = "(/\\w+)(/)(\\w+)(.*)";
        String directoryRegex = "(/)(\\w+)([^/]*)";
        String fileOrDir = null;

        Pattern fullPathPattern = Pattern.compile(fullPathRegex);
        Matcher fullPathMatcher = fullPathPattern.matcher(requestURI);

        // Paths that end in a file extension are passed through unchecked
        if (!directory && fullPathMatcher.find()) {
        	// Group 3 needs at least one word character, so any find passes through, e.g.
        	// /app/page.html.
        	if(fullPathMatcher.group(3) != null){
        		chain.doFilter(request, response);
        		return;
        	}
        }

        Pattern directoryPattern = Pattern.compile(directoryRegex);
        Matcher directoryMatcher = directoryPattern.matcher(requestURI);

        // matches() needs the whole URI, so /overview gives overview for both values, while
        // /prod/view fails here and falls to the next pattern.
        if (directoryMatcher.matches()) {
            directory = true;
            fileOrDir = directoryMatcher.group(2);
            module = fileOrDir;
        }

        Pattern urlPattern = Pattern.compile(urlRegex);
        Matcher urlMatcher = urlPattern.matcher(requestURI);

        if (!directory && urlMatcher.find()) {
        	// For /prod/view the module keeps its leading slash, /prod, and the name is view.
        	module = urlMatcher.group(1);
            fileOrDir = urlMatcher.group(3);
        }

        AccessControlledSection acs = null;
        if (fileOrDir != null){
            // A section is built for each checked request, so its constructor's product lookup
            // runs each time; a null result means the module is not guarded.
            acs = new AccessControlledSection().fromURI(module);
        }


        if (acs != null && fileOrDir != null) {
            Object userInfoObject = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            User user = null;
            // Any principal that is not a User, such as an anonymous one, leaves user null and
            // leads to the logout redirect.
            if (userInfoObject instanceof User) {
               user = (User) userInfoObject;
            }

            String urlToRedirect = null;
            if (user == null || !user.isEnabled()) {
                urlToRedirect = "/j_spring_security_logout";
			} else if(!acs.userCanAccess(user, fileOrDir, module)){
                urlToRedirect = "/";
            }

            if (urlToRedirect != null) {
                HttpServletResponse resp = (HttpServletResponse) response;
                resp.sendRedirect(urlToRedirect);
                return;
            }
        }
		chain.doFilter(request, response);
	}

    public void init(FilterConfig filterConfig) throws ServletException {}
}
