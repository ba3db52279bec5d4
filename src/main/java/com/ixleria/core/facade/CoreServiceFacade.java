package com.ixleria.core.facade;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.common.rest.ServiceStatusResponse;

/**
 * The state and address of core services.
 */
public class CoreServiceFacade {

    /**
     * Reads the core services URL setting again.
     */
    public static void refreshServiceBaseUrl() {
        // Reads the system property, then the file, and replaces the shared client's URL. The URL
        // becomes null when neither source has the setting.
        CoreRestClient.getInstance().setBaseUrl(CoreRestClient.readBaseUrl());
    }

    public static String getServiceUrl() {
        return CoreRestClient.getInstance().getBaseUrl();
    }

    public static ServiceStatusResponse getServiceStatus() throws RestException {
        return CoreRestClient.getInstance().getServiceStatus();
    }
}
