/*
 * Opens the product management page as a highlighted window, handing it the given product list
 * under the argument name "obj".
 */
package com.ixleria.cwf.ui.dialogs;

import com.ixleria.cwf.model.Product;

import java.util.HashMap;
import java.util.List;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zul.Window;

public class ProductsDialog
{
	private static final String ZUL_FILE = "/dialogs/manageProductsMVVM.zul";
	
	public void showDialogbox(List<Product> products)
	{
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("obj", products);
		Window dialog = (Window)Executions.createComponents(ZUL_FILE, null, args);
		dialog.doHighlighted();
	}
}
