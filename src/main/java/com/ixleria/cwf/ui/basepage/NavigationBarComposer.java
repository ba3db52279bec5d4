/*
 * Builds the top navigation bar. It marks the fixed dashboard tabs as current by comparing file
 * names with the request path, and it shows the administration link to core admins. It also
 * rebuilds the product tabs from the REST product list, keeping only products the user holds a
 * role on. isCorePage records whether no product is current, and it decides the CWF tab style and
 * whether the core navigation rows are shown. A subscriber on the application-wide
 * instance-properties queue rebuilds the product tabs on each event.
 */
package com.ixleria.cwf.ui.basepage;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.core.user.User;
import com.ixleria.cwf.model.Product;
import com.ixleria.server.web.WebUtil;
import com.ixleria.server.web.session.SessionUtil;

import java.io.File;
import java.util.List;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.EventQueue;
import org.zkoss.zk.ui.event.EventQueues;
import org.zkoss.zk.ui.select.SelectorComposer;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zul.A;
import org.zkoss.zul.Div;
import org.zkoss.zul.Hlayout;
import org.zkoss.zul.Label;
import org.zkoss.zul.Vlayout;

public class NavigationBarComposer extends SelectorComposer<Vlayout> {

	
  private static final long serialVersionUID = 1L;

  @Wire private A homePageLink;
  @Wire private Div homePageNavDiv;
  @Wire private A explorerLink;
  @Wire private Div explorerNavDiv;
  @Wire private A administrationLink;
  @Wire private Div administrationNavDiv;
  @Wire private A overviewLink;
  @Wire private Div overviewNavDiv;
  @Wire private A detailsLink;
  @Wire private Div detailsNavDiv;
  @Wire private A CWFnavLink;
  @Wire private Div CWFNavDiv;
  @Wire private Label CWFNavLabel;
  
  @Wire private Hlayout navWrapperHLayout;
  @Wire private Hlayout navProducts;
  @Wire private Div navDiv;
  private boolean isCorePage = true;
  

  @Override
  public void doAfterCompose(final Vlayout component) throws Exception {
    super.doAfterCompose(component);
    // These three tabs depend only on the request path, not on isCorePage, so they can be styled
    // before it is set.
    setDashboardNavElementStyle(overviewLink, overviewNavDiv);
    setDashboardNavElementStyle(detailsLink, detailsNavDiv);
    setDashboardNavElementStyle(administrationLink, administrationNavDiv);
    administrationLink.setVisible(false);
    final User currentUser = SessionUtil.getCurrentUser();
    // isCorePage must be set before registerProducts, because isCurrentPage reads it and would
    // otherwise call equals on a null current product.
    isCorePage = WebUtil.getCurrentProduct() == null;
    if (currentUser.isCoreAdmin()) {
      administrationLink.setVisible(true);
    }
    registerProducts(component, currentUser);
    if(isCorePage) {
    	CWFNavDiv.setSclass("padding-t-16 padding-lr-24 nav-bar-element nav-bar-height nav-bar-element-current-page");
    } else {
    	CWFNavDiv.setSclass("padding-t-16 padding-lr-24 nav-bar-element nav-bar-height nav-bar-element-other-page");
    }
    navWrapperHLayout.setVisible(isCorePage);
    navDiv.setVisible(isCorePage);
    // The listener reuses the component and user captured here. A RestException thrown by
    // registerProducts propagates out of onEvent.
    EventQueue que = EventQueues.lookup("instance-properties-refresh-event-queue", EventQueues.APPLICATION, true);
    if (que != null) {
      que.subscribe(new EventListener<Event>() {
        @Override
        public void onEvent(Event event) throws Exception {       
        	registerProducts(component, currentUser);
        }
      });
    }
  }

  private void registerProducts(Vlayout component, User currentUser) throws RestException {
    // clear products from nav products layout
	  navProducts.getChildren().clear();
	  // Clearing the layout also removes the CWF link, so it is appended back first and stays the
	  // leftmost entry.
	  navProducts.appendChild(CWFnavLink);
	  if(currentUser.getDbaVisible()) {
		  CWFnavLink.setVisible(true);
	  } else {
		  CWFnavLink.setVisible(false);
	  }
	  
    List<Product> productList = CoreRestClient.getInstance().getAllProducts();
    for (Product product : productList) {
      A productLink = getProductLink(product);
      // Each link starts hidden. A core admin or core guest role, or an admin, guest or user role
      // on this product's name and instance, makes it visible.
      productLink.setVisible(false);
      String productName = product.getName();
      String instanceName = product.getInstanceName();
     
      if (currentUser.isCoreAdmin() && !administrationLink.isVisible()) {
        administrationLink.setVisible(true);
      }
      
      if (currentUser.isCoreAdmin() || currentUser.isCoreGuest()) {
        productLink.setVisible(true);
      }
      
      if (currentUser.isProductAdmin(productName, instanceName) 
          || currentUser.isProductGuest(productName, instanceName) 
          || currentUser.isProductUser(productName, instanceName)) {
        productLink.setVisible(true);
      }
      
      // The product named "IxleriaDashboard" is never given a link, and hidden links are never
      // added.
      if (!product.getName().equals("IxleriaDashboard") ) {
    	  if(productLink.isVisible()){
    	    navProducts.appendChild(productLink);
      }
      }
    }
    // Forces the layout to be redrawn after its children were replaced.
    navProducts.invalidate();
  }

  private A getProductLink(Product product) {
    String productName = product.getName();
    String instanceName = product.getInstanceName();
    A link = new A();
    // Example: name "Sales", id 7, instance "east", root "/sales" and default page "home" give ids
    // "Sales7Link" and "Sales7Div" and href "/sales/east/home". That href matches the per-product
    // rewrite rule.
    link.setId(productName + product.getProductId() + "Link");
    link.setHref(product.getRootContext() + "/" + instanceName + "/" + product.getDefaultPage());
    Div div = new Div();
    div.setId(productName + product.getProductId() + "Div");
    Label label = new Label(productName.toUpperCase());
    setNavElementStyle(div, product);
    setNavLabelStyle(label);
    // The div only gets the current-page class when isCorePage is already false (see
    // isCurrentPage).
    if (hasClass(div.getSclass(), "nav-bar-element-current-page")) {
      isCorePage = false;
    }
    div.appendChild(label);
    link.appendChild(div);

    return link;
  }

  /**
   * Matches whole space-separated tokens only, so "nav-bar-element" does not match inside
   * "nav-bar-element-current-page".
   */
  private boolean hasClass(String sclass, String className) {
    String[] classes = sclass.split(" ");
    for (String clazz : classes) {
      if (className.equals(clazz)) {
        return true;
      }
    }
    return false;
  }

  private void setNavElementStyle(Div div, Product product) {
    if (isCurrentPage(product)) {
      div.setSclass("padding-t-16 padding-lr-24 nav-bar-element nav-bar-height nav-bar-element-current-page");
    } else {
      div.setSclass("padding-t-16 padding-lr-24 nav-bar-element nav-bar-height nav-bar-element-other-page");
    }
  }

  private void setNavLabelStyle(Label label) {
    label.setSclass("nav-bar-label");
  }

  private boolean isCurrentPage(Product product) {
    if (isCorePage) {
      return false;
    }
    // Not reached when there is no current product, because isCorePage was derived from that null
    // check.
    return WebUtil.getCurrentProduct().equals(product);
  }

  private void setDashboardNavElementStyle(A link, Div div) {
    if (isCurrentPageOfDashboard(link.getHref())) {
      div.setSclass("padding-t-16 padding-lr-24 nav-bar-element nav-bar-height nav-bar-element-current-page");
    } else {
      div.setSclass("padding-t-16 padding-lr-24 nav-bar-element nav-bar-height nav-bar-element-other-page");
    }
  }

  /**
   * Example: request path "/pages/overview.zul" and link href "overview" both reduce to
   * "overview", and the case-insensitive match makes the tab current. A null or empty href, or an
   * empty request page name, returns false.
   */
  private boolean isCurrentPageOfDashboard(String linkUrl) {
    if ((linkUrl == null) || linkUrl.isEmpty()) {
      return false;
    }
    Desktop desktop = Executions.getCurrent().getDesktop();
    String requestPath = desktop.getRequestPath();
    // File is used only to take the last path segment, through getName.
    File request = new File(requestPath);
    String page = removeExtension(request.getName());
    if ((page == null) || page.isEmpty()) {
      return false;
    }
    File link = new File(linkUrl);
    if (page.equalsIgnoreCase(removeExtension(link.getName()))) {
      return true;
    }
    return false;
  }

  private String removeExtension(String fileNamePlusExtension) {
    // Only the last dot counts, so "a.b.zul" becomes "a.b", and a name without a dot is returned
    // unchanged.
    int index = fileNamePlusExtension.lastIndexOf('.');
    if (index < 0) {
      return fileNamePlusExtension;
    }
    return fileNamePlusExtension.substring(0, index);
  }
}
