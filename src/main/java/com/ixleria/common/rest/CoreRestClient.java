package com.ixleria.common.rest;

import com.ixleria.core.user.CreateUser;
import com.ixleria.core.user.Permission;
import com.ixleria.core.user.User;
import com.ixleria.core.user.UserAlreadyExistException;
import com.ixleria.core.user.UserDoesNotExistException;
import com.ixleria.core.user.UserPermission;
import com.ixleria.cwf.model.CoreInstance;
import com.ixleria.cwf.model.DashboardView;
import com.ixleria.cwf.model.InstanceAlreadyExistsException;
import com.ixleria.cwf.model.Product;
import com.ixleria.cwf.model.Role;
import com.ixleria.cwf.model.Setting;
import com.ixleria.cwf.model.UpdateProduct;
import com.ixleria.cwf.model.UpdateUser;
import com.ixleria.cwf.model.UpdateWidget;
import com.ixleria.cwf.model.ViewColumn;
import com.ixleria.cwf.model.WidgetConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.springframework.security.BadCredentialsException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The client of core services: one method per call, JSON over HTTP. The base URL is the setting
 * {@code core.services.url} of core-services.properties in the class path, or the system property
 * of that name.
 * <p>
 * Requests (paths under the base URL; a body is JSON of the named type):
 * <ul>
 * <li>GET /status: ServiceStatusResponse</li>
 * <li>POST /authenticate {account, password}: User; 401 refused</li>
 * <li>GET /products: installed products; GET /products/all: all, the dashboard first, then tab
 * order; GET /products/instances?name=&amp;version=&amp;instance=: matching products (an empty
 * parameter matches all)</li>
 * <li>PUT /products/{id} UpdateProduct: 409 instance name taken, 401 credentials refused;
 * DELETE /products/{id}: unregister</li>
 * <li>GET /instances: CoreInstance list; DELETE /instances/{id}</li>
 * <li>GET /users: UserPermission list; GET /users/permissions: User list; POST /users CreateUser:
 * CreateUser with userID, 404 unknown account, 409 already registered; PUT /users/{id}
 * UpdateUser: 404 no such user; DELETE /users/{id}</li>
 * <li>POST /permissions Permission; DELETE /permissions/{id}; GET /roles: Role list</li>
 * <li>POST /mail/invite: map of mail parameters</li>
 * <li>GET, PUT /dashboard/visibility: 0, 1 or 2</li>
 * <li>GET /dashboard/views/{id}: DashboardView; PUT /dashboard/views/{id}/columns: ViewColumn
 * list; POST /dashboard/views/{id}/reset: the seeded DashboardView</li>
 * <li>GET /dashboard/widgets: all WidgetConfigs; GET /dashboard/views/{id}/newwidgets: those not
 * in the view; PUT /dashboard/columns/{columnId}/widgets/{widgetId} UpdateWidget</li>
 * <li>PUT /dashboard/taborder: Setting list (key position, value product id);
 * POST /dashboard/taborder/reset</li>
 * </ul>
 */
public class CoreRestClient {

    public static final String URL_SETTING = "core.services.url";

    /**
     * The one shared client; every facade goes through getInstance, so a changed base URL affects
     * all callers.
     */
    private static final CoreRestClient INSTANCE = new CoreRestClient();

    /**
     * Unknown JSON fields are ignored, so answers with extra fields still map onto the model
     * classes.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Read once when the shared instance is built. It is null when neither source has the setting.
     */
    private String baseUrl = readBaseUrl();

    public static CoreRestClient getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the base URL setting: the system property first, then the properties file.
     */
    public static String readBaseUrl() {
        // A system property that is set wins over the properties file.
        String url = System.getProperty(URL_SETTING);
        if (url != null) {
            return url;
        }
        Properties properties = new Properties();
        // When the file is absent the stream is null and load throws; the catch then answers null,
        // as for any read error.
        try (InputStream in = CoreRestClient.class.getClassLoader().getResourceAsStream("core-services.properties")) {
            properties.load(in);
        } catch (Exception e) {
            return null;
        }
        // Null when the file lacks the key.
        return properties.getProperty(URL_SETTING);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Later calls use the new value, because call builds every request URL from this field.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public ServiceStatusResponse getServiceStatus() throws RestException {
        return call("GET", "/status", null, new TypeReference<ServiceStatusResponse>() {});
    }

    /**
     * Asks core services to check the account and password; answers the user they register.
     */
    public User authenticate(String account, String password) throws RestException {
        Map<String, String> body = new HashMap<String, String>();
        body.put("account", account);
        body.put("password", password);
        try {
            // A 401 becomes Spring Security's unchecked BadCredentialsException, so sign-in sees a
            // refused login. Every other status stays a RestException.
            return call("POST", "/authenticate", body, new TypeReference<User>() {});
        } catch (RestException e) {
            if (e.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new BadCredentialsException(e.getMessage());
            }
            throw e;
        }
    }

    public List<Product> getProducts() throws RestException {
        return call("GET", "/products", null, new TypeReference<List<Product>>() {});
    }

    public List<Product> getAllProducts() throws RestException {
        return call("GET", "/products/all", null, new TypeReference<List<Product>>() {});
    }

    public List<Product> getProductInstances(String name, String version, String instance) throws RestException {
        // Each parameter is URL-encoded and null is sent empty, which matches all: name "a b" is
        // sent as name=a+b.
        return call("GET", "/products/instances?name=" + encode(name) + "&version=" + encode(version) + "&instance=" + encode(instance), null,
                new TypeReference<List<Product>>() {});
    }

    public void updateSpecificProduct(int productId, UpdateProduct product) throws RestException, InstanceAlreadyExistsException {
        try {
            // No type is given, so the answer body is not parsed.
            call("PUT", "/products/" + productId, product, null);
        } catch (RestException e) {
            // 409 means the instance name is taken; 401 means the credentials were refused. Any
            // other status is rethrown unchanged.
            if (e.getStatus() == HttpURLConnection.HTTP_CONFLICT) {
                throw new InstanceAlreadyExistsException(e.getMessage());
            }
            if (e.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new BadCredentialsException(e.getMessage());
            }
            throw e;
        }
    }

    public void unRegisterSpecifiedProduct(int productId) throws RestException {
        call("DELETE", "/products/" + productId, null, null);
    }

    public List<CoreInstance> getCoreInstances() throws RestException {
        return call("GET", "/instances", null, new TypeReference<List<CoreInstance>>() {});
    }

    public void deleteInstance(int instanceId) throws RestException {
        call("DELETE", "/instances/" + instanceId, null, null);
    }

    public List<UserPermission> getUsers() throws RestException {
        return call("GET", "/users", null, new TypeReference<List<UserPermission>>() {});
    }

    public List<User> getUsersWithPermission() throws RestException {
        return call("GET", "/users/permissions", null, new TypeReference<List<User>>() {});
    }

    public CreateUser createUser(CreateUser user) throws RestException, UserAlreadyExistException, UserDoesNotExistException {
        try {
            return call("POST", "/users", user, new TypeReference<CreateUser>() {});
        } catch (RestException e) {
            // 404 means the account is unknown and 409 means it is already registered.
            if (e.getStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new UserDoesNotExistException(e.getMessage());
            }
            if (e.getStatus() == HttpURLConnection.HTTP_CONFLICT) {
                throw new UserAlreadyExistException(e.getMessage());
            }
            throw e;
        }
    }

    public void updateUser(int userId, UpdateUser user) throws RestException, UserDoesNotExistException {
        try {
            call("PUT", "/users/" + userId, user, null);
        } catch (RestException e) {
            // 404 means core services have no user with this id.
            if (e.getStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new UserDoesNotExistException(e.getMessage());
            }
            throw e;
        }
    }

    public void deleteUser(int userId) throws RestException {
        call("DELETE", "/users/" + userId, null, null);
    }

    public void assignPermission(Permission permission) throws RestException {
        call("POST", "/permissions", permission, null);
    }

    public void deletePermission(int permissionId) throws RestException {
        call("DELETE", "/permissions/" + permissionId, null, null);
    }

    public List<Role> getRoles() throws RestException {
        return call("GET", "/roles", null, new TypeReference<List<Role>>() {});
    }

    public void sendInviteMail(Map<String, Object> emailParams) throws RestException {
        call("POST", "/mail/invite", emailParams, null);
    }

    public int getDashboardVisibility() throws RestException {
        // The answer is a bare JSON number, 0, 1 or 2.
        return call("GET", "/dashboard/visibility", null, new TypeReference<Integer>() {});
    }

    public void updateDashboardVisibility(int visibility) throws RestException {
        // The int is autoboxed, so even 0 is a non-null body and is written as JSON 0.
        call("PUT", "/dashboard/visibility", visibility, null);
    }

    public DashboardView getViewConfig(int viewId) throws RestException {
        return call("GET", "/dashboard/views/" + viewId, null, new TypeReference<DashboardView>() {});
    }

    public void updateViewConfig(int viewId, List<ViewColumn> columns) throws RestException {
        call("PUT", "/dashboard/views/" + viewId + "/columns", columns, null);
    }

    public DashboardView resetView(int viewId) throws RestException {
        return call("POST", "/dashboard/views/" + viewId + "/reset", null, new TypeReference<DashboardView>() {});
    }

    public List<WidgetConfig> getWidgets() throws RestException {
        return call("GET", "/dashboard/widgets", null, new TypeReference<List<WidgetConfig>>() {});
    }

    public List<WidgetConfig> getNewWidgets(int viewId) throws RestException {
        return call("GET", "/dashboard/views/" + viewId + "/newwidgets", null, new TypeReference<List<WidgetConfig>>() {});
    }

    public void updateWidgetSettings(int columnId, int widgetId, UpdateWidget widget) throws RestException {
        call("PUT", "/dashboard/columns/" + columnId + "/widgets/" + widgetId, widget, null);
    }

    public void updateTabOrder(List<Setting> tabOrder) throws RestException {
        call("PUT", "/dashboard/taborder", tabOrder, null);
    }

    public void resetTabOrder() throws RestException {
        call("POST", "/dashboard/taborder/reset", null, null);
    }

    private static String encode(String value) throws RestException {
        try {
            // Null becomes an empty parameter. UnsupportedEncodingException is an IOException, and
            // UTF-8 is a required charset.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new RestException(e.getMessage(), e);
        }
    }

    /**
     * Sends one request; answers the JSON body read as the type, or null when no type is given.
     */
    private <T> T call(String method, String path, Object body, TypeReference<T> type) throws RestException {
        HttpURLConnection connection = null;
        try {
            // With a null base URL the text starts with "null", so URL construction throws
            // MalformedURLException. That failure is reported as a RestException with status -1.
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setRequestMethod(method);
            // 10 s to connect and 30 s to read. A timeout is an IOException and so ends as status
            // -1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                // Output must be enabled before getOutputStream. The stream is closed before the
                // status is read, so the whole body has been written.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    mapper.writeValue(out, body);
                }
            }
            // Sends the request if it is not sent yet and reads the status line.
            int status = connection.getResponseCode();
            // getInputStream throws for 4xx and 5xx, so the error stream is read here and the
            // status is kept on the exception.
            if (status >= 400) {
                InputStream error = connection.getErrorStream();
                // The error stream is null when there is no error body; the message then ends
                // after the status.
                String message = error == null ? "" : IOUtils.toString(error, "UTF-8");
                // RestException is not an IOException, so the catch below lets this one through
                // with its status.
                throw new RestException(method + " " + path + " answered " + status + " " + message, status);
            }
            try (InputStream in = connection.getInputStream()) {
                // With no type the stream is still opened and closed, and null is answered.
                return type == null ? null : mapper.<T>readValue(in, type);
            }
        } catch (IOException e) {
            // Network, URL and JSON failures are all IOExceptions here and carry status -1.
            throw new RestException("Core services call " + method + " " + baseUrl + path + " failed", e);
        } finally {
            if (connection != null) {
                // The connection is released after every call, whether it succeeded or failed.
                connection.disconnect();
            }
        }
    }
}
