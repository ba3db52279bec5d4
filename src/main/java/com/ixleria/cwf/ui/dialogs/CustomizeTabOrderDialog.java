package com.ixleria.cwf.ui.dialogs;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zul.Window;

public class CustomizeTabOrderDialog {
    
    /**
     * Predefined location of the customize tab dialog box
     */
    private static final String ZUL_FILE = "/dialogs/customizeTabOrder.zul";
    
   
    /**
     * Open the customize tab order popup
     * 
     */
    public void showDialogbox() {
        Window win = (Window) Executions.createComponents(ZUL_FILE, null, null);
        win.doHighlighted();
    }
    

}
