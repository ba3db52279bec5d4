/*
 * Opens the user management page as a highlighted window, handing it the given user permissions
 * under the argument name "obj" for that page to read.
 */
package com.ixleria.cwf.ui.dialogs;

import com.ixleria.core.user.UserPermission;

import java.util.HashMap;
import java.util.List;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zul.Window;

public class UserManagementDialog
{
    private static final String ZUL_FILE = "/dialogs/manageUsersMVVMDialog.zul";
    
    public void showDialogbox(List<UserPermission> users)
    {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("obj", users);
        Window dialog = (Window)Executions.createComponents(ZUL_FILE, null, args);
        dialog.doHighlighted();
    }
}
