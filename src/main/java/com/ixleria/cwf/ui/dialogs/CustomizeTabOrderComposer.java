/*
 * Lets the user reorder product tabs by dragging list headers, then saves the order as settings.
 * doAfterCompose calls setTabOrder, which fetches the products and rebuilds one Listheader per
 * product. The first header is fixed, and every later one can be dropped onto another, which
 * onDroplHead handles by moving the dragged header. Saving walks the headers in display order,
 * skipping the first, sends their ids with positions starting at 2, then closes the dialog and
 * triggers a refresh. Reset restores the default order on the server and rebuilds the headers.
 */
package com.ixleria.cwf.ui.dialogs;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.core.facade.DashboardViewFacade;
import com.ixleria.cwf.model.Product;
import com.ixleria.cwf.model.Setting;
import com.ixleria.server.web.WebUtil;

import java.util.ArrayList;
import java.util.List;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.DropEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.select.SelectorComposer;
import org.zkoss.zk.ui.select.annotation.Listen;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zkplus.databind.AnnotateDataBinder;
import org.zkoss.zul.A;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Window;

public class CustomizeTabOrderComposer extends
SelectorComposer<Window> {

    private static final long serialVersionUID = 1L;

    @Wire
    private Listbox productListBox;

    @Wire
    private Listhead productHeaders;

    @Wire
    private A dialogHelpLink;

    @Wire
    private A closeLink;

    private List<Product> products = new ArrayList<Product>();

    private AnnotateDataBinder binder = null;

    protected static final Logger logger = LoggerFactory.getLogger(CustomizeTabOrderComposer.class);

    private void setTabOrder() {
        try {
            // On failure the error is logged and products keeps its previous value, which is empty
            // on first load.
            products = CoreRestClient.getInstance().getAllProducts();
        } catch (RestException e) {
            logger.error(e, "Messages.generic-error", "Excpetion while getting the product list");
        }

        // Clearing first lets a reset rebuild the headers without keeping those from the earlier
        // call.
        productHeaders.getChildren().clear();
        productHeaders.setSclass("tabs");
        productListBox.setZclass("tab-holder");

        Boolean isFirst = true;

        for (final Product product : products) {

            Listheader header = new Listheader();
            header.setImage("/images/instance-icon.png");
            // The first product becomes a fixed tab: it gets a zclass rather than an sclass, no id
            // and no drag or drop, so it stays at index 0 and is skipped when saving.
            if (isFirst) {
                header.setZclass("tab");
                header.setLabel(product.getName().toUpperCase());
                productHeaders.appendChild(header);
                isFirst = false;
            } else {
                header.setSclass("tab");
                // The product id becomes the component id, which onClickSaveButton reads back as
                // the setting value.
                header.setId(Integer.toString(product.getProductId()));
                header.setLabel(product.getName().toUpperCase());
                // Both values are "head", so these headers can be dropped onto each other.
                header.setDraggable("head");
                header.setDroppable("head");
                header.addEventListener("onDrop", new EventListener() {
                    public void onEvent(Event event)
                            throws Exception {

                        try {
                            // Any exception from the cast or the move is logged here rather than
                            // passed on.
                            onDroplHead((DropEvent) event);
                        } catch (Exception e) {
                            logger.error(e, "Messages.generic-error", "Excpetion while type casting a drop event");
                        }
                    }
                });

                productHeaders.appendChild(header);
            }

        }

        productHeaders.invalidate();
        productListBox.invalidate();

    }

    @Override
    public void doAfterCompose(Window comp) throws Exception {
        super.doAfterCompose(comp);

        dialogHelpLink.setTarget("_blank");

        closeLink.setFocus(true);

        binder = new AnnotateDataBinder(comp);

        binder.bindBean("helpWebsite", "http://wiki.vendor.example/display/dashboard");

        // Needs the wired productHeaders and productListBox, so it runs after
        // super.doAfterCompose.
        setTabOrder();

        binder.loadAll();

    }

    /**
     * Moves the dragged header next to the drop target. With headers [F, A, B, C], dragging A onto
     * B inserts A before C, giving [F, B, A, C]. Dragging A onto C, the last header, removes and
     * re-appends A, giving [F, B, C, A]. Dragging C onto A inserts C before A, giving [F, C, A,
     * B].
     */
    public void onDroplHead(DropEvent event) {
        Listheader dragged = (Listheader) event.getDragged();
        Listheader dropped = (Listheader) event.getTarget();

        // What is the index of the dragged item
        int draggedIdx = productHeaders.getChildren().indexOf(dragged);
        // What is the index of the dropped item
        int droppedIdx = productHeaders.getChildren().indexOf(dropped);

        // Check if draggedIdx is before dropedIdx
        if (draggedIdx < droppedIdx) {

            // Is droppedIdx the last item of the list
            if (1 + droppedIdx == productHeaders.getChildren().size()) {
                // The last position has no following header to insert before, so the dragged
                // header is removed and appended instead.
                productHeaders.getChildren().remove(dragged);
                productHeaders.getChildren().add(dragged);
            }

            // Nope, place dragged item after dropped item
            else {
                // Since dragged sits before the target, index droppedIdx + 1 is the header just
                // after the target.
                Listheader itemAfterDropped = (Listheader) productHeaders
                        .getChildren().get(1 + droppedIdx);
                productHeaders.insertBefore(dragged, itemAfterDropped);
            }
        }

        // Drop item is rendered first that draged item, so place draged item on the left side of drop item
        else {
            productHeaders.insertBefore(dragged, dropped);
        }

        productHeaders.invalidate();
        productListBox.invalidate();
    }

    /**
     * Close
     */
    @Listen("onClick = #closeButton, #closeLink")
    public void onClickCloseButton() {
        getSelf().detach();
    }

    /**
     * Save user changes
     */
    @Listen("onClick = #saveButton")
    public void onClickSaveButton() {

        List<Setting> dashboardTabOrder = new ArrayList<Setting>();

        // Positions begin at 2 because the fixed first header is skipped through nLoop and not
        // saved. For [F, B, A] the settings are 2 with B's id, then 3 with A's id.
        int count = 2, nLoop = 0;

        for (Component listheader : productHeaders.getChildren()) {
            if (nLoop == 0) {
                nLoop = 1;
                continue;
            }

            Setting setting = new Setting();
            setting.setKey(Integer.toString(count));
            setting.setValue(listheader.getId());
            dashboardTabOrder.add(setting);
            count++;
        }
        DashboardViewFacade.UpdateTabOrder(dashboardTabOrder);

        getSelf().detach();

        WebUtil.triggerInstanceRefreshEvent();

    }

    /**
     * Reset the tab order to default one
     * 
     * @throws Exception
     */
    @Listen("onClick = #resetDefaultOrderLink")
    public void onClickResetOrderLink() throws Exception {
        // Runs before setTabOrder so the rebuilt headers come from products fetched after the
        // reset.
        DashboardViewFacade.ResetTabOrder();
        WebUtil.triggerInstanceRefreshEvent();
        // Rebuilds the tabs from the reset order.
        setTabOrder();
    }

}
