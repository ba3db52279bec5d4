/*
 * Chooses where the browser is sent after a successful login. It uses the full URL of the request
 * saved before authentication, unless there is no saved request, its URL is null, or the URL
 * matches one of the redirect exclusion patterns; in each of those cases it uses the site root
 * "/".
 */
package com.ixleria.server.web.servlet;

import com.ixleria.server.web.WebConstants;
import com.ixleria.server.web.WebUtil;

import javax.servlet.http.HttpServletRequest;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;

import org.springframework.security.Authentication;
import org.springframework.security.ui.TargetUrlResolver;
import org.springframework.security.ui.savedrequest.SavedRequest;

public class ExtendedTargetUrlResolver implements TargetUrlResolver {
    protected static final Logger logger = LoggerFactory.getLogger(ExtendedTargetUrlResolver.class);

    @Override
    public String determineTargetUrl(SavedRequest request, HttpServletRequest currentRequest, Authentication authentication) {
        String redirectUrl = "/";
        if ((request != null) && (request.getFullRequestUrl() != null) && !WebUtil.isExcludedRedirect(request.getFullRequestUrl(), WebConstants.REDIRECT_EXCLUSION_REGEXS)) {
            redirectUrl = request.getFullRequestUrl();
        }
        return redirectUrl;
    }
}
