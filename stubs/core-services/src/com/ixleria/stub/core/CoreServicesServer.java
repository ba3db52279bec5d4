// Stand-in for core services, the REST back end of the console, for development and tests: it
// answers every request of CoreRestClient from in-memory state seeded from seed.json.
package com.ixleria.stub.core;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.ixleria.common.rest.ServiceStatus;
import com.ixleria.common.rest.ServiceStatusResponse;
import com.ixleria.core.user.*;
import com.ixleria.cwf.model.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Core services stand-in: JSON over HTTP under /core on 127.0.0.1. Settings (system properties):
 * core.port (8181), core.seed, core.directory, core.outbox, core.token.minutes (60).
 */
public class CoreServicesServer {

    /** The data; seed.json has this shape. Products in instances and widgets hold only their id. */
    public static class State {
        public int dashboardProductId;
        public List<Product> products = new ArrayList<>();
        public List<Integer> tabOrder = new ArrayList<>();
        public List<Role> roles = new ArrayList<>();
        public List<User> users = new ArrayList<>();
        public List<CoreInstance> instances = new ArrayList<>();
        public int visibility;
        public List<WidgetConfig> widgets = new ArrayList<>();
        public List<DashboardView> views = new ArrayList<>();
    }

    /** A request that fails with an HTTP status and a short message. */
    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final ObjectMapper mapper = JsonMapper.builder().enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).build();
    private HttpServer server;
    private Path directoryFile;
    private Path outbox;
    private int tokenMinutes;
    private byte[] seed;
    private String seedFault;
    private State state;
    private int mails;

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("core.port", 8181);
        new CoreServicesServer().start(port);
        System.out.println("Core services stand-in listening on http://127.0.0.1:" + port + "/core");
    }

    public synchronized void start(int port) throws IOException {
        directoryFile = Paths.get(System.getProperty("core.directory", "stubs/core-services/directory.properties"));
        outbox = Paths.get(System.getProperty("core.outbox", "target/outbox"));
        tokenMinutes = Integer.getInteger("core.token.minutes", 60);
        Path seedFile = Paths.get(System.getProperty("core.seed", "stubs/core-services/seed.json"));
        try {
            seed = Files.readAllBytes(seedFile);
            state = seeded();
            seedFault = null;
        } catch (IOException e) {
            seedFault = "seed " + seedFile + " could not be read: " + e.getMessage();
            state = new State();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/core", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private State seeded() throws IOException {
        return mapper.readValue(seed, State.class);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        try {
            String path = exchange.getRequestURI().getPath().substring("/core".length());
            Object result;
            synchronized (this) {
                result = route(exchange.getRequestMethod(), path, query(exchange.getRequestURI().getRawQuery()), exchange.getRequestBody().readAllBytes());
            }
            answer = result == null ? null : mapper.writeValueAsBytes(result);
        } catch (Exception e) {
            status = e instanceof Fail f ? f.status : e instanceof JsonProcessingException || e instanceof IllegalArgumentException ? 400 : 500;
            answer = (e instanceof JsonProcessingException j ? j.getOriginalMessage() : status == 500 ? e.toString() : e.getMessage()).getBytes(UTF_8);
        }
        exchange.getResponseHeaders().set("Connection", "close");
        if (answer == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", status < 400 ? "application/json" : "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
        }
        exchange.close();
    }

    private static Map<String, String> query(String raw) {
        return raw == null ? Map.of() : Arrays.stream(raw.split("&")).map(pair -> pair.split("=", 2)).filter(pair -> pair.length == 2)
                .collect(Collectors.toMap(pair -> pair[0], pair -> URLDecoder.decode(pair[1], UTF_8), (first, last) -> last));
    }

    private Object route(String method, String path, Map<String, String> query, byte[] body) throws IOException {
        List<Integer> ids = new ArrayList<>();
        StringBuilder key = new StringBuilder(method).append(' ');
        for (String segment : path.split("/")) {
            if (segment.matches("\\d{1,9}")) {
                ids.add(Integer.parseInt(segment));
                key.append("/#");
            } else if (!segment.isEmpty()) {
                key.append('/').append(segment);
            }
        }
        int id = ids.isEmpty() ? 0 : ids.get(0);
        switch (key.toString()) {
            case "POST /reset": state = seeded(); return null; // back to the seed, between end-to-end tests
            case "GET /status": return status();
            case "POST /authenticate": return authenticate(mapper.readValue(body, new TypeReference<Map<String, String>>() {}));
            case "GET /products": return allProducts().stream().filter(p -> p.getProductId() != state.dashboardProductId).toList();
            case "GET /products/all": return allProducts();
            case "GET /products/instances": return allProducts().stream().filter(p -> matches(query.get("name"), p.getName())
                    && matches(query.get("version"), p.getVersion()) && matches(query.get("instance"), p.getInstanceName())).toList();
            case "PUT /products/#": return updateProduct(product(id), mapper.readValue(body, UpdateProduct.class));
            case "DELETE /products/#": return unregister(product(id));
            case "GET /instances": return state.instances.stream().map(this::instanceOut).toList();
            case "DELETE /instances/#": return remove(state.instances, find(state.instances, i -> i.getId() == id, "instance " + id));
            case "GET /users": return userRows();
            case "GET /users/permissions": return state.users.stream().map(this::userOut).toList();
            case "POST /users": return createUser(mapper.readValue(body, CreateUser.class));
            case "PUT /users/#": return updateUser(user(id), mapper.readValue(body, UpdateUser.class));
            case "DELETE /users/#": return remove(state.users, user(id));
            case "POST /permissions": return assign(mapper.readValue(body, Permission.class));
            case "DELETE /permissions/#": return deletePermission(id);
            case "GET /roles": return state.roles;
            case "POST /mail/invite": return invite(mapper.readValue(body, new TypeReference<Map<String, Object>>() {}));
            case "GET /dashboard/visibility": return state.visibility;
            case "PUT /dashboard/visibility": return visibility(mapper.readValue(body, Integer.class));
            case "GET /dashboard/views/#": return viewOut(view(id));
            case "PUT /dashboard/views/#/columns": return updateColumns(view(id), mapper.readValue(body, new TypeReference<List<ViewColumn>>() {}));
            case "POST /dashboard/views/#/reset": return resetView(id);
            case "GET /dashboard/widgets": return state.widgets.stream().map(w -> widgetOut(w, null)).toList();
            case "GET /dashboard/views/#/newwidgets": return newWidgets(view(id));
            case "PUT /dashboard/columns/#/widgets/#": return updateWidget(id, ids.get(1), mapper.readValue(body, UpdateWidget.class));
            case "PUT /dashboard/taborder": return tabOrder(mapper.readValue(body, new TypeReference<List<Setting>>() {}));
            case "POST /dashboard/taborder/reset": return resetTabOrder();
            default: throw new Fail(404, "no such request: " + method + " " + path);
        }
    }

    private ServiceStatusResponse status() {
        String directoryFault = null;
        try {
            directory();
        } catch (Fail e) {
            directoryFault = e.getMessage();
        }
        String mailFault = Files.isDirectory(outbox) || !Files.exists(outbox) ? null : "outbox " + outbox + " is not a folder";
        List<ServiceStatus> services = List.of(service("Repository", seedFault), service("Directory", directoryFault), service("Mail", mailFault));
        ServiceStatusResponse response = new ServiceStatusResponse();
        response.setServiceStatuses(services);
        response.setCanRun(services.stream().allMatch(s -> s.getState() == ServiceStatus.State.RUNNING));
        return response;
    }

    private static ServiceStatus service(String name, String fault) {
        ServiceStatus status = new ServiceStatus();
        status.setName(name);
        status.setState(fault == null ? ServiceStatus.State.RUNNING : ServiceStatus.State.ERROR);
        if (fault != null) {
            status.setRestFault(new ServiceStatus.RestFault());
            status.getRestFault().setMessage(fault);
        }
        return status;
    }

    private Properties directory() {
        Properties directory = new Properties();
        try (InputStream in = Files.newInputStream(directoryFile)) {
            directory.load(in);
        } catch (IOException e) {
            throw new Fail(503, "directory " + directoryFile + " could not be read: " + e);
        }
        return directory;
    }

    /** The directory password of the account (names compared ignoring case), or null when the directory does not know it. */
    private String passwordOf(String account) {
        Properties directory = directory();
        return directory.stringPropertyNames().stream().filter(a -> a.equalsIgnoreCase(account)).map(directory::getProperty).findFirst().orElse(null);
    }

    private boolean accepts(String account, String password) {
        return password != null && password.equals(passwordOf(account));
    }

    private User authenticate(Map<String, String> credentials) {
        String account = credentials.get("account");
        if (!accepts(account, credentials.get("password"))) {
            throw new Fail(401, "account or password refused");
        }
        User user = state.users.stream().filter(u -> u.getAccount().equalsIgnoreCase(account) && u.isEnabled()).findFirst()
                .orElseThrow(() -> new Fail(401, account + " is not a registered, enabled user"));
        User answer = mapper.convertValue(userOut(user), User.class);
        answer.setExpiryTime(new Date(System.currentTimeMillis() + tokenMinutes * 60_000L));
        return answer;
    }

    private static <T> T find(List<T> list, Predicate<T> test, String what) {
        return list.stream().filter(test).findFirst().orElseThrow(() -> new Fail(404, "no " + what));
    }

    private static Object remove(List<?> list, Object item) {
        list.remove(item);
        return null;
    }

    private Product product(int id) {
        return find(state.products, p -> p.getProductId() == id, "product " + id);
    }

    private User user(int id) {
        return find(state.users, u -> u.getId() == id, "user " + id);
    }

    private DashboardView view(int id) {
        return find(state.views, v -> v.getId() == id, "view " + id);
    }

    private boolean installed(int id) {
        return state.products.stream().anyMatch(p -> p.getProductId() == id);
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.isEmpty() || wanted.equalsIgnoreCase(value);
    }

    private static boolean given(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private static Product productOut(Product product) {
        Product answer = product.clone();
        answer.setConnectionPassword(null);
        return answer;
    }

    /** The dashboard first, then the tab order, then the products the tab order lacks. */
    private List<Product> allProducts() {
        Set<Integer> order = new LinkedHashSet<>(List.of(state.dashboardProductId));
        order.addAll(state.tabOrder);
        state.products.stream().map(Product::getProductId).sorted().forEach(order::add);
        return order.stream().flatMap(id -> state.products.stream().filter(p -> p.getProductId() == id)).map(CoreServicesServer::productOut).toList();
    }

    private Object updateProduct(Product product, UpdateProduct update) {
        if (given(update.getInstanceName()) && state.products.stream().anyMatch(p -> p != product
                && p.getName().equalsIgnoreCase(product.getName()) && update.getInstanceName().equalsIgnoreCase(p.getInstanceName()))) {
            throw new Fail(409, product.getName() + " already has an instance " + update.getInstanceName());
        }
        String user = given(update.getConnectionUser()) ? update.getConnectionUser() : product.getConnectingUser();
        String password = given(update.getConnectionPassword()) ? update.getConnectionPassword() : product.getConnectionPassword();
        if ((given(update.getConnectionUser()) || given(update.getConnectionPassword())) && !accepts(user, password)) {
            throw new Fail(401, "the directory refused the connection account " + user);
        }
        product.setConnectingUser(user);
        product.setConnectionPassword(password);
        product.setLocation(given(update.getLocation()) ? update.getLocation() : product.getLocation());
        product.setShortName(given(update.getShortName()) ? update.getShortName() : product.getShortName());
        product.setInstanceName(given(update.getInstanceName()) ? update.getInstanceName() : product.getInstanceName());
        return null;
    }

    private Object unregister(Product product) {
        int id = product.getProductId();
        state.products.remove(product);
        state.tabOrder.remove(Integer.valueOf(id));
        state.users.forEach(u -> u.getPermissions().removeIf(p -> p.getProductid() == id));
        state.instances.forEach(i -> i.getProducts().removeIf(p -> p.getProductId() == id));
        state.widgets.removeIf(w -> w.getProduct().getProductId() == id);
        state.views.forEach(this::dropMissingWidgets);
        return null;
    }

    private void dropMissingWidgets(DashboardView view) {
        view.getColumns().forEach(c -> c.getWidgets().removeIf(e -> widget(e.getWidgetId()) == null));
    }

    private CoreInstance instanceOut(CoreInstance instance) {
        CoreInstance answer = new CoreInstance();
        answer.setId(instance.getId());
        answer.setName(instance.getName());
        instance.getProducts().forEach(p -> answer.getProducts().add(productOut(product(p.getProductId()))));
        return answer;
    }

    /** The user with each permission filled from its role and product. */
    private User userOut(User user) {
        for (Permission permission : user.getPermissions()) {
            Product product = product(permission.getProductid());
            permission.setUserid(user.getId());
            permission.setRole(find(state.roles, r -> r.getRoleId() == permission.getRoleid(), "role").getRoleName());
            permission.setProduct(product.getName());
            permission.setInstanceName(product.getInstanceName());
        }
        return user;
    }

    /** One row per user and permission; a user without permissions gets one row without a role. */
    private List<UserPermission> userRows() {
        List<UserPermission> rows = new ArrayList<>();
        for (User user : state.users) {
            List<Permission> permissions = userOut(user).getPermissions();
            for (Permission permission : permissions.isEmpty() ? List.of(new Permission()) : permissions) {
                UserPermission row = new UserPermission();
                row.setUserId(user.getId());
                row.setAccount(user.getAccount());
                row.setRole(permission.getRole());
                row.setProduct(permission.getProduct());
                row.setInstanceName(permission.getInstanceName());
                rows.add(row);
            }
        }
        return rows;
    }

    private CreateUser createUser(CreateUser request) {
        if (passwordOf(request.getAccount()) == null) {
            throw new Fail(404, "the directory does not know " + request.getAccount());
        }
        if (state.users.stream().anyMatch(u -> u.getAccount().equalsIgnoreCase(request.getAccount()))) {
            throw new Fail(409, request.getAccount() + " is already a user");
        }
        User user = new User();
        user.setId(state.users.stream().mapToInt(User::getId).max().orElse(0) + 1);
        user.setAccount(request.getAccount());
        user.setUserType(request.getType());
        user.setEnabled(!"N".equals(request.getType()) && !"M".equals(request.getType()));
        state.users.add(user);
        request.setUserID(user.getId());
        return request;
    }

    private Object updateUser(User user, UpdateUser update) {
        user.setAccount(given(update.getAccount()) ? update.getAccount() : user.getAccount());
        user.setEnabled(update.getIsEnabled() != null ? update.getIsEnabled() : user.isEnabled());
        if (update.getPermissions() != null) {
            update.getPermissions().forEach(p -> checkPermission(p.getProductId(), p.getRoleId()));
            user.getPermissions().clear();
            update.getPermissions().forEach(p -> addPermission(user, p.getProductId(), p.getRoleId()));
        }
        return null;
    }

    private Object assign(Permission permission) {
        User user = user(permission.getUserid());
        checkPermission(permission.getProductid(), permission.getRoleid());
        addPermission(user, permission.getProductid(), permission.getRoleid());
        return null;
    }

    private void checkPermission(int productId, int roleId) {
        if (!installed(productId) || state.roles.stream().noneMatch(r -> r.getRoleId() == roleId)) {
            throw new Fail(400, "no product " + productId + " or no role " + roleId);
        }
    }

    /** Adds a new permission row unless the user already holds the role on the product. */
    private void addPermission(User user, int productId, int roleId) {
        if (user.getPermissions().stream().noneMatch(p -> p.getProductid() == productId && p.getRoleid() == roleId)) {
            Permission permission = new Permission();
            permission.setId(state.users.stream().flatMap(u -> u.getPermissions().stream()).mapToInt(Permission::getId).max().orElse(0) + 1);
            permission.setProductid(productId);
            permission.setRoleid(roleId);
            user.getPermissions().add(permission);
        }
    }

    private Object deletePermission(int id) {
        if (state.users.stream().noneMatch(u -> u.getPermissions().removeIf(p -> p.getId() == id))) {
            throw new Fail(404, "no permission " + id);
        }
        return null;
    }

    private Object invite(Map<String, Object> params) throws IOException {
        if (!given(Objects.toString(params.get("ToList"), null))) {
            throw new Fail(400, "ToList is missing");
        }
        String mail = "From: " + params.get("FromAddr") + "\r\nReply-To: " + params.get("ReplyToAddr") + "\r\nTo: " + params.get("ToList")
                + "\r\nCc: " + Objects.toString(params.get("CCList"), "") + "\r\nSubject: Invitation to the Ixleria console\r\n\r\n"
                + "You have been given access to the Ixleria console.\r\nSign in at " + params.get("WebUrl") + " with your domain account.\r\n";
        Files.createDirectories(outbox);
        String name = "invite-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "-" + (++mails) + ".eml";
        Files.write(outbox.resolve(name), mail.getBytes(UTF_8));
        return null;
    }

    private Object visibility(int visibility) {
        if (visibility < 0 || visibility > 2) {
            throw new Fail(400, "visibility must be 0, 1 or 2");
        }
        state.visibility = visibility;
        return null;
    }

    private WidgetConfig widget(int id) {
        return state.widgets.stream().filter(w -> w.getId() == id).findFirst().orElse(null);
    }

    /** A copy of the widget config with its product filled and, when given, the settings of its column entry. */
    private WidgetConfig widgetOut(WidgetConfig widget, ViewColumnWidgets entry) {
        WidgetConfig answer = mapper.convertValue(widget, WidgetConfig.class);
        answer.setProduct(productOut(product(widget.getProduct().getProductId())));
        if (entry != null) {
            answer.setCollapsed(entry.getCollapsed());
            answer.setSettings(entry.getSettings() != null ? entry.getSettings() : answer.getSettings());
        }
        return answer;
    }

    /** The view with its columns and widgets in order, and the configs of the widgets it shows. */
    private DashboardView viewOut(DashboardView view) {
        view.getColumns().sort(Comparator.comparingInt(ViewColumn::getOrder));
        Map<Integer, WidgetConfig> shown = new LinkedHashMap<>();
        for (ViewColumn column : view.getColumns()) {
            column.getWidgets().sort(Comparator.comparingInt(ViewColumnWidgets::getOrder));
            column.getWidgets().forEach(e -> shown.putIfAbsent(e.getWidgetId(), widgetOut(widget(e.getWidgetId()), e)));
        }
        view.setWidgetConfigs(new ArrayList<>(shown.values()));
        return view;
    }

    private List<WidgetConfig> newWidgets(DashboardView view) {
        Set<Integer> shown = view.getColumns().stream().flatMap(c -> c.getWidgets().stream()).map(ViewColumnWidgets::getWidgetId).collect(Collectors.toSet());
        return state.widgets.stream().filter(w -> !shown.contains(w.getId())).map(w -> widgetOut(w, null)).toList();
    }

    private Object updateColumns(DashboardView view, List<ViewColumn> columns) {
        int next = state.views.stream().flatMap(v -> v.getColumns().stream()).mapToInt(ViewColumn::getId).max().orElse(0) + 1;
        for (ViewColumn column : columns) {
            if (column.getWidgets().stream().anyMatch(e -> widget(e.getWidgetId()) == null)) {
                throw new Fail(400, "column " + column.getId() + " holds an unknown widget");
            }
            if (column.getId() == 0) {
                column.setId(next++);
            }
        }
        view.setColumns(columns);
        return null;
    }

    private DashboardView resetView(int id) throws IOException {
        DashboardView view = find(seeded().views, v -> v.getId() == id, "view " + id);
        dropMissingWidgets(view);
        state.views.set(state.views.indexOf(view(id)), view);
        return viewOut(view);
    }

    private Object updateWidget(int columnId, int widgetId, UpdateWidget update) {
        ViewColumn column = find(state.views.stream().flatMap(v -> v.getColumns().stream()).toList(),
                c -> c.getId() == columnId, "column " + columnId);
        ViewColumnWidgets entry = find(column.getWidgets(), e -> e.getWidgetId() == widgetId, "widget " + widgetId + " in column " + columnId);
        entry.setCollapsed(update.getCollapsed() != null ? update.getCollapsed() : entry.getCollapsed());
        entry.setSettings(update.getSettings() != null ? update.getSettings() : entry.getSettings());
        return null;
    }

    private Object tabOrder(List<Setting> settings) {
        List<Integer> order = settings.stream().sorted(Comparator.comparingInt(s -> Integer.parseInt(s.getKey()))).map(s -> Integer.valueOf(s.getValue())).toList();
        if (order.stream().anyMatch(id -> id == state.dashboardProductId || !installed(id))) {
            throw new Fail(400, "the tab order holds a product that is not installed");
        }
        state.tabOrder = new ArrayList<>(order);
        return null;
    }

    private Object resetTabOrder() throws IOException {
        state.tabOrder = seeded().tabOrder;
        return null;
    }
}
