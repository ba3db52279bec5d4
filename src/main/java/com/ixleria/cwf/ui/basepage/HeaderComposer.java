/*
 * Sets up the header bar after its layout is composed. It subscribes a listener to the
 * application-wide license refresh queue, and it loads help, support, social and version-check
 * links into the page through a data binder. Clicking the about menu item opens the about dialog,
 * at most once per desktop.
 */
package com.ixleria.cwf.ui.basepage;

import com.ixleria.ServerVersion;
import com.ixleria.server.web.WebUtil;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;

import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.EventQueue;
import org.zkoss.zk.ui.event.EventQueues;
import org.zkoss.zk.ui.select.SelectorComposer;
import org.zkoss.zk.ui.select.annotation.Listen;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zkplus.databind.AnnotateDataBinder;
import org.zkoss.zul.A;
import org.zkoss.zul.Div;
import org.zkoss.zul.Hlayout;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Window;

public class HeaderComposer extends SelectorComposer<Hlayout>
{

  protected static final Logger logger = LoggerFactory.getLogger(SelectorComposer.class);
  private static final long serialVersionUID = 1L;
  @Wire private Menuitem aboutMenuItem;
  @Wire private Div licenseStatusDiv;
  @Wire private A licenseStatusLabel;
  @Wire private A pageHelpLink;
  @Wire protected Menuitem checkforupdates;

  protected AnnotateDataBinder binder;

  @Override
  public void doAfterCompose(Hlayout comp) throws Exception
  {
    super.doAfterCompose(comp);
    // Makes the help link open in a separate browser window or tab.
    pageHelpLink.setTarget("_blank");
    // Passing true creates the queue if it does not exist yet. The APPLICATION scope shares it
    // across all desktops of the web application.
    EventQueue que = EventQueues.lookup("dashboard-license-refresh-event-queue", EventQueues.APPLICATION, true);
    if (que != null)
    {
      que.subscribe(new EventListener<Event>()
      {
        @Override
        public void onEvent(Event event) throws Exception
        {
          // No action is taken on license refresh events
        }
      });
    }
    // Each name bound on this binder can be referenced by data-binding annotations under the
    // header layout. The values only reach the components once loadAll runs after the last
    // bindBean.
    binder = new AnnotateDataBinder(getSelf());
    binder.bindBean("helpWebsite", "http://wiki.vendor.example/display/dashboard");
    binder.bindBean("ixleriaKnowledgeBaseWebsite", "http://www.vendor.example/support/Service.aspx");
    binder.bindBean("ixleriaCommunityForumWebsite", "http://community.vendor.example/forums/");
    binder.bindBean("ixleriaSupportWebsite", "http://www.vendor.example/support");
    binder.bindBean("otherIxleriaProductsWebsite", "http://www.vendor.example/products");
    binder.bindBean("ixleriaFacebookPage", "https://www.facebook.com/ExampleVendor");
    binder.bindBean("ixleriaTwitterPage", "https://twitter.com/example_vendor");
    // Minor and maintenance are zero-padded to two digits, so version 3.1.5 gives "v=30105".
    String checkForUpdatesUrl = String.format("http://www.vendor.example/webscripts/VersionCheck.aspx?productid=dashboard&v=%d%02d%02d",
                                              ServerVersion.SERVER_VERSION_MAJOR, ServerVersion.SERVER_VERSION_MINOR,
                                              ServerVersion.SERVER_VERSION_MAINT);
    binder.bindBean("checkForUpdatesUrl", checkForUpdatesUrl);
    // Load all the bean bindings
    binder.loadAll();
  }

  @Listen("onClick = #aboutMenuItem")
  public void onClickAboutMenuItem(Event e)
  {
    Desktop deskTop = Executions.getCurrent().getDesktop();
    // If an about dialog already exists on this desktop, no second one is created.
    if (WebUtil.getComponentById(deskTop, "aboutDialog") != null)
    {
      return;
    }
    // With a null parent, the dialog is attached to the current page and then shown highlighted on
    // top of it.
    Window aboutDialog = (Window) Executions.createComponents("/dialogs/aboutDialog.zul", null, null);
    aboutDialog.doHighlighted();
  }
}
