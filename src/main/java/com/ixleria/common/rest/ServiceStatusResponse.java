package com.ixleria.common.rest;

import java.util.List;

/**
 * Whether core services can run, and the status of each of their services.
 */
public class ServiceStatusResponse {

    private boolean canRun;
    private List<ServiceStatus> serviceStatuses;

    /**
     * canRun() is not a bean getter; getCanRun exposes the same field as the bean property canRun.
     */
    public boolean canRun() { return canRun; }
    public boolean getCanRun() { return canRun; }
    public void setCanRun(boolean canRun) { this.canRun = canRun; }
    public List<ServiceStatus> getServiceStatuses() { return serviceStatuses; }
    public void setServiceStatuses(List<ServiceStatus> serviceStatuses) { this.serviceStatuses = serviceStatuses; }
}
