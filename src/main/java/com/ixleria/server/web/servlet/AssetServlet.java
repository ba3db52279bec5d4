/*
 * Serves png, jpg and js files from the classpath for URIs of the form /~x/..., mapping them under
 * web/, and hands every other GET to Tomcat's default servlet.
 */
package com.ixleria.server.web.servlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.servlets.DefaultServlet;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class AssetServlet extends DefaultServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(AssetServlet.class);

    private void serveFromClassPath(String pathInfo, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (isURIBlackListed(pathInfo)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = this.getClass().getClassLoader().getResourceAsStream(pathInfo);
            // A missing resource answers 404 rather than falling back to the default servlet.
            if (resourceAsStream == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            String contentType = guessContentType(pathInfo);
            response.setContentType(contentType);
            IOUtils.copy(resourceAsStream, response.getOutputStream());
        }
        catch (Exception e) {
            logger.error(String.format("Unable to serve static file: %s", pathInfo), e);
        }
        finally {
            IOUtils.closeQuietly(resourceAsStream);
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String requestURI = req.getRequestURI();
        // The pattern must match the whole URI: a slash, a tilde, any one character, a slash, then
        // the rest; /~a/img/logo.png becomes web/img/logo.png.
        if (requestURI.matches("(/~.)/(.*)")) {
            String resourcePath = requestURI.replaceFirst("(/~.)/(.*)", "web/$2");
            serveFromClassPath(resourcePath, req, resp);
            return;
        }
        super.doGet(req, resp);
    }

    private String guessContentType(String pathInfo) {
        if (pathInfo.endsWith(".jpg")){
            return "image/jpeg";
        }
        // Only .png, .jpg and .js reach here after the blacklist check, so every path that is
        // neither jpg nor js is a png.
        if (!pathInfo.endsWith(".js")){
            return "image/png";
        }
        return "application/javascript";
    }

    private boolean isURIBlackListed(String pathInfo){
        if (pathInfo == null){
            return true;
        }
        // Only these three extensions are served; anything else, or a null path, gets 404.
        if(!pathInfo.matches(".*\\.(png|jpg|js)$")){
            return true;
        }
        return false;
    }
}
