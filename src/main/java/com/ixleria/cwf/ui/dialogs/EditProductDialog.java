package com.ixleria.cwf.ui.dialogs;

import com.ixleria.common.Utility;
import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.cwf.model.InstanceAlreadyExistsException;
import com.ixleria.cwf.model.Product;
import com.ixleria.cwf.model.UpdateProduct;
import com.ixleria.server.web.DashboardUtils;
import com.ixleria.server.web.ELFunctions;
import com.ixleria.server.web.WebUtil;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.springframework.security.BadCredentialsException;
import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.Init;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class EditProductDialog {

    protected static final Logger log = Logger.getLogger(EditProductDialog.class);

    /**
     * Default serial version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Predefined location of the ZUL page and the match patterns
     */
    public final static String ZUL_URL = "/dialogs/editProductDialog.zul";
    private final String domainConstraint = "[A-Za-z0-9_\\-]+\\\\[A-Za-z0-9_\\-]+";
    /**
     * The dot is unescaped and so matches any character.
     */
    private final String locationConstraint = "([0-9]{1,3}.){3}([0-9]{1,3})";

    /**
     * Edit Product fields
     */
    private Product product;
    private Product originalProduct;

    /**
     * Help URL String
     */
    private String help;

    /**
     * Close link response on focus
     */
    private boolean isCloseLinkFocus; 

    /**
     * Placeholder shown instead of the stored password.
     */
    private String tempPassword = "**********";
    
    /**
     * Close the ZUL page.
     * 
     * @param comp
     */
    @Command
    public void close(@BindingParam("comp") Window comp) {
        comp.detach();
    }

    /**
     * Return the Help url to get the help page
     * 
     * @return Help URL address
     */
    public String getHelp() {
        return this.help;
    }

    /**
     * To get the Product object here
     * 
     * @return the product object
     */
    public Product getProduct() {
        return this.product;
    }

    /**
     * Get the Link close focus response
     * 
     * @return Boolean value
     */
    public boolean getCloseLinkFocus() {
        return this.isCloseLinkFocus;
    }

    /**
     * Set the Link close focus.
     */
    public void doCloseLinkFocus() {
        this.isCloseLinkFocus = true;
    }

    /**
     * Initialize the property values of the object
     * 
     */
    @Init
    public void init() throws Exception { 

        // The dialog must be opened with a map argument; it is cast without a check.
        @SuppressWarnings("unchecked")
        HashMap<String, Object> arg = (HashMap<String, Object>) Executions.getCurrent().getArg();
        doCloseLinkFocus();

        if (arg.containsKey("product")) {
            this.product = (Product) arg.get("product");
            // The copy keeps the stored values, so blank fields can be restored on save.
            originalProduct = product.clone();
        }

        // The real password is never put on the page; a placeholder shows in its place, and on
        // save it means "unchanged".
        product.setConnectionPassword(tempPassword);
        this.help = "http://wiki.vendor.example/display/dashboard";
    }

    /**
     *  If domain value dont match the constraint - will returns a message which can not be empty. 
     * @param value
     * @param textbox
     * @throws WrongValueException
     */
    @Command
    public void onChangingUserNameTextBox(@BindingParam("val") String value, @BindingParam("comp") Textbox textbox)
            throws WrongValueException {
        Clients.clearWrongValue(textbox);

        // A mismatch throws, which makes ZK mark the textbox as holding a wrong value.
        if (!Utility.isMatchingRegex(value, domainConstraint))
            throw new WrongValueException(textbox, ELFunctions.getMessage("Labels.user-domain-can-not-be-empty"));
    }

    /**
     * Update the product with new information's,
     * 
     * @param window
     */
    @Command
    public void save(@BindingParam("comp") Window window) {

        // This local variable hides the product field; `this.product` is the bound edit model, and
        // `product` is the update request.
        UpdateProduct product = new UpdateProduct();

        product.setLocation(this.product.getLocation());
        product.setConnectionUser(this.product.getConnectingUser());
        product.setShortName(this.product.getShortName());
        product.setConnectionPassword(this.product.getConnectionPassword());
        product.setInstanceName(this.product.getInstanceName());

        // The flag is set before the request is sent, so it is set even when the update fails.
        Sessions.getCurrent().setAttribute("InvalidateCacheProduct", true);
        
        // A blank field is sent as null, which leaves that value unchanged on the server. The edit
        // model is also restored from the original so the page never shows a blank.
        if (this.product.getLocation().isEmpty()) {
            product.setLocation(null);
            this.product.setLocation(originalProduct.getLocation());
        }
        if (this.product.getConnectingUser().isEmpty()) {
            product.setConnectionUser(null);
            this.product.setConnectingUser(originalProduct.getConnectingUser());
        }
        // The password is also treated as unchanged when the placeholder was left as it was.
        if (this.product.getConnectionPassword().isEmpty() || (this.product.getConnectionPassword().equals(tempPassword))) {
            product.setConnectionPassword(null);
            this.product.setConnectionPassword(originalProduct.getConnectionPassword());
        }
        if (this.product.getInstanceName().isEmpty()) {
            product.setInstanceName(null);
            this.product.setInstanceName(originalProduct.getInstanceName());
        }
        if (this.product.getShortName().isEmpty()) {
            product.setShortName(null);
            this.product.setShortName(originalProduct.getShortName());
        }

        try {
            updateProduct(window, product);
            // Session attributes are cleared only after a successful update.
            DashboardUtils.removeSessionAttributes();
        } catch (BadCredentialsException ex) {
            // product credential is not valid
            WebUtil.showAlertBoxWithOutIcon("Labels.invalid-credentials", "Labels.error");
        } catch (InstanceAlreadyExistsException ex) {
            WebUtil.showAlertBoxWithOutIcon("Labels.product-instance-exists", "Labels.error");
        } catch (RestException ex) {
            // generate the alert message
            WebUtil.showAlertBoxWithOutIcon("Messages.product.not.saved", "Labels.error");
        }
    }

    /**
     * 
     * @param window
     * @param product
     * @throws RestException
     * @throws InstanceAlreadyExistsException
     */
    private void updateProduct(Window window, UpdateProduct product) throws RestException,
            InstanceAlreadyExistsException {
        // The refresh event and the detach run only when this call does not throw, so a failed
        // save keeps the dialog open for another try.
        saveProduct(this.product.getProductId(), product);

        // send a refresh
         WebUtil.triggerInstanceRefreshEvent();

        window.detach();
    }
   /**
    * 
    * @param id
    * @param product
    * @throws RestException
    * @throws InstanceAlreadyExistsException
    */
    private void saveProduct(int id, UpdateProduct product) throws RestException, InstanceAlreadyExistsException {
        try {
            CoreRestClient.getInstance().updateSpecificProduct(id, product);
        } catch (Exception ex) {
            log.error(ex);
            // The exception is rethrown after logging so that save can choose the alert to show.
            throw ex;
        }
    }

    public void setProduct(Product product) {
        this.product = product;
    }
}
