/*
 * Backs a ZK MVVM dialog that either creates a user account with product and role permissions or
 * edits an existing user's permissions and enabled flag, using CoreRestClient for every server
 * call. ZK runs init before afterCompose: init loads products and roles, and afterCompose then
 * picks edit mode (an "editUser" argument) or add mode. Each ProductRole row pairs one product
 * with one role, and the inner class reads the outer roles list and DASHBOARD_PRODUCT_ID to narrow
 * the roles a row offers. save turns the rows into a new user plus one permission per row, while
 * update sends the existing permissions and the new rows together as one update.
 */
package com.ixleria.cwf.ui.dialogs;

import com.ixleria.common.Utility;
import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.core.user.CreateUser;
import com.ixleria.core.user.Permission;
import com.ixleria.core.user.User;
import com.ixleria.core.user.UserAlreadyExistException;
import com.ixleria.core.user.UserDoesNotExistException;
import com.ixleria.cwf.model.Product;
import com.ixleria.cwf.model.Role;
import com.ixleria.cwf.model.UpdateUser;
import com.ixleria.cwf.model.UpdateUserPermissions;
import com.ixleria.server.web.ELFunctions;
import com.ixleria.server.web.WebUtil;
import com.ixleria.server.web.session.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.zkoss.bind.annotation.AfterCompose;
import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.ContextParam;
import org.zkoss.bind.annotation.ContextType;
import org.zkoss.bind.annotation.DependsOn;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.select.Selectors;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class EditUserMVVMDialog {

	protected static final Logger log = Logger.getLogger(EditUserMVVMDialog.class);

	/**
	 * Replaced in init by the "operation" argument, which is null when the caller passes none.
	 */
	protected Operation operation = Operation.Unknown;
	private User selectedUser;
	private List<Product> userProducts = new ArrayList<>();
	/**
	 * Products the edited user has no permission on; falls back to the whole products list when
	 * that would be empty, and seeds the rows added in edit mode.
	 */
	private List<Product> nonUserProducts = new ArrayList<>();
	private final List<Role> userRoles = new ArrayList<>();
	/**
	 * True once afterCompose finds an "editUser" argument; addMore then draws from nonUserProducts
	 * instead of products.
	 */
	private Boolean editUserFunctionality = false;
	private Boolean addMoreFunctionality = false;
	/**
	 * Set to true when the last permission of the edited user is deleted.
	 */
	private Boolean isDisabled = false;
	private Boolean isAddMoreVisible;
	/**
	 * Sent as the enabled flag in update; in edit mode it starts from the edited user.
	 */
	private Boolean isUserEnabled = true;
	private boolean isUserNameFocus;
	@Wire
	private Checkbox disableuserbox;
	private List<Permission> userPermissions;

	/**
	 * Slash-delimited pattern that accepts either an empty value or an address of the form
	 * local@domain ending in a dot and at least two letters.
	 */
	private final String emailConstraint = "/((^$)|(^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$))/";
	/**
	 * One or more letters, digits, underscores or hyphens, a backslash, then one or more of the
	 * same, as in a DOMAIN\name account.
	 */
	private final String domainConstraint = "[A-Za-z0-9_\\-]+\\\\[A-Za-z0-9_\\-]+";

	List<Product> selectedProduct = new ArrayList<>();

	public enum Operation {
		Add, Edit, Unknown
	};

	@AfterCompose
	public void afterCompose(@ContextParam(ContextType.VIEW) Component view) throws RestException {
		// Wiring has to happen first, because disableuserbox is used below.
		Selectors.wireComponents(view, this, false);
		Selectors.wireEventListeners(view, this);
		HashMap arg = (HashMap) Executions.getCurrent().getArg();
		if (arg.containsKey("editUser")) {
			editUserFunctionality = true;
			selectedUser = (User) arg.get("editUser");
			// When the signed-in account is being edited, the disable checkbox is locked so that
			// account cannot be switched off from this dialog.
			if (selectedUser.getId() == SessionUtil.getCurrentUser().getId()) {
				disableuserbox.setDisabled(true);
			}
			userPermissions = selectedUser.getPermissions();
			account = selectedUser.getAccount();
			email = "user emailId";
			isUserEnabled = selectedUser.isEnabled();
			populateEditUserDetails();
		} else {
			// Add mode starts with one empty row that offers every product.
			productRoles.add(new ProductRole(products, roles));
		}
	}

	/**
	 * Appends a row offering only products that no row has picked yet, matched by name. Example:
	 * products A, B and C, with one row on A and one empty row, leave B and C for the new row.
	 */
	@Command
	@NotifyChange({"productRoles", "isAddMoreVisible", "addMoreFunctionality"})
	public void addMore() {
		List<Product> availableProducts;
		if (editUserFunctionality) {
			availableProducts = filterProducts(productRoles, nonUserProducts);
		} else {
			availableProducts = filterProducts(productRoles, products);
		}
		if (!availableProducts.isEmpty()) {
			isAddMoreVisible = false;
			productRoles.add(new ProductRole(availableProducts, roles));
		} else {
			WebUtil.showAlertBoxWithOutIcon("Labels.no-more-products-available", "Labels.error");
		}
	}

	/**
	 * Adds an extra row in edit mode and disables the button that was pressed, so it runs once.
	 * When userProducts already covers every product (the case where nonUserProducts fell back to
	 * the full list), it only shows an alert.
	 */
	@NotifyChange({"addMoreFunctionality", "productRoles"})
	@Command
	public void addPerm(@BindingParam("comp") Button comp) {
		if (userProducts.containsAll(products)) {
			WebUtil.showAlertBoxWithOutIcon("Labels.no-more-products-available", "Labels.error");
			return;
		}
		addMoreFunctionality = true;
		productRoles.add(new ProductRole(nonUserProducts, roles));
		comp.setDisabled(true);
	}

	/**
	 * Logs and rethrows, so a failing assignment ends the loop in save and reaches its generic
	 * catch.
	 */
	private void assignPermission(Permission permission) throws RestException {
		try {
			CoreRestClient.getInstance().assignPermission(permission);
		}
		catch (Exception e) {
			log.error(e);
			throw e;
		}
	}

	/**
	 * Only its type is used: assignUserType stores the type code here and createUser copies it
	 * into a fresh CreateUser, so assignUserType must run before save for a type to be sent.
	 */
	CreateUser user = new CreateUser();

	/**
	 * Maps the radio choice and the checkbox to a one-letter type: User gives "U", or "N" when
	 * checked; Group gives "G", or "M" when checked. Any other radio value leaves the type
	 * unchanged.
	 */
	@Command
	public void assignUserType(@BindingParam("comp") Checkbox isLockedOut, @BindingParam("comp1") Radiogroup radioGroup) {
		if (radioGroup.getSelectedItem().getValue().equals("User")) {
			if (isLockedOut.isChecked()) {
				user.setType("N");
			} else {
				user.setType("U");
			}
		} else if (radioGroup.getSelectedItem().getValue().equals("Group")) {
			if (isLockedOut.isChecked()) {
				user.setType("M");
			} else {
				user.setType("G");
			}
		}
	}

	/**
	 * Shows the add-more control only while selectedProduct holds fewer entries than products.
	 */
	@Command
	@NotifyChange({"isAddMoreVisible"})
	public void changeVisibility() {
		if (products.size() <= selectedProduct.size()) {
			isAddMoreVisible = false;
		} else {
			isAddMoreVisible = true;
		}
	}

	@Command
	public void close(@BindingParam("comp") Window popup) {
		popup.detach();
	}

	/**
	 * The local CreateUser shadows the field, so the type is read through this.user; the returned
	 * id is used for each permission in save.
	 */
	private int createUser(String account) throws RestException, UserAlreadyExistException, UserDoesNotExistException {
		CreateUser user = new CreateUser();
		user.setAccount(account);
		user.setType(this.user.getType());
		return CoreRestClient.getInstance().createUser(user).getUserID();
	}

	/**
	 * Removes one permission after confirmation, then rebuilds userProducts and nonUserProducts
	 * from what is left. A signed-in user editing their own account may not remove a permission
	 * with the DashboardAdministrator role, so they cannot drop their own admin access here.
	 */
	@NotifyChange({"userPermissions", "isDisabled", "nonUserProducts"})
	@Command
	public void deleteSelectedPermisson(@BindingParam("permissonId") int permissonId) throws RestException {
		if (selectedUser.getId() == SessionUtil.getCurrentUser().getId()) {
			for (Permission permission : userPermissions) {
				if (permission.getId() == permissonId && permission.getRoleid() == dashboardRoleID) {
					WebUtil.showAlertBoxWithOutIcon("Messages.remove-self-admin-permissions", "Labels.error");
					return;
				}
			}
		}
		// Any failure, including the server call, is logged and reported as not removed; the local
		// list changes only after the delete call returns.
		try {
			boolean isDelete = WebUtil.showConfirmationBoxWithIcon("Messages.permissions-delete-confirmation-message",
					"Messages.permissions-delete-confirmation-message-title", "z-msgbox z-msgbox-exclamation", true, (Object) null);
			if (isDelete) {
				CoreRestClient.getInstance().deletePermission(permissonId);
				for (Permission permission : userPermissions) {
					if (permissonId == permission.getId()) {
						// Break right after remove, because continuing the for-each over the
						// changed list would throw ConcurrentModificationException.
						userPermissions.remove(permission);
						break;
					}
				}
				// Both lists are replaced before repopulating, since populateEditUserDetails only
				// appends to them.
				nonUserProducts = new ArrayList<Product>();
				userProducts = new ArrayList<Product>();
				populateEditUserDetails();
				if(userPermissions.isEmpty()){
					isDisabled=true;
				}
			}
		}
		catch (Exception e) {
			log.error(e);
			WebUtil.showAlertBoxWithOutIcon("Messages.permission.not.removed", "Labels.error");
		}
	}

	/**
	 * Returns the products whose name matches no product already chosen in a row, in their
	 * original order; rows with no product yet are ignored.
	 */
	private List<Product> filterProducts(List<ProductRole> productRoles, List<Product> products) {
		List<Product> filteredProducts = new ArrayList<>();
		List<Product> selectedProducts = new ArrayList<>();
		for (ProductRole permission : productRoles) {
			if (permission.getProduct() != null) {
				selectedProducts.add(permission.getProduct());
			}
		}
		for (Product product : products) {
			boolean isFound = false;
			for (Product p : selectedProducts) {
				if (product.getName().equals(p.getName())) {
					isFound = true;
				}
			}
			if (!isFound) {
				filteredProducts.add(product);
			}

		}
		return filteredProducts;
	}

	public String getAccount() {
		return account;
	}

	public Boolean getAddMoreFunctionality() {
		return addMoreFunctionality;
	}

	public Boolean getEdit() {
		return editUserFunctionality;
	}

	public Boolean getEditUserFunctionality() {
		return editUserFunctionality;
	}

	public String getEmail() {
		return email;
	}

	public String getHelp() {
		return help;
	}

	public boolean getInviteViaMail() {
		return inviteViaMail;
	}

	public Boolean getIsAddMoreVisible() {
		return isAddMoreVisible;
	}

	public Boolean getIsDisabled() {
		return isDisabled;
	}

	public Boolean getIsUserEnabled() {
		return isUserEnabled;
	}

	public void setIsUserEnabled(Boolean isUserEnabled) {
		this.isUserEnabled = isUserEnabled;
	}

	public List<ProductRole> getProductRoles() {
		return productRoles;
	}

	public List<Product> getProducts() {
		return products;
	}

	public List<Role> getRoles() {
		return roles;
	}

	public List<Permission> getUserPermissions() {
		return userPermissions;
	}

	public int DASHBOARD_PRODUCT_ID;

	/**
	 * Loads what afterCompose and each ProductRole need: the dashboard product id from the first
	 * listed instance (get(0) throws if there is none), all products, all roles and
	 * dashboardRoleID.
	 */
	@Init
	public void init() throws Exception {
		HashMap arg = (HashMap) Executions.getCurrent().getArg();
		doFocusUserName();
		productRoles = new ArrayList<>();
		operation = (Operation) arg.get("operation");
		DASHBOARD_PRODUCT_ID = CoreRestClient.getInstance().getProductInstances("IxleriaDashboard", "2.1.1.530", "firstinstance").get(0).getProductId();
		products = CoreRestClient.getInstance().getAllProducts();
		roles = CoreRestClient.getInstance().getRoles();
		productRoles = new ArrayList<>();
		help = "http://wiki.vendor.example/display/dashboard";
		// If several roles share this name, the last one wins; if there is none, dashboardRoleID
		// keeps 0.
		for (Role role : roles) {
			if (role.getRoleName().equals("DashboardAdministrator")) {
				dashboardRoleID = role.getRoleId();
			}
		}
	}

	/**
	 * Copies the checkbox state into inviteViaMail. Unchecking also clears any error or busy mark
	 * on the email box, since save checks that box only when the flag is set.
	 */
	@Command
	public void inviteUserMail(@BindingParam("comp") Checkbox b, @BindingParam("emailTextBox") Textbox textbox) {
		setInviteViaMail(false);
		if (b.isChecked()) {
			setInviteViaMail(true);
		} else {
			Clients.clearWrongValue(textbox);
			Clients.clearBusy(textbox);
		}
	}

	public boolean isValidProduct(ProductRole productRole) {
		return true;
	}

	/**
	 * A role can be picked only after the row has a product.
	 */
	public boolean isValidRole(ProductRole productRole) {
		if (productRole.getProduct() != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks the account name as it is typed: empty input, or input that doesn't match
	 * domainConstraint, raises a WrongValueException that ZK shows on the box. The old error is
	 * cleared first so that a corrected value loses it.
	 */
	@Command
	public void onChangingUserNameTextBox(@BindingParam("val") String val, @BindingParam("comp") Textbox eventTarget) throws WrongValueException {
		Clients.clearWrongValue(eventTarget);
		if (val == null || val.isEmpty()) {
			throw new WrongValueException(eventTarget, ELFunctions.getMessage("Labels.user-name-can-not-be-empty"));
		} else if (!Utility.isMatchingRegex(val, domainConstraint)) {
			throw new WrongValueException(eventTarget, ELFunctions.getMessage("Labels.user-domain-can-not-be-empty"));
		}
	}

	/**
	 * Only unchecking is handled here; checking the box again leaves isUserEnabled false unless
	 * the binding sets it through setIsUserEnabled.
	 */
	@Command
	public void disableUser(@BindingParam("comp") Checkbox b) {
		if (!b.isChecked()) {
			isUserEnabled = false;
		} 
	}

	/**
	 * For each permission, adds the first product and the first role with matching ids, then
	 * collects the products missing from userProducts. Example: products 1, 2 and 3 with
	 * permissions on 1 and 3 give userProducts [1, 3] and nonUserProducts [2]; permissions on all
	 * three make nonUserProducts the products list itself.
	 */
	public void populateEditUserDetails() throws RestException {
		for (Permission permission : userPermissions) {

			for (Product product : products) {
				if (permission.getProductid() == product.getProductId()) {
					userProducts.add(product);
					break;
				}
			}
			for (Role role : roles) {
				if (permission.getRoleid() == role.getRoleId()) {
					userRoles.add(role);
					break;
				}
			}

		}
		for (Product product : products) {
			// indexOf relies on Product.equals, while filterProducts matches by name.
			if (userProducts.indexOf(product) < 0) {
				nonUserProducts.add(product);
			}
		}
		if (nonUserProducts.isEmpty()) {
			nonUserProducts = products;
		}
	}

	/**
	 * Creates the user, then one permission per row, then optionally sends the invite; the dialog
	 * closes only when all of these succeed. The empty-email check throws before the try, so ZK
	 * marks the box instead of showing an alert. Calls already made before a failure are not
	 * undone here.
	 */
	@Command
	public void save(@BindingParam("comp") Window popup, @BindingParam("emailTextBox") Textbox textbox) throws Exception {
		Clients.clearWrongValue(textbox);
		Clients.clearBusy(textbox);
		if (getInviteViaMail() && textbox.getText().isEmpty()) {
			throw new WrongValueException(textbox, ELFunctions.getMessage("Labels.email-address-can-not-be-empty"));
		}
		try {
			int userId = createUser(account);
			for (ProductRole productRole : productRoles) {
				Permission permission = new Permission();
				permission.setUserid(userId);
				permission.setRoleid(productRole.getRole().getRoleId());
				permission.setProductid(productRole.getProduct().getProductId());
				assignPermission(permission);
			}
			if (getInviteViaMail()) {
				Map<String, Object> emailParams = new HashMap<String, Object>();
				Execution execution = Executions.getCurrent();
				String toAddress = textbox.getText();
				String webUrl = execution.getScheme() + "://" + execution.getLocalName() + ":" + execution.getLocalPort();
				emailParams.put("ToList", toAddress);
				emailParams.put("WebUrl", webUrl);
				emailParams.put("FromAddr", "alerts@mailer.example");
				emailParams.put("ReplyToAddr", "noreply@mailer.example");
				emailParams.put("CCList", "");
				CoreRestClient.getInstance().sendInviteMail(emailParams);
			}
			popup.detach();
		} catch (UserDoesNotExistException e) {
			WebUtil.showAlertBoxWithOutIcon("Messages.not-a-vaid-domain-user", "Labels.error");
		} catch (UserAlreadyExistException e) {
			WebUtil.showAlertBoxWithOutIcon("Messages.duplicate-user", "Labels.error");
		} catch (Exception e) {
			WebUtil.showAlertBoxWithOutIcon("Messages.user.not.saved", "Labels.error");
		}
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setAddMoreFunctionality(Boolean addMoreFunctionality) {
		this.addMoreFunctionality = addMoreFunctionality;
	}

	public void setEditUserFunctionality(Boolean editUserFunctionality) {
		this.editUserFunctionality = editUserFunctionality;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setInviteViaMail(boolean inviteViaMail) {
		this.inviteViaMail = inviteViaMail;
	}

	public void setIsDisabled(Boolean isDisabled) {
		this.isDisabled = isDisabled;
	}

	public void setProductRoles(List<ProductRole> productRoles) {
		this.productRoles = productRoles;
	}

	public void setProducts(List<Product> products) {
		this.products = products;
	}

	public void setRoles(List<Role> roles) {
		this.roles = roles;
	}

	public void setUserPermissions(List<Permission> userPermissions) {
		this.userPermissions = userPermissions;
	}

	private List<Product> products;
	private List<Role> roles;
	private String account;
	private boolean inviteViaMail;
	private String email;
	private List<ProductRole> productRoles;
	private String help;
	private int dashboardRoleID;

	public boolean getUserNameFocus() {
		return isUserNameFocus;
	}

	public void doFocusUserName() {
		isUserNameFocus = true;
	}

	/**
	 * Sends the full permission set, the existing permissions plus one per new row, together with
	 * the account and the enabled flag. Refuses when the user would be left with no permissions at
	 * all.
	 */
	@Command
	public void update(@BindingParam("comp") Window popup, @BindingParam("emailTextBox") Textbox emailTextBox) {
		if (userPermissions.isEmpty() && productRoles.size() == 0) {
			WebUtil.showAlertBoxWithOutIcon("Messages.user-with-no-permissions", "Labels.error");
			return;
		}
		List<UpdateUserPermissions> updatedPermissions = new ArrayList<UpdateUserPermissions>();

		for (Permission perm : userPermissions) {
			UpdateUserPermissions permission = new UpdateUserPermissions();
			permission.setProductId(perm.getProductid());
			permission.setRoleId(perm.getRoleid());
			updatedPermissions.add(permission);
		}

		// These are parallel lists: index i of productIds and of roleIds comes from the same row.
		List<Integer> productIds = new ArrayList<Integer>();
		List<Integer> roleIds = new ArrayList<Integer>();
		for (ProductRole productRole : productRoles) {
			// A row without a product or role is refused, and the rows are kept.
			if (productRole.getProduct() == null || productRole.getRole() == null) {
				WebUtil.showAlertBoxWithOutIcon("Messages.user.not.saved", "Labels.error");
				return;
			}
			productIds.add(productRole.getProduct().getProductId());
			roleIds.add(productRole.getRole().getRoleId());
		}
		for (int i = 0; i < productIds.size(); i++) {
			UpdateUserPermissions permission = new UpdateUserPermissions();
			permission.setProductId(productIds.get(i));
			permission.setRoleId(roleIds.get(i));
			updatedPermissions.add(permission);
		}
		// Rows are cleared before the server call, so they are gone even if the update fails.
		productRoles.clear();

		UpdateUser updateUser = new UpdateUser();
		updateUser.setAccount(account);
		updateUser.setPermissions(updatedPermissions);
		updateUser.setIsEnabled(isUserEnabled);
		try {
			CoreRestClient.getInstance().updateUser(selectedUser.getId(), updateUser);
			// The dialog closes only when the success alert returns true.
			if (WebUtil.showAlertBoxWithOutIcon("Messages.user.saved", "Messages.success")) {
				popup.detach();
			}
		}
		catch (UserDoesNotExistException e) {
			log.error(e);
			WebUtil.showAlertBoxWithOutIcon("Messages.not-a-vaid-domain-user", "Labels.error");
		}
		catch (Exception e) {
			log.error(e);
			WebUtil.showAlertBoxWithOutIcon("Messages.user.not.saved", "Labels.error");
		}
	}

	/**
	 * One product and role row of the dialog. It is a non-static inner class so that setProduct
	 * can read the outer roles and DASHBOARD_PRODUCT_ID; allProducts is the list the row offers.
	 */
	public class ProductRole {

		private Product product;
		private Role role;
		private List<Role> allRoles;
		private List<Product> allProducts;
		/**
		 * Stays true until a non-null product is set.
		 */
		private boolean roleToBeDisabled = true;
		private String selectedRole = "";

		@DependsOn({"roleToBeDisabled", "product"})
		public boolean isRoleToBeDisabled() {
			return roleToBeDisabled;
		}

		public void setRoleToBeDisabled(boolean roleToBeDisabled) {
			this.roleToBeDisabled = roleToBeDisabled;
		}

		public String getSelectedRole() {
			return selectedRole;
		}

		public void setSelectedRole(String selectedRole) {
			this.selectedRole = selectedRole;
		}

		@DependsOn("product")
		public boolean isValidRole(Role r) {
			return product != null;
		}

		public ProductRole(List<Product> products, List<Role> roles) {
			this.allProducts = products;
			this.allRoles = roles;
		}

		public Product getProduct() {
			return product;
		}

		/**
		 * Resets selectedRole and rebuilds allRoles from the outer roles, keeping only roles whose
		 * product id is DASHBOARD_PRODUCT_ID. The IxleriaDashboard product gets
		 * DashboardAdministrator and DashboardGuest; any other product gets the remaining roles of
		 * that product id.
		 */
		@NotifyChange({"roleToBeDisabled", "product", "allRoles", "selectedRole"})
		public void setProduct(Product product) {
			// Passing null clears product and selectedRole but leaves roleToBeDisabled and
			// allRoles as they were.
			if (product != null) {
				this.roleToBeDisabled = false;
			}
			this.product = product;
			selectedRole = "";
			if (product == null) {
				return;
			}
			boolean isDashboardProduct = product.getName().equals("IxleriaDashboard");
			boolean isSQLBIProdct = product.getProductNameWithoutInstanceName().equals("SQLBI");
			List<Role> temproleList = new ArrayList<Role>();
			for (Role role : roles) {
				if (role.getProductId() == DASHBOARD_PRODUCT_ID) {
					boolean isDashBoardRole = role.getRoleName().equals("DashboardAdministrator") || role.getRoleName().equals("DashboardGuest");
					if (isDashBoardRole == isDashboardProduct) {
						temproleList.add(role);
					}
				}
				// For products other than SQLBI and IxleriaDashboard, ProductAdministrator and
				// ProductGuest are dropped from the list.
				if (!isSQLBIProdct && !isDashboardProduct && (role.getRoleName().equals("ProductAdministrator") || role.getRoleName().equals("ProductGuest"))) {
					// This runs in the same pass right after the add, so a matching role just
					// added is taken out again; removing a role that was never added does nothing.
					temproleList.remove(role);
				}
			}
			allRoles = temproleList;
		}

		public Role getRole() {
			return role;
		}

		public void setRole(Role role) {
			this.role = role;
		}

		public List<Role> getAllRoles() {
			return allRoles;
		}

		public void setAllRoles(List<Role> allRoles) {
			this.allRoles = allRoles;
		}

		public List<Product> getAllProducts() {
			return allProducts;
		}

		public void setAllProducts(List<Product> allProducts) {
			this.allProducts = allProducts;
		}

		/**
		 * The inverse of isValidRole: true while no product is picked.
		 */
		public boolean isRoleDisabled() {
			return product == null;
		}

	}
}
