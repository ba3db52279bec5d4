package com.ixleria.common.rest;

/**
 * The state of one core service and the fault it reports, if any.
 */
public class ServiceStatus {

    /**
     * The states a service can be in, each with its label key.
     */
    public enum State {
        /**
         * Each state carries the key of its display label, answered by getI18Nkey.
         */
        RUNNING("Labels.service-state-running"),
        STOPPED("Labels.service-state-stopped"),
        NOT_CONFIGURED("Labels.service-state-not-configured"),
        ERROR("Labels.service-state-error");

        private final String i18Nkey;

        State(String i18Nkey) {
            this.i18Nkey = i18Nkey;
        }

        public String getI18Nkey() {
            return i18Nkey;
        }
    }

    /**
     * A fault that a service reports.
     */
    public static class RestFault {
        private String message;

        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
    }

    private String name;
    /**
     * Filled through the setters when the status JSON is read. restFault stays null unless the
     * answer holds a fault.
     */
    private State state;
    private RestFault restFault;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public State getState() { return state; }
    public void setState(State state) { this.state = state; }
    public RestFault getRestFault() { return restFault; }
    public void setRestFault(RestFault restFault) { this.restFault = restFault; }
}
