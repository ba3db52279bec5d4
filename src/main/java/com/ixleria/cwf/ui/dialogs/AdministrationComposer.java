package com.ixleria.cwf.ui.dialogs;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.core.facade.CoreInstanceFacade;
import com.ixleria.core.user.UserPermission;
import com.ixleria.cwf.model.CoreInstance;
import com.ixleria.cwf.model.Product;

import java.util.List;

import org.zkoss.zk.ui.select.SelectorComposer;
import org.zkoss.zk.ui.select.annotation.Listen;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zul.A;
import org.zkoss.zul.Window;

/**
 * This class is the UI binder object to support logic on the zul page
 * 
 *
 */
public class AdministrationComposer extends SelectorComposer<Window> {

    /**
     * This field denotes the serial version id
     */
    private static final long serialVersionUID = 1L;

    /**
     * Label hyperlink to open manage instance tab
     */
    @Wire
    public A lnkManageInstances;

    /**
     * This is an cached list of registered instance object
     */
    private List<CoreInstance> registeredInstances;

    /**
     * Local cache of products
     */
    private List<Product> products;
    
    /**
     * Local cached of registered users
     */
    private List<UserPermission> users;

    /*
     * (non-Javadoc)
     * 
     * @see org.zkoss.zk.ui.select.SelectorComposer#doAfterCompose(org.zkoss.zk.ui.Component)
     */
    @Override
    public void doAfterCompose(Window comp) throws Exception {
        // Wiring must finish before loading data, since the link handlers rely on the cached
        // lists.
        super.doAfterCompose(comp);
        loadData();
    }

    /**
     * <p>
     * Load the data required to populate the administration screen
     * </p>
     * 
     * @throws RestException
     *             if unable to load data
     */
    protected void loadData() throws RestException {
        // load the data
        registeredInstances = CoreInstanceFacade.getCoreInstances();
        // Lists are fetched once when the page is composed; the dialogs opened later get this
        // snapshot, not fresh data.
        products = CoreRestClient.getInstance().getProducts();
        users = CoreRestClient.getInstance().getUsers();        
    }

    /**
     * <p>
     * Open instances tab
     * </p>
     */
    @Listen("onClick = #lnkManageInstances")
    public void openInstancesDialog() {
        // The cached list is passed as is, so it is null if loadData failed before this point.
        new InstanceDialog().showDialogbox(this.registeredInstances);
    }

    /**
     * <p>
     * Open products tab
     * </p>
     */
    @Listen("onClick = #lnkManageProducts")
    public void openProductsDialog() {
        new ProductsDialog().showDialogbox(this.products);
    }

    @Listen("onClick = #lnkManageUsers")
    public void openUserManagementDialog() {
        new UserManagementDialog().showDialogbox(this.users);
    }    
    
    @Listen("onClick = #lnkCustomizeDbaDashboard")
    public void openCustomizeDashboardDialog() {
        new CustomizeDashboardDialog().showDialogbox();
    }

    @Listen("onClick = #lnkCustomizeTabOrder")
    public void openCustomizeTabOrderDialog() {
        new CustomizeTabOrderDialog().showDialogbox();
    }
}
