package com.ixleria.cwf.ui.dialogs;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zul.Window;

public class CustomizeDashboardDialog {
    
    /**
     * Predefined location of the customize dashboard dialog box
     */
    private static final String ZUL_FILE = "/dialogs/customizeDashboard.zul";    
    
    /**
     * Open the customize dashboard popup
     * 
     */
    public void showDialogbox() {
        // Passing null as parent creates a top-level window that is shown as a highlighted popup;
        // the dialog holds no state of its own.
        Window win = (Window) Executions.createComponents(ZUL_FILE, null, null);
        win.doHighlighted();
    }    

}
