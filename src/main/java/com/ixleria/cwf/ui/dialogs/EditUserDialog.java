/*
 * Creates a user and grants that user one permission from a ZK dialog. On compose it reads the
 * operation, roles and products from the window's creation arguments. It keeps only the products
 * the session user may administer, binds them for the page and disables role choice. Choosing a
 * product rebuilds the role list and enables it, and choosing a role records its id. Save checks
 * the user name, creates the user through the REST client, assigns the chosen role and product,
 * then detaches the window.
 */
package com.ixleria.cwf.ui.dialogs;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.core.user.CreateUser;
import com.ixleria.core.user.Permission;
import com.ixleria.core.user.User;
import com.ixleria.cwf.model.Product;
import com.ixleria.cwf.model.Role;
import com.ixleria.server.web.ELFunctions;
import com.ixleria.server.web.WebUtil;
import com.ixleria.server.web.session.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.zkoss.zhtml.A;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.select.SelectorComposer;
import org.zkoss.zk.ui.select.annotation.Listen;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zkplus.databind.AnnotateDataBinder;
import org.zkoss.zul.Button;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class EditUserDialog extends SelectorComposer<Window> {
    private static final long    serialVersionUID      = 1L;
    public static final String   ZUL_URL               = "/dialogs/editUserMVVMDialog.zul";
    public static final String   EMAIL_CONSTRAINT      = "((^$)|(^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$))";

    protected HashMap<String, Object> args;
    /**
     * Stays Unknown unless an 'operation' argument is passed; it is bound for the page as
     * 'operation'.
     */
    protected Operation          operation             = Operation.Unknown;
    protected int                     applicationId;

    protected AnnotateDataBinder binder                = null;

    @Wire
    protected Label             titleLabel;
    @Wire
    protected Textbox           userNameTextBox;
    @Wire
    protected Label             userNameTextBoxErrorMessage;
    protected Label             errmsg;

    @Wire
    protected Button            addButton;
    @Wire
    protected Button            saveButton;
    @Wire
    protected Button            closeCancelButton;
    @Wire
    protected Textbox           userEmailTextBox;
    @Wire
    protected Combobox          rolesCombobox;
    @Wire
    protected Combobox          productsCombobox;

    @Wire
    protected A                 closeLink;



	/**
	 * Null until a product is chosen; the roles combobox stays disabled until then, so
	 * setSelectedRole reads it only after setSelectedProduct has filled it.
	 */
	private ListModelList<Role> rolesModel;
	private ListModelList<Product> productsModel;

	
	private List<Product> products;
    private List<Role> roles;
    
    
    

	HashMap<Integer, List<Integer>> productRole = new HashMap<Integer, List<Integer>>();
	/**
	 * Both ids stay 0 until a role and a product are chosen, and save puts them into the
	 * Permission as they stand.
	 */
	int selectedRole;
	int selectedProduct;
    
    
    private User currentUser;
    
	@Override
	public void doAfterCompose(Window window) throws Exception {
		super.doAfterCompose(window);
		this.currentUser = SessionUtil.getCurrentUser();
		
		// Arguments come from the map given when the window was created, unless args was already
		// set; each key is optional.
		if (this.args == null)
			this.args = (HashMap) Executions.getCurrent().getArg();
		if (this.args.containsKey("operation"))
			this.operation = (Operation) this.args.get("operation");
		if (this.args.containsKey("roles"))
        	this.roles = (List<Role>)this.args.get("roles");
        if (this.args.containsKey("products"))
        	this.products = (List<Product>)this.args.get("products");
		
		
		
		// ZK reads a constraint of the form /regex/: message, so a non-matching address is
		// rejected with the localized message.
		this.userEmailTextBox.setConstraint("/" + EMAIL_CONSTRAINT + "/: " + ELFunctions.getMessage("Messages.UI.email-address-is-invalid"));
		this.rolesCombobox.setDisabled(true);
		
		// filterProducts iterates this list, so a 'products' argument has to be passed.
		this.products = filterProducts(products);


		// The binder publishes the filtered products and the operation as 'products' and
		// 'operation' for the page's annotations, and loadAll pushes them into the components.
		binder = new AnnotateDataBinder(window);
		productsModel = new ListModelList<Product>(this.products);
		binder.bindBean("products", productsModel);
		binder.bindBean("operation", operation);
		binder.loadAll();

		this.userNameTextBox.setFocus(true);
	}
	
	
	
	/**
	 * filter the products depending on the admin privilege - if is a core admin show all products, otherwise show only the products the user administers.
	 */
	private List<Product> filterProducts(List<Product> products) {
		List<Product> filteredProducts = new ArrayList<Product>();
		
		// Core admins get a copy of the whole list; others keep a product only if they administer
		// it by both name and instance name.
		if(this.currentUser.isCoreAdmin()) {
			filteredProducts.addAll(products);
		}else {
			for(Product product: products) {
				if(this.currentUser.isProductAdmin(product.getName(), product.getInstanceName())) {
					filteredProducts.add(product);
				}
			}
		}
		
		return filteredProducts;
	}
	
	// the core product offers only core roles, every other product only product roles
	private List<Role> filterRoleBasedOnProduct(List<Role> roles, Product product){
		// Roles are removed from a copy while the original is iterated, which avoids a
		// ConcurrentModificationException and leaves the caller's list unchanged.
		List<Role> filteredRoles = new ArrayList<Role>(roles);
		
		
		// Only the "IxleriaCWF" product keeps core roles; any other name drops the core ones.
		if(product.getName().equals("IxleriaCWF")) {
			for(Role role: roles) {
				String roleName = role.getRoleName();
				if(roleName.equals("ProductAdministrator") || roleName.equals("ProductGuest") || roleName.equals("ProductUser")) {
					filteredRoles.remove(role);
				}
			}
		}else {
			for(Role role: roles) {
				String roleName = role.getRoleName();
				if(roleName.equals("CoreAdministrator") || roleName.equals("CoreGuest")) {
					filteredRoles.remove(role);
				}
			}
		}
		return filteredRoles;
		
	}

	@Listen("onClick = button#cancelButton")
	public void closeEventHandler() {
		this.getSelf().detach();
	}



	@Listen("onClick = a#closeLink")
	public void closeWindow() {
		this.getSelf().detach();

	}
	
	
	 

    @Listen("onChange = #rolesCombobox")
    public void setSelectedRole() {
       
    	// The index is a position in rolesModel, the model set on the combobox; -1 means no entry
    	// is selected, and the previous selectedRole is kept.
    	int i = this.rolesCombobox.getSelectedIndex();

    	if(i != -1) {
            Role role = this.rolesModel.get(i);
            this.selectedRole = role.getRoleId();
    	}
    	
    	
    }
    
    

    @Listen("onChange = #productsCombobox")
    public void setSelectedProduct() {
    	int i = this.productsCombobox.getSelectedIndex();
    	if(i != -1) {
    		Product product = this.productsModel.get(i);
            this.selectedProduct = product.getProductId();
            List<Role>rolesTemp=filterRoleBasedOnProduct(this.roles,product);
            // The role list is rebuilt on every product change, and a role is picked again for it.
            this.selectedRole = 0;
            this.rolesModel = new ListModelList<Role>(rolesTemp);
    		this.rolesCombobox.setModel(this.rolesModel);
    		this.rolesCombobox.setDisabled(false);
    		
    	}else {
    		// With no product selected the role list is disabled again, while selectedProduct
    		// keeps its last value.
    		this.rolesCombobox.setDisabled(true);
    	}
    	
    }


	@Listen("onClick = button#saveButton")
	public void save() {
		
		String account = this.userNameTextBox.getText();

		// The check returns false or throws WrongValueException, so an empty name stops save here
		// and ZK shows the message at the error label.
		if(this.checkEmptyUserNameTextBox() == false) {
			// userId is -1 when creation failed; the dialog then stays open.
			int userId = this.createUser(account);
			if (userId == -1) {
				return;
			}
			
			Permission p = new Permission();
			
			p.setRoleid(this.selectedRole);
			p.setProductid(this.selectedProduct);
			p.setUserid(userId);
			this.assignPermission(p);

			// The dialog closes after the permission call; a failure is shown first.
			this.closeWindow();
		}
		
		
	}
	
	
	// assign the permission, failures are shown
	private void assignPermission(Permission p) {
		try {
			CoreRestClient.getInstance().assignPermission(p);
			
		}
		catch (Exception ex) {
			WebUtil.showErrorBox(ex, "Messages.permission.not.assigned");
		}
	}
	
	// create the user, returns -1 if the creation failed, which is shown
	private int createUser(String account) {
		CreateUser c=new CreateUser();
		c.setAccount(account);
		c.setType("U");
		int newUserId=-1;
		try {
			// Any exception from the REST call, including one from a null response, leaves
			// newUserId at -1 after the error box is shown.
			newUserId=CoreRestClient.getInstance().createUser(c).getUserID();
		}
		catch (Exception ex) {
			WebUtil.showErrorBox(ex, "Messages.user.not.saved");
		}
		return newUserId;
	}

    
    
    
    /**
     * Runs on blur and from save; it never returns true, because the empty case throws instead.
     */
    @Listen("onBlur = #userNameTextBox")
	public boolean checkEmptyUserNameTextBox() throws WrongValueException {
		if(this.userNameTextBox.getText().isEmpty()) {
			throw new WrongValueException(userNameTextBoxErrorMessage, "You cannot leave this field empty");
		}else {
			return false;
		}

	}

    
    

	/**
	 * Unknown is the default when no 'operation' argument is given.
	 */
	public enum Operation
	{
		Add, Edit, Unknown
	}
	
}
