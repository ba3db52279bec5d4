/*
 * Resolves the help URL for the current ZK page or open dialog from two static tables filled once
 * at class load. getPageHelpUrl looks up the last segment of the desktop's request path, and
 * getDialogHelpUrl returns the URL of the first mapped dialog id it finds on the desktop. Both
 * fall back to DEFAULT_HELP_URL when nothing matches. instanceWizardHelp reads the wizard's entry
 * directly through the shared id constant.
 */
package com.ixleria.server.web;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;

/**
 * Class to provide information about the system help resources
 */
public class Help {

    // Default help URL to use when more contextual help is not available
    private static final String DEFAULT_HELP_URL = "http://docs.vendor.example/display/dashboard";
    /**
     * Used both as a key in DIALOGS_HELP_MAP and by instanceWizardHelp, so the lookup and the map
     * entry always use the same id.
     */
    private static final String ADD_INSTANCE_WIZARD_ID = "addInstanceWizard";

    // Mapping between pages and help URLs
    private static Map<String, String> PAGES_HELP_MAP = new HashMap<String, String>();

    // Mapping between dialog ids and help URLs
    private static Map<String, String> DIALOGS_HELP_MAP = new HashMap<String, String>();

    static {
        PAGES_HELP_MAP.put("index.zul", "http://docs.vendor.example/x/JoMK");
        PAGES_HELP_MAP.put("explorer.zul", "http://docs.vendor.example/x/CIUK");
        PAGES_HELP_MAP.put("instances.zul", "http://docs.vendor.example/x/RYMK");
        PAGES_HELP_MAP.put("administration.zul", "http://docs.vendor.example/x/P4MK");
        PAGES_HELP_MAP.put("instanceDetails.zul", "http://docs.vendor.example/x/MYMK");

        // Keys are dialog component ids and must be unique; a second put with the same id would
        // replace the earlier URL. Different ids may share a URL, as editTagDialog and
        // manageTagsDialog do.
        DIALOGS_HELP_MAP.put(ADD_INSTANCE_WIZARD_ID, "http://docs.vendor.example/x/boMK");
        DIALOGS_HELP_MAP.put("computerDetailsDialog", "http://docs.vendor.example/x/KoMK");
        DIALOGS_HELP_MAP.put("databaseDetailsDialog", "http://docs.vendor.example/x/KIMK");
        DIALOGS_HELP_MAP.put("editInstanceDialogWindow", "http://docs.vendor.example/x/HoUK");
        DIALOGS_HELP_MAP.put("editInstanceCredentialsDialogWindow", "http://docs.vendor.example/x/XIQK");
        DIALOGS_HELP_MAP.put("editTagDialog", "http://docs.vendor.example/x/VIMK");
        DIALOGS_HELP_MAP.put("editUserDialog", "http://docs.vendor.example/x/WoQW");
        DIALOGS_HELP_MAP.put("emailConfigurationDialog", "http://docs.vendor.example/x/U4MK");
        DIALOGS_HELP_MAP.put("manageHealthChecksDialog", "http://docs.vendor.example/x/pIUK");
        DIALOGS_HELP_MAP.put("manageLicenseDialog", "http://docs.vendor.example/x/hoMW");
        DIALOGS_HELP_MAP.put("manageTagsDialog", "http://docs.vendor.example/x/VIMK");
        DIALOGS_HELP_MAP.put("manageUsersDialog", "http://docs.vendor.example/x/ZIQW");
        DIALOGS_HELP_MAP.put("sqlInstanceConfigurationDialog", "http://docs.vendor.example/x/LYUK");
        DIALOGS_HELP_MAP.put("userPreferencesDialog", "http://docs.vendor.example/x/GYYK");
        DIALOGS_HELP_MAP.put("importInstanceDialog", "http://docs.vendor.example/x/SgA-");
        DIALOGS_HELP_MAP.put("autoRegistrationDialog", "http://docs.vendor.example/x/RgA-");
        DIALOGS_HELP_MAP.put("manageDiscoveryOptionsDialog", "http://docs.vendor.example/x/SAA-");
        DIALOGS_HELP_MAP.put("exportRecommendationsDialog", "http://docs.vendor.example/x/bw0h");
    }

    public static String instanceWizardHelp() {
        return DIALOGS_HELP_MAP.get(ADD_INSTANCE_WIZARD_ID);
    }

    public static String getPageHelpUrl() {
        String requestPath = Executions.getCurrent().getDesktop().getRequestPath();
        // A null path becomes "", which is not a key, so the default URL is returned.
        if (requestPath == null) {
            requestPath = "";
        }
        // Keeps only the text after the last slash, so "/app/explorer.zul" yields "explorer.zul",
        // which is found in the map; a path without a slash is used whole.
        int pos = requestPath.lastIndexOf("/");
        String page = (pos > -1) ? requestPath.substring(pos + 1) : requestPath;

        String url = PAGES_HELP_MAP.get(page);
        return (url != null) ? url : DEFAULT_HELP_URL;
    }

    public static String getDialogHelpUrl() {
        Desktop desktop = Executions.getCurrent().getDesktop();
        // With no desktop, no dialog can be found, so the default URL is used.
        if (desktop != null) {
            // HashMap iteration order is unspecified. When several mapped dialogs exist on the
            // desktop at once, the URL returned depends on which id the loop meets first.
            Set<Entry<String, String>> entries = DIALOGS_HELP_MAP.entrySet();
            for (Entry<String, String> entry : entries) {
                String componentId = entry.getKey();
                Component component = WebUtil.getComponentById(desktop, componentId);
                if (component != null) {
                    return entry.getValue();
                }
            }
        }

        return DEFAULT_HELP_URL;
    }

}
