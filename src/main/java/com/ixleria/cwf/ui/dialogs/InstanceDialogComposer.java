/*
 * Shows a dialog that lists core instances, lets the user narrow the list to instances with or
 * without products through a combobox, and deletes an instance on the server and from the list.
 * doAfterCompose loads the instances once and builds two models from them. instancesModel is bound
 * to the page as "instances" and is what the user sees, while cachedInstancesModel keeps the full
 * set. Filtering rebuilds the displayed model from the cached one, and removal changes both, so
 * the two must be kept in step.
 */
package com.ixleria.cwf.ui.dialogs;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.core.facade.CoreInstanceFacade;
import com.ixleria.cwf.model.CoreInstance;
import com.ixleria.server.web.WebUtil;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.select.SelectorComposer;
import org.zkoss.zk.ui.select.annotation.Listen;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zkplus.databind.AnnotateDataBinder;
import org.zkoss.zul.A;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Row;
import org.zkoss.zul.Window;

public class InstanceDialogComposer extends SelectorComposer<Window>
{
    private static final long serialVersionUID = 1L;
    private List<CoreInstance> instances;
    private ListModelList<CoreInstance> instancesModel;
    /**
     * Full list that each filter change copies from; removeInstance also drops rows here, so a
     * later filter change does not bring a deleted instance back.
     */
    private ListModelList<CoreInstance> cachedInstancesModel;
    private AnnotateDataBinder binder = null;
    private String tip = "Add users to grant them access to the SQL Elements user interface."
            + "SQL Elements uses Windows authentication to validate users to enter the " + "username in the form of domain\\username.";
    private List<String> managedByList;
    private ListModelList<String> managedByModel;

    @Wire
    protected Combobox managedByComboBox;

    private static final String HELP_WEBSITE = "http://wiki.example/display/dashboard";

    @Wire
    private A dialogHelpLink;
 
    @Wire
    private A removeInstance;

    @Wire
    private A closeLink;

    @Override
    public void doAfterCompose(Window comp) throws Exception
    {
        super.doAfterCompose(comp);
        closeLink.setFocus(true);
        // A "_blank" target makes the help link open in a new browser window or tab instead of
        // replacing the dialog's page.
        dialogHelpLink.setTarget("_blank");
        instances = CoreInstanceFacade.getCoreInstances();
        instancesModel = new ListModelList<CoreInstance>(instances);
        cachedInstancesModel = new ListModelList<CoreInstance>(instances);
        managedByList = new ArrayList<String>();
        // The order of these entries fixes the combobox indices that filterOnManagedBy tests: 0
        // for All, 1 for Managed, 2 for Unmanaged.
        managedByList.add("All");
        managedByList.add("Managed");
        managedByList.add("Unmanaged");
        managedByModel = new ListModelList<String>(managedByList);
        binder = new AnnotateDataBinder(comp);
        binder.bindBean("instances", instancesModel);
        binder.bindBean("tip", tip);
        binder.bindBean("managedByModel", this.managedByModel);
        binder.bindBean("helpWebsite", HELP_WEBSITE);
        binder.loadAll();
    }

    /**
     * An instance counts as managed when it has at least one product, so one with two products is
     * managed and one with none is unmanaged.
     */
    public boolean isManagedBy(CoreInstance instance)
    {
        return !instance.getProducts().isEmpty();
    }

    /**
     * Keeps, in their original order, the instances whose managed state equals value: true yields
     * managed ones and false unmanaged ones. An empty input gives an empty list.
     */
    public List<CoreInstance> filterInstances(List<CoreInstance> list, boolean value)
    {
        List<CoreInstance> filteredList = new ArrayList<CoreInstance>();
        for (CoreInstance instance : list)
        {
            if (isManagedBy(instance) == value)
            {
                filteredList.add(instance);
            }
        }
        return filteredList;
    }

    @Listen("onChange = #managedByComboBox")
    public void filterOnManagedBy() throws RestException
    {
        int index = managedByComboBox.getSelectedIndex();
        // The displayed model is emptied first, so any index outside 0 to 2, such as -1 when no
        // entry is selected, leaves the grid empty.
        instancesModel.clear();
        if (index == 0)
        {
            instancesModel.addAll(cachedInstancesModel.getInnerList());
        }
        else if (index == 1)
        {
            List<CoreInstance> list = cachedInstancesModel.getInnerList();
            instancesModel.addAll(filterInstances(list, true));
        }
        else if (index == 2)
        {
            List<CoreInstance> list = cachedInstancesModel.getInnerList();
            instancesModel.addAll(filterInstances(list, false));
        }
    }

    @Listen("onClick = #removeInstance")
    public void removeInstance(Event event) throws RestException
    {
        Row row = (Row) event.getTarget().getParent();
        if (row != null)
        {
            CoreInstance instance = row.getValue();
            int id = instance.getId();
            boolean isConfirmed = WebUtil.showConfirmationBox("Messages.unmanaged-instance-remove-confirmation-message",
                    "Messages.instance-remove-confirmation-title");
            if (isConfirmed)
            {
                try
                {
                    // The server delete runs before the models change, so if it throws, the error
                    // box is shown and both lists still hold the instance.
                    CoreRestClient.getInstance().deleteInstance(id);
                    int index = instancesModel.indexOf(instance);
                    instancesModel.remove(index);
                    // Looked up again because, while a filter is active, the instance's position
                    // in the cached model differs from its position in the displayed one.
                    index = cachedInstancesModel.indexOf(instance);
                    cachedInstancesModel.remove(index);
                }
                catch (Exception exp)
                {
                    WebUtil.showErrorBox(exp, "Labels.administration-failed-delete-instance");
                }
            }
        }
    }

    @Listen("onClick = #closeButton")
    public void onClickCloseButton()
    {
        this.getSelf().detach();
    }


    @Listen("onClick = a#closeLink")
    public void closeWindow()
    {
        this.getSelf().detach();
    }
}
