package com.ixleria.loader;

import javax.servlet.http.HttpServletRequest;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.util.DesktopInit;

/**
 * A listener to attach the current product.
 */
public class CustomDesktopListener implements DesktopInit {

    @Override
    public void init(Desktop desktop, Object request) throws Exception {
        // Assumes the request passed to desktop init is an HTTP servlet request.
        HttpServletRequest myReq = (HttpServletRequest) request;
        // Get the product information from the attributes stored in the request
        desktop.setAttribute("currentProduct", myReq.getAttribute("currentProduct"));
    }

}
