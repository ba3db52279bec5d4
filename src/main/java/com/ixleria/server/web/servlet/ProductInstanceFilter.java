/*
 * Picks a landing page for the bare root URI and tags other page requests with the product they
 * belong to. For "/" and for any path without a file extension outside "/zkau", the installed
 * products are fetched over REST on every request. "/" is then redirected to the path
 * getDefaultPath picks. On other paths, the product whose root context and instance name prefix
 * the URI is stored as the "currentProduct" request attribute. A failed fetch leaves the list
 * null, which skips the tagging.
 */
package com.ixleria.server.web.servlet;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.cwf.model.Product;
import com.ixleria.server.web.WebUtil;

import java.io.IOException;
import java.util.List;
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

import org.apache.log4j.Logger;

public class ProductInstanceFilter implements Filter {

    private Logger logger = Logger.getLogger(ProductInstanceFilter.class);    

    private boolean isPathHasExtension(String requestURI) {
        // Matches any URI whose text up to some dot has no whitespace and which has at least one
        // character after that dot, so "/css/main.css" and also "/v1.2/page" count as having an
        // extension.
        Matcher m = Pattern.compile("([^\\s]+(\\.(?i).+))").matcher(requestURI);
        return m.matches();
    }

    private boolean isValidPath(String requestURI) {
        if (isPathHasExtension(requestURI)) return false;
        return !requestURI.startsWith("/zkau");
    }

    public String getDefaultPath(List<Product> productList) {
        String defaultPath = "";
        
        // Several products with DBA visible give "/overview". One product, or several without DBA
        // visible, give the first product's path: for example, root context "/app", instance
        // "inst" and default page "home.zul" give "/app/inst/home.zul".
        if (productList != null && productList.size() > 0) {
            Product product = productList.get(0);

            boolean overviewHasProducts = false;

            if (productList.size() != 1 && WebUtil.isDbaVisible()) {
                // Overview is used when DBA is visible and more than one product is installed
                overviewHasProducts = true;
            }

            if (overviewHasProducts) {           
            // If there is only one product, user will be shown only that products dashboard
            // If there are more than one product, Overview dashboard will be shown
                defaultPath = "/overview";
            } else {
                String rootContext = product.getRootContext();
                String instanceName = product.getInstanceName();
                String defaultURL = product.getDefaultPage();

                defaultPath += rootContext + "/" + instanceName + "/" + defaultURL;
            }
        } else if (WebUtil.isDbaVisible()) {
            /*
            * Adding an exception case when no products are installed in case of DBA licensed user 
            * to redirect user to overview dashboard
            */
            defaultPath = "/overview";
        } else {
            // A null list from a failed product fetch takes the same branches here as an empty
            // list.
            defaultPath = "/j_spring_security_logout";
        }

        return defaultPath;
    }

    public void handleDefaultSecurityURI(ServletResponse servletResponse, List<Product> productList) throws IOException {
        String defaultPath = getDefaultPath(productList);

        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
        httpServletResponse.sendRedirect(defaultPath);
    }

    public void addCurrentProductInRequest(String requestURI, List<Product> productList, ServletRequest servletRequest) {
        // The loop does not stop at a match, so when several products prefix the URI the last one
        // in the list is stored. Prefix matching also lets "/app/inst" claim "/app/inst2/page".
        for (Product prod : productList) {
            if (requestURI.startsWith(String.format("%s/%s", prod.getRootContext(), prod.getInstanceName()))) {
                servletRequest.setAttribute("currentProduct", prod);
            }
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest,
                         ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        String requestURI = ((HttpServletRequest) servletRequest).getRequestURI();
        List<Product> productList = null;
        // matches("/") is true only when the whole URI is exactly "/".
        if (isValidPath(requestURI) || requestURI.matches("/")) {
            productList = loadProducts();
        }
        if (requestURI.matches("/")) {
            // Once the redirect is sent, the request goes no further down the chain.
            handleDefaultSecurityURI(servletResponse, productList);
            return;
        }
        if (isValidPath(requestURI) && productList != null) {
            addCurrentProductInRequest(requestURI, productList, servletRequest);
        }
        filterChain.doFilter(servletRequest, servletResponse);
    }

    private List<Product> loadProducts() {
        try {
            logger.info("Loading Product List for Setting Current Product from InstanceFilter.");
            return CoreRestClient.getInstance().getProducts();
        } catch (RestException e) {
            logger.error("ERROR in loading products");
            return null;
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }
}
