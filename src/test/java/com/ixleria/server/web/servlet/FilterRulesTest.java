package com.ixleria.server.web.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixleria.GlobalUtil;
import com.ixleria.common.rest.RestException;
import com.ixleria.core.user.User;
import com.ixleria.core.user.UserTest;
import com.ixleria.cwf.model.Product;
import com.ixleria.server.web.WebUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.ui.savedrequest.SavedRequest;
import org.springframework.security.util.PortResolverImpl;

class FilterRulesTest {

    @AfterEach
    void resetVisibility() {
        WebUtil.dbaVisible = null;
    }

    static Product product(int id, String instance) {
        Product p = new Product();
        p.setProductId(id);
        p.setName("SampleProduct");
        p.setInstanceName(instance);
        p.setRootContext("/sample");
        p.setDefaultPage("home");
        return p;
    }

    @Test
    void defaultPathFollowsProductsAndVisibility() {
        ProductInstanceFilter filter = new ProductInstanceFilter();
        List<Product> two = Arrays.asList(product(2, "firstinstance"), product(3, "second"));
        WebUtil.dbaVisible = true;
        assertEquals("/overview", filter.getDefaultPath(two));
        assertEquals("/overview", filter.getDefaultPath(new ArrayList<Product>()));
        assertEquals("/sample/second/home", filter.getDefaultPath(Arrays.asList(product(3, "second"))));
        WebUtil.dbaVisible = false;
        assertEquals("/sample/firstinstance/home", filter.getDefaultPath(two));
        assertEquals("/j_spring_security_logout", filter.getDefaultPath(null));
    }

    @Test
    void dashboardPagesOnlyForCoreAdminsOrWhileVisible() {
        AccessControlledSection section = new AccessControlledSection();
        User admin = new User();
        admin.setPermissions(Arrays.asList(UserTest.permission("DashboardAdministrator", "IxleriaDashboard", "firstinstance")));
        User alice = new User();
        alice.setPermissions(Arrays.asList(UserTest.permission("ProductUser", "SampleProduct", "firstinstance")));
        WebUtil.dbaVisible = false;
        assertSame(section, section.fromURI("overview"));
        assertEquals(null, section.fromURI("login"));
        assertTrue(section.userCanAccess(admin, "overview", "overview"));
        assertFalse(section.userCanAccess(alice, "overview", "overview"));
        assertFalse(section.userCanAccess(alice, "detailsview", "detailsview"));
        WebUtil.dbaVisible = true;
        assertTrue(section.userCanAccess(alice, "detailsview", "detailsview"));
    }

    @Test
    void signInReturnsToTheSavedUrlUnlessExcluded() {
        ExtendedTargetUrlResolver resolver = new ExtendedTargetUrlResolver();
        assertEquals("http://localhost/sample/second/home", resolver.determineTargetUrl(saved("/sample/second/home"), null, null));
        assertEquals("/", resolver.determineTargetUrl(saved("/zkau/web/x.js"), null, null));
        assertEquals("/", resolver.determineTargetUrl(saved("/j_spring_security_logout"), null, null));
        assertEquals("/", resolver.determineTargetUrl(null, null, null));
    }

    static SavedRequest saved(String uri) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
        request.setServerName("localhost");
        request.setServletPath(uri);
        return new SavedRequest(request, new PortResolverImpl());
    }

    @Test
    void sessionTimeoutIsTheTimeLeftInSeconds() {
        Date now = new Date();
        assertEquals(1800, GlobalUtil.getDifferenceInSeconds(now, new Date(now.getTime() + 1800 * 1000L)));
    }

    @Test
    void rootExceptionIsTheInnermostCause() {
        ConnectException refused = new ConnectException("Connection refused");
        RestException e = new RestException("call failed", new IOException("io", refused));
        assertSame(refused, RestException.getRootException(e));
        RestException plain = new RestException("answered 500", 500);
        assertSame(plain, RestException.getRootException(plain));
    }
}
