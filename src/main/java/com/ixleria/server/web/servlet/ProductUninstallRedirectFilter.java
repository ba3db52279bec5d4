/*
 * Sends requests for pages of products that are not installed to the overview page. The request
 * path is rebuilt from the servlet path and path info, and its first segment is taken as a product
 * context. A path of at least three alphanumeric segments is checked against the root contexts of
 * a product list that init fetches over REST and keeps in a field shared by all requests. URLs
 * matching the redirect exclusion patterns always pass; unmatched contexts are forwarded
 * server-side to "/overview.zul" instead of continuing the chain.
 */
package com.ixleria.server.web.servlet;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.cwf.model.Product;
import com.ixleria.server.web.WebConstants;
import com.ixleria.server.web.WebUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ProductUninstallRedirectFilter implements Filter {

    private FilterConfig filterConfig;
    /**
     * Three slash-led alphanumeric segments followed by anything: "/app/inst/page.zul" matches,
     * "/app/page.zul" does not.
     */
    private static final String PRODUCT_URI_PATTERN = "/[a-zA-Z0-9]+/[a-zA-Z0-9]+/[a-zA-Z0-9]+.*";
    /**
     * Loaded in init, or again on a product path while that load has failed; once loaded it is
     * never refreshed, so products installed or removed later are not reflected.
     */
    private List<Product> products = null;
    private Logger logger = Logger.getLogger(ProductUninstallRedirectFilter.class);

    @Override
    public void destroy() {}

    @Override
    public void doFilter(ServletRequest servletRequest,
                         ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        String requestURL  = getRequestURL(servletRequest);
        String pathInfo = getRequestPathInfo(servletRequest);
        String productContext = getProductContext(pathInfo);

        if (productContext != null) {
            if (pathInfo.matches(PRODUCT_URI_PATTERN)) {
                // A failed load in init leaves the list null, so the next product path retries it
                // here.
                if (products == null) {
                    init(filterConfig);
                }
                boolean productInstalled = isProductInstalled(requestURL, productContext);
                if (!productInstalled) {
                    forwardRequest(servletRequest, servletResponse, "/overview.zul");
                    return;
                }
            }
        }
        filterChain.doFilter(servletRequest, servletResponse);
    }

    private void forwardRequest(ServletRequest servletRequest, ServletResponse servletResponse, String path)
            throws ServletException, IOException {
        servletRequest.getRequestDispatcher(path).forward(servletRequest, servletResponse);
    }

    private String getRequestURL(ServletRequest servletRequest) {
        String requestURL = null;
        if (servletRequest instanceof HttpServletRequest) {
            requestURL = ((HttpServletRequest) servletRequest).getRequestURL().toString();
        }
        return requestURL;
    }

    private String getRequestPathInfo(ServletRequest servletRequest) {
        String pathInfo = null;
        // A leading "/~." is stripped, so "/~./app/x" becomes "/app/x".
        String classPathPrefix = "/~." ;
        HttpServletRequest httpReq = (HttpServletRequest) servletRequest;
        if (servletRequest instanceof HttpServletRequest) {
            pathInfo = httpReq.getServletPath();
        }

        // The container's path info is appended to the servlet path, so "/app" and "/inst/page"
        // give "/app/inst/page".
        String pathFromRequest = httpReq.getPathInfo();
        if(pathFromRequest != null) {
            pathInfo  += pathFromRequest;
        }
        if(pathInfo.startsWith(classPathPrefix)){
            pathInfo = pathInfo.substring(classPathPrefix.length());
        }

        return pathInfo;
    }

    /**
     * Returns the first segment with its leading slash: "/app/inst/page" gives "/app", a path with
     * no second slash gives "/", and a null path gives null.
     */
    private String getProductContext(String pathInfo) {
        String context = null;
        if (pathInfo == null) return  context;
        int i = pathInfo.indexOf("/", 1);
        if (i == -1) {
            return "/";
        } else {
             return pathInfo.substring(0, i);
        }
    }

    private boolean isProductInstalled(String requestURL, String productContext) {
        // The exclusion check comes before the product list, so excluded URLs pass even while
        // products could not be loaded.
        if (WebUtil.isExcludedRedirect(requestURL, WebConstants.REDIRECT_EXCLUSION_REGEXS)) {
            return true;
        } else if (products != null) {
            for (Product prod : products) {
                // The context must equal a root context exactly, slash included, such as "/app".
                if (productContext.equals(prod.getRootContext())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {  
        try {
            products = CoreRestClient.getInstance().getProducts();
        } catch (RestException e) {
            // On failure, products keeps its previous value, which is null on the first call.
            logger.error("Unable to fetch list of products");
        }
        this.filterConfig = filterConfig;
    }

}
