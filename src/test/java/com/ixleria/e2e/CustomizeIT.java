/*
 * Browser tests of the dialogs that customize the dashboard and the product tab order, run as
 * admin after asking the core services to reseed. Each test changes columns, widths, widgets,
 * widget settings, the view or the visibility in the browser. It then compares the shown state,
 * read from ZK widgets by JavaScript, with the state read through the REST client. Both are
 * reduced to short strings such as widget ids by column, "1|2", and expect polls them until they
 * match or time runs out. The tab tests drag one product tab onto another and check the stored
 * product order and the navigation links.
 */
package com.ixleria.e2e;

import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.cwf.model.ViewColumnWidgets;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/** Customize the DBA dashboard and the product tab order. */
class CustomizeIT extends BrowserIT {

    /**
     * The popup holding the add-widget column choice, and also the widget settings form.
     */
    private static final String POP = "//div[contains(@class,'z-popup')]";
    private static final String SAVE = "//button[text()='Save']";
    private static final String CLOSE = "//div[contains(@class,'z-panel-close')]";
    /**
     * Width inputs of the columns, in column order.
     */
    private static final String WIDTHS = "//div[contains(@class,'tab-holder')]//input";
    /**
     * Radio input of the Collapsed choice in a widget's settings.
     */
    private static final String COLLAPSED = "//span[contains(@class,'z-radio')][label[text()='Collapsed']]/input";

    private final CoreRestClient core = CoreRestClient.getInstance();

    @BeforeEach
    void admin() {
        // The reset comes first, so each test starts from the seeded layout 1|2 and the seeded tab
        // order; the sign-out drops the previous test's session.
        resetCoreServices();
        core.setBaseUrl("http://127.0.0.1:" + System.getProperty("core.port", "8181") + "/core");
        signOut();
        signIn("CORP\\admin", "admin-pass");
    }

    @Test
    void widgetIsAddedToAColumn() throws Exception {
        dashboard();
        click("//button[text()='Add widget']");
        // With column 2 chosen, Activity (id 3) joins widget 2 in the second column. That gives
        // 1|2,3 on screen, in the stored view 1, and again after the overview is reloaded.
        pick(POP + combo("Column"), "2");
        click("//a[.//span[text()='Activity']]");
        expect("1|2,3", this::layout);
        click(SAVE);
        expect("1|2,3", () -> saved(1));
        driver.get(BASE + "/overview");
        expect("1|2,3", this::layout);
    }

    @Test
    void widgetIsRemoved() throws Exception {
        dashboard();
        // Closing the Alerts panel empties the first column, and Alerts must then be offered again
        // in the add-widget list.
        click(panel("Alerts") + CLOSE);
        expect("|2", this::layout);
        click("//button[text()='Add widget']");
        el("//a[.//span[text()='Alerts']]");
        click(SAVE);
        expect("|2", () -> saved(1));
    }

    @Test
    void widgetIsReplaced() throws Exception {
        dashboard();
        click(panel("Alerts") + "//button[text()='Choose another']");
        // Choosing a replacement must not show the column choice; the new widget takes the old
        // one's place, so 1|2 becomes 3|2.
        assertTrue(driver.findElements(By.xpath(POP + combo("Column"))).stream().noneMatch(WebElement::isDisplayed));
        click("//a[.//span[text()='Activity']]");
        expect("3|2", this::layout);
        click(SAVE);
        expect("3|2", () -> saved(1));
    }

    @Test
    void columnIsAddedAndWidthsApplied() throws Exception {
        dashboard();
        click("//a[text()='Add column']");
        expect("1|2|", this::layout);
        // A new column splits the width evenly: 100 / 3 is shown as 33.33 each.
        expect("33.33 33.33 33.33", this::widths);
        applyWidths("50", "50", "50");
        // 50 + 50 + 50 is refused and the shown widths stay as they were; 50 + 25 + 25 adds up to
        // 100 and is applied.
        assertEquals("The column widths must add up to 100%.", answer("OK"));
        expect("33.33 33.33 33.33", this::widths);
        applyWidths("50", "25", "25");
        expect("50 25 25", this::widths);
        click(SAVE);
        expect("1|2|", () -> saved(1));
        // Widths are stored as percent strings with one decimal, e.g. 50 becomes 50.0%.
        assertEquals("50.0% 25.0% 25.0%", core.getViewConfig(1).getColumns().stream().map(c -> c.getWidth()).collect(joining(" ")));
    }

    @Test
    void columnIsRemovedAfterConfirming() throws Exception {
        dashboard();
        click("//a[text()='Remove column']");
        // Answering No keeps both columns. Yes removes the second, leaving 1, and removing the
        // only column left is refused.
        assertTrue(answer("No").startsWith("Removing the last column"));
        expect("1|2", this::layout);
        click("//a[text()='Remove column']");
        answer("Yes");
        expect("1", this::layout);
        click("//a[text()='Remove column']");
        assertEquals("The dashboard must keep at least one column.", answer("OK"));
        click(SAVE);
        expect("1", () -> saved(1));
        // With one column left, its stored width is 100%, written without a decimal.
        assertEquals("100%", core.getViewConfig(1).getColumns().get(0).getWidth());
    }

    @Test
    void widgetSettingsAreSaved() throws Exception {
        dashboard();
        click(panel("Alerts") + "//button[text()='Settings']");
        click(POP + COLLAPSED);
        WebElement limit = el(POP + "//input[contains(@class,'z-intbox')]");
        // The seeded limit is 10; it is replaced by 7.
        assertEquals("10", limit.getDomProperty("value"));
        limit.clear();
        limit.sendKeys("7");
        click(POP + "//button[text()='Save']");
        // The stored values are read right after the popup's Save, without the dialog's Save. The
        // first widget of view 1 must be collapsed, and its first setting must be Limit 7.
        ViewColumnWidgets alerts = core.getViewConfig(1).getColumns().get(0).getWidgets().get(0);
        assertTrue(alerts.getCollapsed());
        assertEquals("Limit 7", alerts.getSettings().get(0).getKey() + " " + alerts.getSettings().get(0).getValue());
        click(panel("Alerts") + "//button[text()='Settings']");
        // Reopening the settings must show the stored Collapsed choice.
        assertTrue(el(POP + COLLAPSED).isSelected());
    }

    @Test
    void detailsViewIsChanged() throws Exception {
        dashboard();
        click(panel("Alerts") + CLOSE);
        // After Alerts is closed in the overview, switching to the detailed view shows that view's
        // own layout, 1,4|2. The later check that view 1 is still stored as 1|2 shows the overview
        // change was not saved.
        pick(combo("View"), "Detailed View");
        expect("1,4|2", this::layout);
        click(SAVE);
        expect("1,4|2", () -> saved(2));
        dashboard();
        pick(combo("View"), "Detailed View");
        click(panel("Alerts") + "//button[text()='Settings']");
        click(POP + COLLAPSED);
        click(POP + "//button[text()='Save']");
        // Closing the Broken widget after collapsing Alerts stores view 2 as 1|2, with its first
        // widget collapsed.
        click(panel("Broken") + CLOSE);
        click(SAVE);
        expect("1|2", () -> saved(2));
        expect("1|2", () -> saved(1));
        assertTrue(core.getViewConfig(2).getColumns().get(0).getWidgets().get(0).getCollapsed());
    }

    @Test
    void hiddenDashboardKeepsProductUserOff() throws Exception {
        dashboard();
        // Read through REST, showing the dashboard to all gives 0 and hiding it gives 1. When
        // hidden, the other account must not keep the overview.
        pick(combo("Dashboard visibility"), "Show DBA Dashboard to all users");
        expect("0", core::getDashboardVisibility);
        assertTrue(overviewFor("CORP\\alice", "alice-pass"));
        // overviewFor returns signed out, so the admin must sign in again before reopening the
        // dialog.
        signIn("CORP\\admin", "admin-pass");
        dashboard();
        pick(combo("Dashboard visibility"), "Hide DBA Dashboard to all users");
        expect("1", core::getDashboardVisibility);
        assertFalse(overviewFor("CORP\\alice", "alice-pass"));
    }

    @Test
    void resetRestoresTheSeededLayout() throws Exception {
        dashboard();
        click(panel("Alerts") + CLOSE);
        click("//a[text()='Add column']");
        click(SAVE);
        // Closing Alerts and adding a column stores |2| for view 1. Reset to default must restore
        // 1|2 both on screen and in the stored view, before Save is pressed.
        expect("|2|", () -> saved(1));
        dashboard();
        click("//a[text()='Reset to default']");
        expect("1|2", this::layout);
        expect("1|2", () -> saved(1));
        click(SAVE);
        driver.get(BASE + "/overview");
        expect("1|2", this::layout);
    }

    @Test
    void tabDraggedOntoAnotherChangesTheNavigationBar() throws Exception {
        tabOrder();
        // "-" is a header child without an id; the product tabs 2 and 3 follow it.
        expect("-,2,3", this::tabs);
        dragTab();
        click(SAVE);
        // After the drag is saved, the stored product order is 1,3,2 and the navigation lists the
        // second instance first.
        expect("1,3,2", this::products);
        assertEquals("second firstinstance", navigation());
    }

    @Test
    void tabOrderIsReset() throws Exception {
        tabOrder();
        dragTab();
        click(SAVE);
        tabOrder();
        expect("-,3,2", this::tabs);
        // Reset to default order must restore -,2,3 on screen and the stored order 1,2,3 without
        // pressing Save.
        click("//a[text()='Reset to default order']");
        expect("-,2,3", this::tabs);
        expect("1,2,3", this::products);
        click("//button[text()='Close']");
        assertEquals("firstinstance second", navigation());
    }

    private void dashboard() throws Exception {
        driver.get(BASE + "/administration");
        click("//a[text()='Customize the DBA dashboard']");
    }

    private void tabOrder() throws Exception {
        driver.get(BASE + "/administration");
        click("//a[text()='Customize the tab order']");
    }

    /**
     * Signs in as the account and opens the overview. If the browser ends up anywhere else, the
     * URL no longer ends with /overview and the result is false. It signs out before returning in
     * either case.
     */
    private boolean overviewFor(String account, String password) throws Exception {
        signOut();
        signIn(account, password);
        driver.get(BASE + "/overview");
        waitForZk();
        boolean shown = driver.getCurrentUrl().endsWith("/overview");
        signOut();
        return shown;
    }

    /** The widget ids of the shown portal layout, by column: "1,3|2". */
    private String layout() {
        waitForZk();
        // Reads ZK child widgets rather than the DOM. An empty column gives an empty part, e.g. |2
        // when the first column holds nothing.
        return (String) js("var l=zk.Widget.$('$layout'),o=[];for(var c=l.firstChild;c;c=c.nextSibling){var i=[];"
                + "for(var p=c.firstChild;p;p=p.nextSibling)i.push(p.id);o.push(i.join(','))}return o.join('|')");
    }

    private String saved(int view) throws Exception {
        // Same format as layout, built from the widget ids of the stored view, so the two strings
        // compare directly.
        return core.getViewConfig(view).getColumns().stream()
                .map(c -> c.getWidgets().stream().map(w -> "" + w.getWidgetId()).collect(joining(","))).collect(joining("|"));
    }

    private String widths() {
        return driver.findElements(By.xpath(WIDTHS)).stream().map(e -> e.getDomProperty("value")).collect(joining(" "));
    }

    private void applyWidths(String... values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            // CONTROL+a selects the current value so the typed one replaces it; the values go to
            // the width inputs by position.
            driver.findElements(By.xpath(WIDTHS)).get(i).sendKeys(Keys.chord(Keys.CONTROL, "a"), values[i]);
        }
        click("//button[text()='Apply widths']");
    }

    private String tabs() {
        waitForZk();
        // Each header child gives its id, or "-" when it has none, e.g. -,2,3.
        return (String) js("var o=[];for(var c=zk.Widget.$('$productHeaders').firstChild;c;c=c.nextSibling)o.push(c.id||'-');"
                + "return o.join(',')");
    }

    /** Drags the tab of product 3 onto that of product 2. */
    private void dragTab() throws Exception {
        // Holds tab 3, steps 10 px left, moves onto tab 2 and then 2 px further before releasing,
        // with 200 ms pauses between steps. Tab 3 must then be shown before tab 2.
        new Actions(driver).clickAndHold(header("3")).moveByOffset(-10, 0).pause(200).moveToElement(header("2")).pause(200)
                .moveByOffset(2, 0).pause(200).release().perform();
        expect("-,3,2", this::tabs);
    }

    private WebElement header(String id) {
        // Turns a ZK widget id into its DOM element through the widget's uuid, which is used as
        // the DOM id.
        return driver.findElement(By.id((String) js("return zk.Widget.$('$" + id + "').uuid")));
    }

    private String products() throws Exception {
        return core.getAllProducts().stream().map(p -> "" + p.getProductId()).collect(joining(","));
    }

    /** The instances of the product links of the navigation bar, in order. */
    private String navigation() {
        driver.get(BASE + "/overview");
        waitForZk();
        // Keeps only the instance part of each link, e.g. /sample/second/home becomes second.
        return driver.findElements(By.cssSelector("a[href^='/sample/']")).stream()
                .map(a -> a.getAttribute("href").replaceAll(".*/sample/(\\w+)/home", "$1")).collect(joining(" "));
    }

    private static String combo(String label) {
        // The combobox inside the horizontal layout that holds a span with this label.
        return "//div[contains(@class,'z-hlayout')][.//span[text()='" + label + "']]//span[contains(@class,'z-combobox')]";
    }

    private static String panel(String title) {
        // The space after z-panel in the class test keeps classes such as z-panel-head or
        // z-panel-close from matching on their own.
        return "//div[contains(@class,'z-panel ')][.//span[text()='" + title + "']]";
    }

    private Object js(String script) {
        // Waits for ZK after every script, so any request the script set off is finished before
        // the next step.
        Object answer = ((JavascriptExecutor) driver).executeScript(script);
        waitForZk();
        return answer;
    }

    /** Waits up to 10 s for the value. */
    private void expect(String expected, Callable<Object> actual) throws Exception {
        String value = "" + actual.call();
        // Retries every 200 ms, at most 50 times, then asserts the last value read, so a mismatch
        // reports the real final value.
        for (int i = 0; i < 50 && !expected.equals(value); i++) {
            Thread.sleep(200);
            value = "" + actual.call();
        }
        assertEquals(expected, value);
    }

    /** Picks the item of the combobox. */
    private void pick(String xpath, String item) throws Exception {
        click(xpath + "/a");
        // translate turns non-breaking spaces in the item text into plain ones, so "Detailed View"
        // matches however its space is rendered.
        click("//div[contains(@class,'z-combobox-open')]//li[.//span[translate(text(),'\u00a0',' ')='" + item + "']]");
    }
}
