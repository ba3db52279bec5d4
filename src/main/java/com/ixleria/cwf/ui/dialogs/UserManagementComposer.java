/*
 * Drives the user management dialog: it lists users that have permissions and adds, edits and
 * removes them through modal edit dialogs, the REST client and the user facade. UserListViewModel
 * holds the sorted, multi-select list of UserViewModel rows and turns selection changes into the
 * view, edit and delete flags. UserViewModel wraps one User with a role-to-products summary. The
 * add, row, edit and remove handlers share the inOnClickEvent flag, so a click during a running
 * handler is ignored. updateLinks is called after list or selection changes so the links read that
 * state again through the binder.
 */
package com.ixleria.cwf.ui.dialogs;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.core.facade.UserFacade;
import com.ixleria.core.user.Permission;
import com.ixleria.core.user.RoleType;
import com.ixleria.core.user.User;
import com.ixleria.cwf.model.Product;
import com.ixleria.cwf.model.Role;
import com.ixleria.server.web.ELFunctions;
import com.ixleria.server.web.WebUtil;
import com.ixleria.server.web.session.SessionUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.select.SelectorComposer;
import org.zkoss.zk.ui.select.annotation.Listen;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zkplus.databind.AnnotateDataBinder;
import org.zkoss.zkplus.databind.BindingListModelList;
import org.zkoss.zul.A;
import org.zkoss.zul.Grid;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Row;
import org.zkoss.zul.Window;
import org.zkoss.zul.event.ListDataEvent;
import org.zkoss.zul.event.ListDataListener;

public class UserManagementComposer extends SelectorComposer<Window>
{
    private static final long serialVersionUID = 1L;

    @Wire
    protected Grid usersGrid;

    @Wire
    protected A addLink;

    @Wire
    protected A editLink;

    @Wire
    protected A removeLink;

    @Wire
    protected A closeLink;
    
    private List<Product> products;
    
    private List<Role> roles;

    /**
     * Created in doAfterCompose; updateLinks and EditUser use it, so neither may run before the
     * dialog is composed.
     */
    protected AnnotateDataBinder binder = null;

    public UserListViewModel usersModel = new UserListViewModel();
    /**
     * Set while a guarded click handler runs and reset in its finally block, so a click arriving
     * meanwhile returns at once instead of opening a second dialog.
     */
    private Boolean inOnClickEvent = false;

    @Override
    public void doAfterCompose(Window comp) throws Exception
    {
        super.doAfterCompose(comp);
        // Users are loaded before the binder is created, so loadAll renders the filled list. A
        // load failure shows an error and detaches the window.
        loadModel();
        binder = new AnnotateDataBinder(comp);
        binder.bindBean("usersModel", this.usersModel);
        binder.loadAll();
        if (usersModel.getUsers().getSize() == 0)
        {
            addLink.setFocus(true);
        }
        else
        {
            usersGrid.setFocus(true);
        }
    }

    /**
     * Fetches roles and products for the add dialog. On failure both fields keep their previous
     * values, which are null on the first call.
     */
    protected void loadData()
    {
        try
        {
            roles = CoreRestClient.getInstance().getRoles();
            products = CoreRestClient.getInstance().getAllProducts();
        }
        catch (Exception exception)
        {
        }
    }
    
    @Listen("onClick = #addLink")
    public void onClickAddLink()
    {
        if (this.inOnClickEvent)
        {
            return;
        }
        this.inOnClickEvent = true;

        try
        {
            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("operation", EditUserDialog.Operation.Add);
            loadData();
            args.put("roles", this.roles);
            args.put("products", this.products);
            // The new user starts as an empty User with no container, so its selection methods do
            // nothing while the dialog edits it.
            UserViewModel p = new UserViewModel(null, new User());
            args.put("user", p);
            Window dialog = (Window) Executions.createComponents(EditUserDialog.ZUL_URL, null, args);
            dialog.doModal();
            // The outcome is read from a "result" entry in the same args map after the dialog
            // returns; a missing entry or false ends the handler without touching the list.
            if (!args.containsKey("result"))
            {
                return;
            }
            boolean result = (Boolean) args.get("result");
            if (!result)
            {
                return;
            }

            // contains relies on UserViewModel.equals, so a username already listed in any letter
            // case counts as a duplicate; adding "Admin" when "admin" is listed shows the exists
            // error.
            if (!usersModel.contains(p))
            {
                // Added with sorting so the grid stays ordered by username. Clearing the
                // selections afterwards also refreshes the links.
                usersModel.add(p.getBean(), true);
                clearSelections();
            }
            else
            {
                WebUtil.showErrorBox("Messages.error-user-exists");
            }
            usersGrid.setFocus(true);
        }
        catch (Exception e)
        {
            WebUtil.showErrorBox(e, "Messages.user.not.saved");
        }
        finally
        {
            this.inOnClickEvent = false;
        }
    }

    @Listen("onClick = #selectedUser")
    public void onClickSelectedUser(Event event)
    {
        if (this.inOnClickEvent)
        {
            return;
        }
        this.inOnClickEvent = true;
        try
        {
            UserViewModel p = getUserViewModelFromRowComponentEvent(event);

            if (p == null)
            {
                return;
            }

            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("operation", EditUserDialog.Operation.Edit);
            args.put("user", p);
            Window dialog = (Window) Executions.createComponents(EditUserDialog.ZUL_URL, null, args);
            dialog.doModal();
        }
        finally
        {
            this.inOnClickEvent = false;
        }
    }

    // Opens the edit dialog for the clicked row itself; the returned model is always null.
    private UserViewModel getUserViewModelFromRowComponentEvent(Event event)
    {
        Row selectedRow = (Row) event.getTarget().getParent();
        UserViewModel selectedUserVM = null;
        if (selectedRow != null && selectedRow.getValue() != null)
        {
            if (selectedRow.getValue() instanceof UserViewModel)
            {
                EditUser((UserViewModel) selectedRow.getValue());
            }
        }
        return selectedUserVM;
    }

    @Listen("onClick = #editLink")
    public void onClickEditLink()
    {
        if (this.inOnClickEvent)
        {
            return;
        }
        this.inOnClickEvent = true;

        try
        {
            // Only the first element of the selection set is edited, and nothing happens when the
            // selection is empty.
            Object[] objArray = usersModel.getUsers().getSelection().toArray();
            if (objArray.length > 0)
            {
                UserViewModel p = (UserViewModel) objArray[0];
                EditUser(p);
                usersGrid.setFocus(true);
            }
        }
        finally
        {
            this.inOnClickEvent = false;
        }
    }

    /**
     * Edits a copy of the row's model, so a dialog that does not report success leaves the listed
     * user untouched. If cloning throws, the catch falls back to editing the original.
     */
    private void EditUser(UserViewModel p)
    { 
        UserViewModel clone = null;
        try
        {
            clone = (UserViewModel) p.clone();
        }
        catch (CloneNotSupportedException e)
        {
            clone = p;
        }
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("operation", EditUserDialog.Operation.Edit);
        args.put("user", clone);
        Window dialog = (Window) Executions.createComponents(EditUserDialog.ZUL_URL, null, args);
        dialog.doModal();
        if (!args.containsKey("result"))
        {
            return;
        }
        boolean result = (Boolean) args.get("result");
        if (!result)
        {
            return;
        }

        // On success the row takes the edited User, and its permission summary is rebuilt from
        // that user's permissions. The clear is needed because setPermissionMap appends product
        // names to existing roles instead of replacing them.
        p.setBean(clone.getBean());
        p.getPermissionMap().clear();
        p.setPermissionMap(clone.getBean().getPermissions());
        // loadAll redraws the whole grid so the changed row shows its new values, then the links
        // are reloaded.
        binder.loadAll();
        updateLinks();

    }

    @Listen("onClick = #removeLink")
    public void onClickRemoveLink()
    {
        if (this.inOnClickEvent)
        {
            return;
        }
        this.inOnClickEvent = true;

        try
        {
            Set<UserViewModel> p = usersModel.getUsers().getSelection();
            // Removing every listed user at once is refused; with three users and all three
            // selected, the all-users error is shown.
            if (usersModel.getUsers().size() == p.size())
            {
                WebUtil.showErrorBox("Messages.error-all-user-remove");
            }
            else
            {
                // A list holding a single user is refused next. This branch is reached only when
                // that user is not selected, because selecting it would have matched the check
                // above.
                if (usersModel.getUsers().size() == 1)
                {
                    WebUtil.showErrorBox("Messages.error-last-user-remove");
                }
                else
                {
                    ArrayList<User> deletedUser = new ArrayList<User>();
                    boolean foundSelf = false;
                    String sessionUser = SessionUtil.getCurrentUsername();
                    // The loop stops at the first selected user whose name matches the session
                    // user ignoring case, for example session "BOB" with "bob" selected, and then
                    // nothing is deleted.
                    for (Object q : p)
                    {
                        UserViewModel o = (UserViewModel) q;
                        User u = o.getBean();
                        foundSelf = sessionUser.compareToIgnoreCase(u.getUsername()) == 0;
                        if (foundSelf)
                        {
                            break;
                        }
                        deletedUser.add(u);
                    }
                    if (foundSelf)
                    {
                        WebUtil.showErrorBox("Messages.error-self-user-remove");
                    }
                    else
                    {
                        boolean isConfirmed = WebUtil.showConfirmationBox("Messages.users-delete-confirmation-message",
                                "Messages.users-delete-confirmation-title");
                        if (isConfirmed)
                        {
                            try
                            {
                                // Deletion goes through the facade with the collected User beans.
                                // If it throws, an error is shown and the dialog window is
                                // detached.
                                UserFacade.deleteUsers(deletedUser);
                            }
                            catch (Exception e)
                            {
                                WebUtil.showErrorBox(e, "Labels.administration-failed-delete-users");
                                this.getSelf().detach();
                            }

                            // The selected rows are then taken out of the list model and the links
                            // reloaded.
                            usersModel.getUsers().removeAll(p);
                            updateLinks();
                        }
                    }
                }
            }
        }
        finally
        {
            this.inOnClickEvent = false;
        }
    }

    @Listen("onClick = #closeButton")
    public void onClickCloseButton()
    {
        this.getSelf().detach();
    }

    @Listen("onClick = #closeLink")
    public void onClickCancelButton()
    {
        this.getSelf().detach();
    }

    @Listen("onClick = #userCheckbox")
    public void onClickUserCheckBox(Event event)
    {
        // Reloads the links so their disabled state is read again from the list model after the
        // checkbox click.
        updateLinks();
    }

    /**
     * Re-applies the bindings of the add, edit and remove links without redrawing the grid.
     */
    public void updateLinks()
    {
        binder.loadComponent(addLink);
        binder.loadComponent(editLink);
        binder.loadComponent(removeLink);
    }

    public void clearSelections()
    {
        usersModel.clearSelections();
        updateLinks();
    }

    private void loadModel()
    {
        try
        {
            usersModel.loadModel();

        }
        catch (Exception e)
        {
            WebUtil.showErrorBox(e, "Labels.failed-load-users");
            this.getSelf().detach();
        }
    }

    /**
     * Holds the users as a multi-select list model, listens to its own data events to track the
     * selection, and also serves as the comparator that orders rows by username.
     */
    public class UserListViewModel implements ListDataListener, Comparator<UserViewModel>
    {

        private BindingListModelList<UserViewModel> users;
        private boolean canView;
        private boolean canEdit;
        private boolean canDelete;

        public UserListViewModel()
        {
            users = new BindingListModelList<UserViewModel>(new ArrayList<UserViewModel>(), false, true);
            users.setMultiple(true);
            users.addListDataListener(this);
            canView = false;
            canEdit = false;
            canDelete = false;
        }

        public UserListViewModel(List<UserViewModel> users)
        {
            this();
            this.users.addAll(users);
        }

        public boolean contains(UserViewModel p)
        {
            return this.users.contains(p);
        }

        /**
         * Wraps the user with this list as its container, so the new row's isSelected and
         * setSelected act on this list.
         */
        public UserViewModel add(User user)
        {
            UserViewModel p = new UserViewModel(this, user);
            this.users.add(p);
            return p;
        }

        public UserViewModel add(User user, boolean sort)
        {
            UserViewModel p = add(user);
            if (sort)
            {
                this.users.sort(this, true);
            }
            return p;
        }

        public void clearSelections()
        {
            this.users.clearSelection();
        }

        public boolean isEditDisabled()
        {
            return !this.canEdit;
        }

        public boolean isViewDisabled()
        {
            return !this.canView;
        }

        public boolean isDeleteDisabled()
        {
            return !this.canDelete;
        }

        /**
         * Keeps the flags in step with the selection size. View and edit are allowed only with
         * exactly one selected row, and delete with at least one. For example, two selected rows
         * give canView false, canEdit false and canDelete true.
         */
        @Override
        public void onChange(ListDataEvent event)
        {
            if (event.getType() == ListDataEvent.SELECTION_CHANGED)
            {
                int cnt = this.users.getSelection().size();
                if (this.canView != (cnt == 1))
                {
                    this.canView = !this.canView;
                }
                if (this.canEdit != (cnt == 1))
                {
                    this.canEdit = !this.canEdit;
                }
                if (this.canDelete != cnt > 0)
                {
                    this.canDelete = !this.canDelete;
                }
            }
        }

        /**
         * Adds every user from the REST call unsorted, then sorts once at the end, ascending by
         * username.
         */
        public void loadModel() throws RestException
        {
            List<User> userList = CoreRestClient.getInstance().getUsersWithPermission();
            for (User user : userList)
            {
                add(user, false);
            }
            this.users.sort(this, true);
        }

        public ListModelList<UserViewModel> getUsers()
        {
            return this.users;
        }
        
        
        /**
         * Orders by username ignoring case. A null username sorts before any non-null one, and two
         * nulls are equal, giving for example null, "alice", "Bob".
         */
        @Override
        public int compare(UserViewModel a, UserViewModel b)
        {
            String un1 = a.user.getUsername();
            String un2 = b.user.getUsername();

            if (un1 == null)
            {
                if (un2 == null)
                {
                    return 0;
                }
                return -1;
            }
            if (un2 == null)
            {
                return 1;
            }
            return un1.compareToIgnoreCase(un2);
        }
    }

    /**
     * Row model for one User. It keeps the owning list for selection and a map from role name to a
     * comma-separated string of product names built from the user's permissions.
     */
    public class UserViewModel implements Cloneable
    {
        private User user;
        private UserListViewModel container;
        private HashMap<String, String> permissonMap = new HashMap<String, String>();
        private String userRoles;

        /**
         * Builds one "role: products" line per map entry in HashMap order, so the line order is
         * not fixed. Returns "NA" when the map is empty.
         */
        public String getUserRoles()
        {
            StringBuilder sb = new StringBuilder();
 
            for (String key : permissonMap.keySet())
            {
                sb.append(key + ": " + permissonMap.get(key) + "\n");
            }
            userRoles = sb.toString();
            if (userRoles.isEmpty())
            {
                userRoles = "NA";
            }
            return userRoles;
        }
        
        public UserViewModel(UserListViewModel container, User user)
        {
            this.user = user;
            this.container = container;
            // Without a permissions list the map stays empty, and getUserRoles then returns "NA".
            if(this.user.getPermissions() != null)
            {
                setPermissionMap(this.user.getPermissions());
            }
        }
        
        /**
         * Leaves the container null, so this row never reports itself as selected.
         */
        public UserViewModel(User user)
        {
            this.user = user;
            if(this.user.getPermissions() != null)
            {
                setPermissionMap(this.user.getPermissions());
            }
        }
        
        /**
         * Groups permissions by role name and appends to any text already stored, so two
         * permissions with the same role on products A and B give "A, B" under that role. A caller
         * that rebuilds the summary must clear the map first.
         */
        public void setPermissionMap(List<Permission> permission)
        {
            for (Permission permission2 : permission)
            {
                String role = RoleType.getRoleType(permission2.getRole()).toString();
                String productNames;
                if (permissonMap.containsKey(role))
                {
                    productNames = permissonMap.get(role) + ", " + permission2.getProduct();
                }
                else
                {
                    productNames = new String(permission2.getProduct());
                }
                permissonMap.put(role, productNames);
            }
        }

        public HashMap<String, String> getPermissionMap()
        {
            return permissonMap;
        }
                
        public User getBean()
        {
            return this.user;
        }

        public void setBean(User bean)
        {
            this.user = bean;
        }
        
        public String getEnabled()
        {
            return this.user.isEnabled()?ELFunctions.getLabel("Labels.UI.yes"):ELFunctions.getLabel("Labels.UI.no");
        }

        /**
         * Selection lives in the container's list model, not in this object. Without a container
         * the row reports unselected and setSelected is ignored.
         */
        public boolean isSelected()
        {
            if (this.container == null)
            {
                return false;
            }
            return this.container.getUsers().isSelected(this);
        }

        public void setSelected(boolean active)
        {

            if (this.container != null)
            {
                if (active)
                {
                    this.container.users.addToSelection(this);
                }
                else
                {
                    this.container.users.removeFromSelection(this);
                }
            }
        }

        /**
         * Two rows are equal when both usernames are non-null and match ignoring case. A row whose
         * username is null equals no row, itself included.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj == null || !(obj instanceof UserViewModel))
            {
                return false;
            }

            UserViewModel t = (UserViewModel) obj;

            if (t.user == null || this.user == null)
            {
                return false;
            }
            String a = this.user.getUsername();
            String b = t.user.getUsername();
            return (a != null && b != null) ? a.equalsIgnoreCase(b) : false;
        }

        /**
         * Copies only the enabled flag, username, user type and id into a new User under the same
         * container; permissions are not copied onto the new User.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException
        {
            User u = new User();
            u.setEnabled(this.user.isEnabled());
            u.setUsername(this.user.getUsername());
            u.setUserType(this.user.getUserType());
            u.setId(this.user.getId());
            return new UserViewModel(this.container, u);
        }
    }
}
