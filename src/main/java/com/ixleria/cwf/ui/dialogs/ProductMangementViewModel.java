/*
 * Backs the product management dialog as a ZK MVVM view model. init fetches all products through
 * the REST client, sets the help address and raises the close-link focus flag, and the page reads
 * these through the getters. The edit and unregister commands both call init again, so products is
 * fetched anew and @NotifyChange then makes the page redraw the list.
 */
package com.ixleria.cwf.ui.dialogs;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.cwf.model.Product;
import com.ixleria.server.web.WebUtil;

import java.util.HashMap;
import java.util.List;

import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zul.Window;

public class ProductMangementViewModel
{

    @Init
    public void init() throws Exception
    {

        products = CoreRestClient.getInstance().getAllProducts();
        help = "http://wiki.example/display/dashboard";
        doCloseLinkFocus();
    }

    private String help;


    public String getHelp()
    {
        return help;
    }

    private List<Product> products;
    private boolean isCloseLinkFocus;


    public void setProducts(List<Product> products)
    {
        this.products = products;
    }

    public List<Product> getProducts()
    {
        return products;
    }

    public boolean getCloseLinkFocus()
    {
        return this.isCloseLinkFocus;
    }

    public void doCloseLinkFocus()
    {
        this.isCloseLinkFocus = true;
    }

    @Command
    public void close(@BindingParam("comp") Window comp)
    {
        comp.detach();
    }


    @Command
    @NotifyChange("products")
    public void editSelectedProduct(@BindingParam("productId") final int productId) throws Exception
    {
        // Product id 1 is refused with an alert, and no edit dialog opens for it.
        if (productId == 1)
        {
            WebUtil.showAlertBoxWithOutIcon("Labels.edit-dashboard-credentials", "Labels.error");
            return;
        }

        Product toBeEdited = null;
        // The loop does not stop at a match, so with duplicate ids the last one wins. With no
        // match the dialog receives a null product.
        for (Product product : products)
        {
            if (product.getProductId() == productId)
            {
                toBeEdited = product;
            }
        }
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("product", toBeEdited);
        Window dialog = (Window) Executions.createComponents(EditProductDialog.ZUL_URL, null, args);
        dialog.doModal();
        init();

    }

    @Command
    @NotifyChange("products")
    public void unregisterProduct(@BindingParam("productId") int productId) throws RestException
    {
        // The dashboard's product id is read from the first entry of this lookup.
        List<Product> instanceList = CoreRestClient.getInstance().getProductInstances("IxleriaDashboard", "2.1.1.530", "firstinstance");
        int dashboardProductId = instanceList.get(0).getProductId();
        
        // Removal is refused when it would leave no product or would remove the dashboard itself.
        // For example, with products 1 and 5 and dashboard id 1, unregistering 1 is refused while
        // 5 goes on to the confirmation.
        if (products.size() == 1 || productId == dashboardProductId)
        {
            WebUtil.showAlertBoxWithOutIcon("Messages.error-dashboard-remove", "Labels.error");

        }
        else
        {
            boolean isConfirmed = WebUtil.showConfirmationBox("Messages.product-remove-confirmation-message",
                "Messages.product-remove-confirmation-title");
            if (isConfirmed)
            {
                try
                {
                    CoreRestClient.getInstance().unRegisterSpecifiedProduct(productId);
                    // After a successful unregister the list is reloaded and an instance refresh
                    // event is fired. A failure in any of these steps shows one generic alert.
                    init();
                    WebUtil.triggerInstanceRefreshEvent();
                }
                catch (Exception exp)
                {
                    WebUtil.showAlertBoxWithOutIcon("Labels.administration-failed-remove-product", "Labels.error");
                }
            }
        }
    }


}
