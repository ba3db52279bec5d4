/*
 * Runs the shared client and its facades against a local server on a free port. The singleton
 * client's base URL is redirected for the whole class and restored at the end, and each test
 * starts from fresh server data.
 */
package com.ixleria.common.rest;

import static org.junit.jupiter.api.Assertions.*;

import com.ixleria.core.facade.CoreInstanceFacade;
import com.ixleria.core.facade.CoreServiceFacade;
import com.ixleria.core.facade.DashboardViewFacade;
import com.ixleria.core.facade.UserFacade;
import com.ixleria.core.user.*;
import com.ixleria.cwf.model.*;
import com.ixleria.stub.core.CoreServicesServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.BadCredentialsException;

/**
 * CoreRestClient and the facades against the core services stand-in, restarted before each test.
 */
class CoreRestClientTest {

    /**
     * One temporary directory for the whole class, passed to the server as core.outbox; the users
     * test reads sent mail from it.
     */
    @TempDir
    static Path outbox;
    static int port;
    static String oldUrl;
    static CoreServicesServer server;
    static final CoreRestClient client = CoreRestClient.getInstance();

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket closes at once and only the
        // number is kept for every restart.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("core.outbox", outbox.toString());
        // The client is a process-wide singleton, so its previous URL is saved here and put back
        // in restore.
        oldUrl = client.getBaseUrl();
        client.setBaseUrl("http://127.0.0.1:" + port + "/core");
    }

    @BeforeEach
    void restart() throws Exception {
        // A new server per test discards changes earlier tests made; the old one is stopped first
        // because the new one takes the same port.
        if (server != null) {
            server.stop();
        }
        server = new CoreServicesServer();
        server.start(port);
    }

    @AfterAll
    static void restore() {
        server.stop();
        System.clearProperty("core.outbox");
        client.setBaseUrl(oldUrl);
    }

    /**
     * Maps items to their ids in list order, so assertions check both which items came back and
     * their order.
     */
    static <T> List<Integer> ids(List<T> items, java.util.function.Function<T, Integer> id) {
        return items.stream().map(id).toList();
    }

    @Test
    void status() throws Exception {
        ServiceStatusResponse status = CoreServiceFacade.getServiceStatus();
        assertTrue(status.canRun());
        assertEquals(List.of("Repository", "Directory", "Mail"), status.getServiceStatuses().stream().map(ServiceStatus::getName).toList());
        // Set before restart so the new server reads it, and cleared in finally so later restarts
        // use the default; the second service is then expected in error.
        System.setProperty("core.directory", "missing");
        try {
            restart();
        } finally {
            System.clearProperty("core.directory");
        }
        status = client.getServiceStatus();
        assertFalse(status.canRun());
        assertEquals(ServiceStatus.State.ERROR, status.getServiceStatuses().get(1).getState());
        assertNotNull(status.getServiceStatuses().get(1).getRestFault().getMessage());
    }

    @Test
    void signIn() throws Exception {
        User alice = client.authenticate("CORP\\alice", "alice-pass");
        assertEquals(2, alice.getId());
        assertTrue(alice.isProductUser("SampleProduct", "firstinstance"));
        assertTrue(alice.getExpiryTime().after(new Date()));
        assertTrue(client.authenticate("CORP\\admin", "admin-pass").isCoreAdmin());
        // A wrong password and an account unknown on this fresh server both raise
        // BadCredentialsException.
        assertThrows(BadCredentialsException.class, () -> client.authenticate("CORP\\alice", "wrong"));
        assertThrows(BadCredentialsException.class, () -> client.authenticate("CORP\\bob", "bob-pass"));
    }

    @Test
    void products() throws Exception {
        assertEquals(List.of(1, 2, 3), ids(client.getAllProducts(), Product::getProductId));
        assertEquals(List.of(2, 3), ids(client.getProducts(), Product::getProductId));
        assertEquals(List.of(1), ids(client.getProductInstances("IxleriaDashboard", "2.1.1.530", "firstinstance"), Product::getProductId));
        UpdateProduct update = new UpdateProduct();
        update.setInstanceName("firstinstance");
        // The same update object is reused, so each call carries every field set so far; first the
        // name collides with product 1's instance.
        assertThrows(InstanceAlreadyExistsException.class, () -> client.updateSpecificProduct(3, update));
        update.setInstanceName("third");
        update.setConnectionPassword("wrong");
        assertThrows(BadCredentialsException.class, () -> client.updateSpecificProduct(3, update));
        update.setConnectionPassword("svc-pass");
        // A blank short name is sent, yet the lookup by the new instance name expects the earlier
        // short name to remain.
        update.setShortName(" ");
        client.updateSpecificProduct(3, update);
        assertEquals("SP2", client.getProductInstances("SampleProduct", null, "third").get(0).getShortName());
        // Unregistering product 2 also empties the second user's permissions and leaves one
        // widget, as the assertions expect.
        client.unRegisterSpecifiedProduct(2);
        assertEquals(List.of(1, 3), ids(client.getAllProducts(), Product::getProductId));
        assertTrue(client.getUsersWithPermission().get(1).getPermissions().isEmpty());
        assertEquals(List.of(2), ids(client.getWidgets(), WidgetConfig::getId));
    }

    @Test
    void instances() throws Exception {
        List<CoreInstance> instances = CoreInstanceFacade.getCoreInstances();
        assertEquals("SQLPROD01", instances.get(0).getName());
        assertEquals("SampleProduct", instances.get(0).getProducts().get(0).getName());
        client.deleteInstance(2);
        assertEquals(List.of(1), ids(client.getCoreInstances(), CoreInstance::getId));
    }

    @Test
    void users() throws Exception {
        assertEquals(5, client.getRoles().size());
        CreateUser bob = new CreateUser();
        bob.setAccount("CORP\\bob");
        bob.setType("U");
        int id = client.createUser(bob).getUserID();
        assertEquals(3, id);
        assertThrows(UserAlreadyExistException.class, () -> client.createUser(bob));
        // Reusing the object with an account unknown to core services gives
        // UserDoesNotExistException rather than a duplicate error.
        bob.setAccount("CORP\\nobody");
        assertThrows(UserDoesNotExistException.class, () -> client.createUser(bob));
        UpdateUserPermissions guest = new UpdateUserPermissions();
        guest.setProductId(1);
        guest.setRoleId(2);
        UpdateUser update = new UpdateUser();
        // Replaces the new user's permissions with role 2 on product 1; the same update against id
        // 99 fails as an unknown user.
        update.setPermissions(List.of(guest));
        client.updateUser(id, update);
        assertThrows(UserDoesNotExistException.class, () -> client.updateUser(99, update));
        Permission permission = new Permission();
        permission.setUserid(id);
        permission.setProductid(3);
        permission.setRoleid(5);
        client.assignPermission(permission);
        User user = client.getUsersWithPermission().get(2);
        assertTrue(user.isCoreGuest() && user.isProductUser("SampleProduct", "second"));
        assertEquals(4, client.getUsers().size());
        client.deletePermission(user.getPermissions().get(0).getId());
        assertEquals(List.of(4), ids(client.getUsersWithPermission().get(2).getPermissions(), Permission::getId));
        UserFacade.deleteUsers(List.of(user));
        assertEquals(List.of(1, 2), ids(client.getUsersWithPermission(), User::getId));
        // The invite is written as a file in the outbox; the first file listed must name the
        // recipient in its To header.
        client.sendInviteMail(Map.of("ToList", "bob@x.example", "FromAddr", "a@x.example", "WebUrl", "http://host:8080"));
        try (var mails = Files.list(outbox)) {
            assertTrue(Files.readString(mails.findFirst().get()).contains("To: bob@x.example"));
        }
    }

    @Test
    void dashboard() throws Exception {
        assertEquals(2, DashboardViewFacade.getDashboardVisibility());
        DashboardViewFacade.UpdateDashboardVisibility(1);
        assertEquals(1, DashboardViewFacade.getDashboardVisibility());
        DashboardView view = DashboardViewFacade.getViewConfig(2);
        assertEquals(List.of(21, 22), ids(view.getColumns(), ViewColumn::getId));
        // Widget configs keep the server's order, 1, 4, 2, not sorted by id.
        assertEquals(List.of(1, 4, 2), ids(view.getWidgetConfigs(), WidgetConfig::getId));
        assertEquals(4, DashboardViewFacade.getWidgets().size());
        assertEquals(List.of(3, 4), ids(DashboardViewFacade.getWidgets(1), WidgetConfig::getId));
        UpdateWidget update = new UpdateWidget();
        update.setCollapsed(true);
        Setting limit = new Setting();
        limit.setKey("Limit");
        limit.setValue("3");
        update.setSettings(List.of(limit));
        // The update sent with 11 and 1 appears on the first widget config of view 1: collapsed,
        // with Limit read through getSettingsMap as "3".
        DashboardViewFacade.UpdateWidgetSettings(11, 1, update);
        WidgetConfig alerts = DashboardViewFacade.getViewConfig(1).getWidgetConfigs().get(0);
        assertTrue(alerts.getCollapsed());
        assertEquals("3", alerts.getSettingsMap().get("Limit"));
        // Copied so adding leaves the loaded view's list unchanged; the new column has id 0 and
        // the server assigns it 23.
        List<ViewColumn> columns = new ArrayList<>(view.getColumns());
        ViewColumn added = new ViewColumn();
        added.setOrder(3);
        columns.add(added);
        DashboardViewFacade.UpdateViewConfig(2, columns);
        assertEquals(List.of(21, 22, 23), ids(DashboardViewFacade.getViewConfig(2).getColumns(), ViewColumn::getId));
        assertEquals(List.of(21, 22), ids(DashboardViewFacade.ResetWidgets(2).getColumns(), ViewColumn::getId));
        Setting first = new Setting();
        // Key is the tab position and value the product id: putting product 3 at position 2 turns
        // 1, 2, 3 into 1, 3, 2, and ResetTabOrder restores id order.
        first.setKey("2");
        first.setValue("3");
        DashboardViewFacade.UpdateTabOrder(List.of(first));
        assertEquals(List.of(1, 3, 2), ids(client.getAllProducts(), Product::getProductId));
        DashboardViewFacade.ResetTabOrder();
        assertEquals(List.of(1, 2, 3), ids(client.getAllProducts(), Product::getProductId));
    }

    @Test
    void serverDown() {
        server.stop();
        RestException e = assertThrows(RestException.class, client::getServiceStatus);
        // With nothing listening, the client reports status -1, and the facade returns -1 instead
        // of throwing.
        assertEquals(-1, e.getStatus());
        assertEquals(-1, DashboardViewFacade.getDashboardVisibility());
    }
}
