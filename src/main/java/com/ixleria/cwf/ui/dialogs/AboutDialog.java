/*
 * Shows a modal about dialog. After the template composes the window, the close button takes focus
 * and a data binder on the dialog is given fixed version, build-date and website values plus a
 * localized visit label. Clicking the close button detaches the dialog.
 */
package com.ixleria.cwf.ui.dialogs;

import com.ixleria.cwf.ui.widgets.ModalDialogTemplate;
import com.ixleria.server.web.ELFunctions;

import org.zkoss.zk.ui.select.annotation.Listen;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zkplus.databind.AnnotateDataBinder;
import org.zkoss.zul.Button;
import org.zkoss.zul.Window;

public class AboutDialog extends ModalDialogTemplate {
    private static final long serialVersionUID = 1L;

    public static final String ZUL_URL = "/dialogs/aboutDialog.zul";

    @Wire
    Button closeButton;

    protected AnnotateDataBinder binder;

    /* (non-Javadoc)
     * @see com.ixleria.cwf.ui.widgets.ModalDialogTemplate#doAfterCompose(org.zkoss.zul.Window)
     */
    @Override
    public void doAfterCompose(Window comp) throws Exception {
        super.doAfterCompose(comp);
        closeButton.setFocus(true);
        binder = new AnnotateDataBinder(getSelf());
        binder.bindBean("versionString", "2.1.1.530");
        binder.bindBean("buildDateString", "(2015/04/24 15:11)");
        binder.bindBean("vendorWebsiteString", "http://www.vendor.example");
        binder.bindBean("vendorWebsiteLabel", ELFunctions.getLabel("Labels.visit") + " " + "http://www.vendor.example");
        // Runs after every bindBean call, because it copies the bound values into the page's
        // components.
        binder.loadAll();
    }

    @Listen("onClick = #closeButton")
    public void closeEventHandler() {
        getSelf().detach();
    }
}
