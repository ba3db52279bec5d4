/*
 * Opens the instance-management page as a highlighted window, passing the instance list under the
 * "obj" argument key for that page to read.
 */
package com.ixleria.cwf.ui.dialogs;

import com.ixleria.cwf.model.CoreInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zul.Window;

public class InstanceDialog {

	private static final String ZUL_FILE = "/dialogs/manageInstances.zul";

	public void showDialogbox(List<CoreInstance> instances) {

		Map<String, List<CoreInstance>> args = new HashMap<>();
		args.put("obj", instances);
		Window windowDialog = (Window) Executions.createComponents(ZUL_FILE, null, args);
		windowDialog.doHighlighted();

	}

}
