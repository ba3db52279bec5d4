/*
 * Passes the instance list straight from the shared CoreRestClient, letting any RestException from
 * a failed or unreachable service reach the caller.
 */
package com.ixleria.core.facade;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.cwf.model.CoreInstance;

import java.util.List;

/**
 * The instances that core services know.
 */
public class CoreInstanceFacade {

    public static List<CoreInstance> getCoreInstances() throws RestException {
        return CoreRestClient.getInstance().getCoreInstances();
    }
}
