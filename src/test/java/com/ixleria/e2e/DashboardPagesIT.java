/*
 * Browser tests of the page header, the navigation bar and the dashboard views. Each test asks the
 * core services to reseed, signs in itself and is signed out afterwards. The checks read ZK
 * components through jq and zk.Widget scripts. They cover the help link, a single about dialog
 * after a double click, the product links each account sees, widget titles per column after a
 * drag, the hover and settings popups, a widget that fails to load, and an unknown path shown with
 * the overview's title.
 */
package com.ixleria.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Header, navigation bar and dashboards in the browser.
 */
class DashboardPagesIT extends BrowserIT {

    /**
     * CSS class that marks the navigation entries of the page being shown.
     */
    private static final String CURRENT = "nav-bar-element-current-page";
    /** Titles of the widgets in each portal column: "a,b|c". */
    private static final String COLUMNS = "var r = []; for (var c = zk.Widget.$(jq('$layout')).firstChild; c; c = c.nextSibling) {"
            + " var t = []; for (var p = c.firstChild; p; p = p.nextSibling) t.push(p.getTitle()); r.push(t.join(',')); }"
            + " return r.join('|');";

    @BeforeEach
    void reset() {
        resetCoreServices();
    }

    /** Signing out ends the session, and with it the views kept there. */
    @AfterEach
    void out() {
        signOut();
    }

    @Test
    void headerHasHelpLinkAndOneAboutDialog() {
        signIn("CORP\\admin", "admin-pass");
        open("/overview");
        assertEquals("http://docs.vendor.example/display/dashboard", zk("pageHelpLink").getAttribute("href"));
        waitFor(".z-menu").click();
        // Clicks the about item twice within one script so the clicks reach ZK back to back; the
        // page must still hold just one about dialog.
        js("arguments[0].click(); arguments[0].click();", zk("aboutMenuItem"));
        WebElement about = waitFor(".z-window-highlighted");
        waitForZk();
        assertEquals(1L, js("return jq('$aboutDialog').length"));
        assertTrue(about.getText().contains("2.1.1.530"), about.getText());
        about.findElement(By.cssSelector(".z-button")).click();
        // Closing the dialog must remove it from the page, not merely hide it.
        until("return jq('$aboutDialog').length == 0");
    }

    @Test
    void navigationBarShowsTheProductsTheUserMaySee() {
        signIn("CORP\\admin", "admin-pass");
        open("/overview");
        // On the overview the admin sees the overview link and both sample instances. The overview
        // and CWF entries are marked current; details is not.
        assertEquals("/overview /sample/firstinstance/home /sample/second/home", navProducts());
        assertTrue(zk("administrationLink").isDisplayed());
        assertTrue(zk("overviewNavDiv").getAttribute("class").contains(CURRENT));
        assertTrue(zk("CWFNavDiv").getAttribute("class").contains(CURRENT));
        assertFalse(zk("detailsNavDiv").getAttribute("class").contains(CURRENT));
        signOut();

        signIn("CORP\\alice", "alice-pass");
        // The second account is taken to a page straight after sign-in; only its one instance link
        // shows, and that link is marked current.
        waitFor(".z-hlayout");
        waitForZk();
        assertEquals("/sample/firstinstance/home", navProducts());
        assertTrue(waitFor("a[href='/sample/firstinstance/home'] div").getAttribute("class").contains(CURRENT));
    }

    @Test
    void dashboardsShowWidgetsThatMoveAndTheirPopups() {
        signIn("CORP\\admin", "admin-pass");
        open("/overview");
        assertEquals("Alerts|Health", js(COLUMNS));
        new Actions(driver).moveToElement(driver.findElement(By.cssSelector(".widget-limit"))).perform();
        // Hovering the limit shows its popup, and moving to the help link must hide it again.
        until("return jq('.z-popup:visible').text().trim() == 'Limit 10'");
        new Actions(driver).moveToElement(zk("pageHelpLink")).perform();
        until("return jq('.z-popup:visible').length == 0");
        driver.findElement(By.cssSelector(".widget-settings-button")).click();
        assertEquals("Limit: 10", waitFor(".z-popup .widget-settings").getText());
        // Clicking the page body closes the settings popup.
        driver.findElement(By.tagName("body")).click();
        until("return jq('.z-popup:visible').length == 0");

        WebElement alerts = driver.findElement(By.cssSelector(".z-panel-head"));
        WebElement right = driver.findElement(By.cssSelector(".portal > .z-hlayout-inner:nth-child(2) > .z-vlayout"));
        // Dragging the Alerts head into the second column must empty the first column. After a
        // reload, the second column may list its two widgets in either order.
        new Actions(driver).dragAndDrop(alerts, right).perform();
        until("return jq('.portal > .z-hlayout-inner:first-child .z-panel').length == 0");
        waitForZk();
        open("/overview");
        assertTrue(((String) js(COLUMNS)).matches("\\|(Alerts,Health|Health,Alerts)"), (String) js(COLUMNS));

        open("/detailsview");
        // The detailed view has its own layout, including a widget that cannot load, and the page
        // shows a message in its place.
        assertEquals("Alerts,Broken|Health", js(COLUMNS));
        assertTrue(driver.findElement(By.tagName("body")).getText().contains("This widget could not be loaded."));
        assertTrue(zk("detailsNavDiv").getAttribute("class").contains(CURRENT));

        open("/nosuchproduct/x/y");
        // An unknown product path keeps its URL but is shown with the overview's title.
        assertEquals("DBA Dashboard - Overview", driver.getTitle());
        assertTrue(driver.getCurrentUrl().endsWith("/nosuchproduct/x/y"));
    }

    private void open(String path) {
        driver.get(BASE + path);
        waitFor(".z-hlayout");
        waitForZk();
    }

    private Object js(String script, Object... args) {
        return ((JavascriptExecutor) driver).executeScript(script, args);
    }

    /** The DOM node of the (first) ZK component with the id. */
    private WebElement zk(String id) {
        // '$id' in jq selects by ZK id, and [0] gives the first matching DOM node.
        return (WebElement) js("return jq('$" + id + "')[0];");
    }

    private String navProducts() {
        // The hrefs of the visible links in the navigation products area, in page order, separated
        // by spaces.
        return (String) js("return jq(jq('$navProducts')[0]).find('a:visible').map(function () {"
                + " return this.getAttribute('href'); }).get().join(' ');");
    }

    private void until(String script) {
        // Polls for up to 20 s until the script returns true; any other value, null included,
        // keeps it waiting.
        new WebDriverWait(driver, Duration.ofSeconds(20)).until(d -> Boolean.TRUE.equals(js(script)));
    }
}
