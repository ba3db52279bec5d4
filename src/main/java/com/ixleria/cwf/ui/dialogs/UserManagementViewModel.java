/*
 * Backs a user list dialog through ZK data binding. init loads users with permissions through the
 * REST client, clears each user's permission-update lock, turns on close-link focus and sets the
 * help link. The add and edit commands open the user edit dialog modally and then call init again,
 * so the bound list is fetched anew. Delete refuses to remove the only listed user or the
 * logged-in user, asks for confirmation, deletes through the facade and then drops the rows from
 * the local list.
 */
package com.ixleria.cwf.ui.dialogs;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.core.facade.UserFacade;
import com.ixleria.core.user.User;
import com.ixleria.server.web.WebUtil;
import com.ixleria.server.web.session.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.DependsOn;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zul.Window;

@SuppressWarnings("unchecked")
public class UserManagementViewModel {

	private List<User> users;
	private String help;
	// Whether the close link should receive focus on the page
	private boolean isCloseLinkFocus;

	protected static final Logger log = Logger.getLogger(UserManagementViewModel.class);

	private boolean inOnClickEvent = false;

	@SuppressWarnings("deprecation")
	@Init
	public void init() throws Exception {
		
		// Each call replaces the whole list, so commands that rerun init discard any local changes
		// to it.
		users = CoreRestClient.getInstance().getUsersWithPermission();
		getAdminUsers();
		doCloseLinkFocus();
		help = "http://wiki.example/display/dashboard";
		
	}
	
	@DependsOn("users")
	public void getAdminUsers() {
		List<User> adminUsers = new ArrayList<User>();
		// Resets the disallow-permission-updates flag to false on every loaded user before the
		// dialog shows them.
		for (User user : users) {
			user.setDisAllowPermissionUpdates(false);
			if (user.isCoreAdmin()) {
				adminUsers.add(user);
			}
		}
		
	}

	public String getHelp() {
		return help;
	}

	public List<User> getUsers() {
		return users;
	}

	@NotifyChange(value = { "isEditEnabled", "users" })
	public void setUsers(List<User> users) {
		this.users = users;
	}

	public boolean getCloseLinkFocus() {
		return isCloseLinkFocus;
	}

	public void doCloseLinkFocus() {
		this.isCloseLinkFocus = true;
	}

	@Command
	public void close(@BindingParam("comp") Window dlg) {
		dlg.detach();
	}

	/**
	 * Load the dialog used to add a new user.
	 */

	@Command
	@NotifyChange(value = { "users" })
	public void onClickLink() throws Exception {

		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("operation", EditUserMVVMDialog.Operation.Add);

		Window dlg = (Window) Executions.createComponents("/dialogs/editUserMVVMDialog.zul", null, parameters);
		dlg.doModal();

		// reInitialize window so that settings will show updated content
		init();
	}

	/**
	 * Load the dialog used to edit the user with the given id.
	 * 
	 * @param userId
	 *            the id of the user to edit
	 */
	@NotifyChange(value = { "users"})
	@Command
	public void editSelectedUser(@BindingParam("userId") int userId) throws Exception {

		// get user from selected user id
		User selectedUser = null;
		// Searches only the currently loaded list; if no id matches, null is passed to the dialog
		// as editUser.
		for (User user : users) {
			if (user.getId() == userId) {
				selectedUser = user;
				break;
			}
		}

		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("operation", EditUserMVVMDialog.Operation.Edit);
		parameters.put("editUser", selectedUser);

		Window dlg = (Window) Executions.createComponents("/dialogs/editUserMVVMDialog.zul", null, parameters);
		dlg.doModal();

		init();
	}

	@Command
	@NotifyChange(value = { "users"})
	public void search() throws Exception {
		init();
	}

	@Command
	@NotifyChange(value = { "users"})
	public void deleteUser(@BindingParam("userId") int userId) {
		User currentUser = SessionUtil.getCurrentUser();
		List<User> usersForDelete = new ArrayList<User>();
		try {
			// A list with one user is never emptied; this check runs before the self-delete check,
			// so with one user only the last-user message appears.
			if (users.size() == 1) {
				WebUtil.showAlertBoxWithOutIcon("Messages.error-last-user-remove", "Labels.error");
				return;
			}

			// check if given user is currently logged on. If yes, return
			if (currentUser.getId() == userId) {
				WebUtil.showAlertBoxWithOutIcon("Messages.error-self-user-remove", "Labels.error");
				return;
			}
			// Collects every row with the id, so duplicate ids are all deleted; an unknown id
			// gives an empty list.
			for (User row : users) {
				if (row.getId() == userId) {
					usersForDelete.add(row);
				}
			}

			// Nothing is deleted unless the user confirms.
			if (WebUtil.showConfirmationBox("Messages.users-delete-confirmation-message", "Messages.users-delete-confirmation-title")) {

				try {
					UserFacade.deleteUsers(usersForDelete);
					// The local list is changed only after the facade call succeeds; on failure it
					// stays as it was and an error box is shown.
					users.removeAll(usersForDelete);
					getAdminUsers();
				} catch (Exception ex) {
					WebUtil.showErrorBox(ex, "Labels.administration-failed-delete-users");
				}
			}
		} catch (Exception e) {
			// Logs the failure and rethrows it so that it still reaches the binder.
			log.error(e);
			throw e;
		}
	}

}
