/*
 * Tests the web layer's filters and helpers in process, with Spring mock requests and responses.
 * Before all tests the shared CoreRestClient is pointed at a port that was free a moment earlier,
 * and its old URL is put back after all. Only the startup test starts CoreServicesServer on that
 * port, and it stops it again. Users are signed in by placing a token holding a User into
 * SecurityContextHolder, which is cleared after each test, so every test signs in the user it
 * needs.
 */
package com.ixleria.server.web.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixleria.GlobalUtil;
import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.core.user.User;
import com.ixleria.core.user.UserTest;
import com.ixleria.cwf.model.Product;
import com.ixleria.cwf.rewrite.provider.ApplicationConfigurationProvider;
import com.ixleria.server.web.IxleriaWebAppInit;
import com.ixleria.stub.core.CoreServicesServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.ui.savedrequest.SavedRequest;
import org.springframework.security.util.PortResolverImpl;
import org.zkoss.zk.ui.WebApp;

/**
 * The web layer's rules, with core services down (a free port) unless a test starts the stand-in.
 */
class FilterRulesTest {

    static final CoreRestClient client = CoreRestClient.getInstance();
    static String oldUrl;
    static int port;

    @BeforeAll
    static void coreServicesDown() throws IOException {
        // Port 0 makes the OS choose a free port; the socket closes at once, so nothing listens
        // there unless a test starts a server on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        oldUrl = client.getBaseUrl();
        client.setBaseUrl("http://127.0.0.1:" + port + "/core");
    }

    @AfterAll
    static void restore() {
        client.setBaseUrl(oldUrl);
    }

    /**
     * SecurityContextHolder keeps the authentication per thread by default, so without this the
     * next test would start signed in.
     */
    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    /**
     * One permission (the given role on the given product for instance firstinstance) and an
     * expiry 60 s ahead; dbaVisible may be null.
     */
    static User user(String role, String product, Boolean dbaVisible) {
        User user = new User();
        user.setPermissions(Arrays.asList(UserTest.permission(role, product, "firstinstance")));
        user.setExpiryTime(new Date(System.currentTimeMillis() + 60000));
        user.setDbaVisible(dbaVisible);
        return user;
    }

    static void signIn(User user) {
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null));
    }

    /** The redirect LoginRedirectFilter answers for a request of the user, or null. */
    static String request(User user) throws Exception {
        // The request is always a GET for /overview; a null answer means the filter sent no
        // redirect.
        signIn(user);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new LoginRedirectFilter().doFilter(new MockHttpServletRequest("GET", "/overview"), response, new MockFilterChain());
        return response.getRedirectedUrl();
    }

    /**
     * All products share name, root and page, so the paths the tests expect read
     * /sample/<instance>/home, e.g. /sample/second/home for instance second.
     */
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
        signIn(user("ProductUser", "SampleProduct", true));
        // With dbaVisible true the user is expected on /overview for two products or none, but on
        // the product page when only one exists.
        assertEquals("/overview", filter.getDefaultPath(two));
        assertEquals("/overview", filter.getDefaultPath(new ArrayList<Product>()));
        assertEquals("/sample/second/home", filter.getDefaultPath(Arrays.asList(product(3, "second"))));
        signIn(user("ProductUser", "SampleProduct", false));
        // With dbaVisible false the first of the two products wins, and a null list sends the user
        // to logout.
        assertEquals("/sample/firstinstance/home", filter.getDefaultPath(two));
        assertEquals("/j_spring_security_logout", filter.getDefaultPath(null));
    }

    @Test
    void rootIsRedirectedAndGoesNoFurther() throws Exception {
        MockFilterChain chain = new MockFilterChain();
        MockHttpServletResponse response = new MockHttpServletResponse();
        new ProductInstanceFilter().doFilter(new MockHttpServletRequest("GET", "/"), response, chain);
        assertEquals("/j_spring_security_logout", response.getRedirectedUrl());
        // Nobody is signed in here, so the root is answered with a logout redirect; getRequest
        // stays null because the filter never passed the request down the chain.
        assertNull(chain.getRequest());
    }

    @Test
    void eachSignedInUserHasOwnVisibilityAndAnExpiredOneIsLoggedOut() throws Exception {
        User admin = user("DashboardAdministrator", "IxleriaDashboard", null);
        User alice = user("ProductUser", "SampleProduct", null);
        List<Product> two = Arrays.asList(product(2, "firstinstance"), product(3, "second"));
        assertNull(request(admin));
        assertNull(request(alice));
        signIn(admin);
        // signIn replaces the context's authentication, so each call reads the current user: the
        // admin goes to the overview, and alice, with dbaVisible null, goes to
        // /sample/firstinstance/home.
        assertEquals("/overview", new ProductInstanceFilter().getDefaultPath(two));
        signIn(alice);
        assertEquals("/sample/firstinstance/home", new ProductInstanceFilter().getDefaultPath(two));
        // alice is the same object that request signs in below, so an expiry one second in the
        // past makes the filter send her to logout.
        alice.setExpiryTime(new Date(System.currentTimeMillis() - 1000));
        assertEquals("/j_spring_security_logout", request(alice));
    }

    @Test
    void startsWithoutCoreServicesOrAProductJarsFolder() throws Exception {
        // With nothing listening at the core services address, the configuration is expected to
        // build anyway, with exactly one rule.
        assertEquals(1, new ApplicationConfigurationProvider().getConfiguration(null).getRules().size());
        ProductUninstallRedirectFilter filter = new ProductUninstallRedirectFilter();
        filter.init(null);
        CoreServicesServer server = new CoreServicesServer();
        server.start(port);
        try {
            MockHttpServletRequest request = new MockHttpServletRequest("GET", "/sample/second/home");
            request.setServletPath("/sample/second/home");
            MockHttpServletResponse response = new MockHttpServletResponse();
            filter.doFilter(request, response, new MockFilterChain());
            assertNull(response.getForwardedUrl());
        } finally {
            // Stopping in finally frees the port even when the assertion fails, so later tests
            // again find no listener.
            server.stop();
        }
        assertFalse(new File("product-jars").exists());
        // A dynamic proxy implements WebApp and answers null to every call; a method with a
        // primitive return type would throw NullPointerException.
        WebApp wapp = (WebApp) Proxy.newProxyInstance(new URLClassLoader(new URL[0], getClass().getClassLoader()),
                new Class<?>[] { WebApp.class }, (proxy, method, args) -> null);
        IxleriaWebAppInit init = new IxleriaWebAppInit();
        init.init(wapp);
        init.cleanup(wapp);
    }

    @Test
    void dashboardPagesOnlyForCoreAdminsOrWhileVisible() {
        AccessControlledSection section = new AccessControlledSection();
        User admin = user("DashboardAdministrator", "IxleriaDashboard", false);
        User alice = user("ProductUser", "SampleProduct", false);
        assertSame(section, section.fromURI("overview"));
        assertEquals(null, section.fromURI("login"));
        // The admin reaches the overview even with dbaVisible false; alice is refused both pages
        // until dbaVisible turns true, which opens detailsview.
        assertTrue(section.userCanAccess(admin, "overview", "overview"));
        assertFalse(section.userCanAccess(alice, "overview", "overview"));
        assertFalse(section.userCanAccess(alice, "detailsview", "detailsview"));
        alice.setDbaVisible(true);
        assertTrue(section.userCanAccess(alice, "detailsview", "detailsview"));
    }

    @Test
    void signInReturnsToTheSavedUrlUnlessExcluded() {
        ExtendedTargetUrlResolver resolver = new ExtendedTargetUrlResolver();
        // A saved product page comes back as a full URL with no port, since the mock request is
        // http on port 80; ZK's /zkau paths, logout and a null saved request all give /.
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
        // The ConnectException sits under two wrappers and must be found through both causes; a
        // RestException built from a status with no cause is its own root.
        RestException e = new RestException("call failed", new IOException("io", refused));
        assertSame(refused, RestException.getRootException(e));
        RestException plain = new RestException("answered 500", 500);
        assertSame(plain, RestException.getRootException(plain));
    }
}
