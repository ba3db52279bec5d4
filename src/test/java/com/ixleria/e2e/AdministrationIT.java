/*
 * Browser tests of the administration page, run as the admin account. They filter and remove
 * instances, edit and unregister products, and add, edit and delete users through ZK dialogs. Each
 * change is confirmed both on screen and through the core REST client. Every test first asks the
 * core services to reseed and signs in afresh. Small XPath helpers build the row, field and
 * combobox locators, and each click waits for ZK's round trip before the next step.
 */
package com.ixleria.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.core.user.Permission;
import com.ixleria.core.user.User;
import com.ixleria.cwf.model.CoreInstance;
import com.ixleria.cwf.model.Product;

import java.time.Duration;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/** The administration page and its instances, products and users dialogs. */
class AdministrationIT extends BrowserIT {

    /**
     * XPath of a ZK modal window; it is put in front of locators so they match only inside the
     * open dialog and not the page behind it.
     */
    private static final String MODAL = "//div[contains(@class,'z-window-modal')]";

    /**
     * Reads the data behind the UI, so a test checks what was stored and not only what is shown;
     * its base URL is set before each test.
     */
    private final CoreRestClient core = CoreRestClient.getInstance();

    @BeforeEach
    void admin() throws Exception {
        // The reset comes first so the seeded data is back before sign-in; the sign-out drops any
        // session a previous test left in the shared browser.
        resetCoreServices();
        // Uses the same port property and default as the reset request, so the client reads the
        // service that was just reset.
        core.setBaseUrl("http://127.0.0.1:" + System.getProperty("core.port", "8181") + "/core");
        signOut();
        signIn("CORP\\admin", "admin-pass");
        driver.get(BASE + "/administration.zul");
        waitForZk();
    }

    @Test
    void instancesAreFilteredAndRemoved() throws Exception {
        click("//a[text()='Manage instances']");
        filter("Managed");
        seen("SQLPROD01");
        gone("SQLTEST02");
        filter("Unmanaged");
        gone("SQLPROD01");
        seen("SQLTEST02");
        filter("All");
        click(row("SQLTEST02") + "//a[text()='Remove']");
        // Answering No must leave the instance in place; only the second Remove, answered Yes,
        // deletes it.
        answer("No");
        seen("SQLTEST02");
        click(row("SQLTEST02") + "//a[text()='Remove']");
        // answer returns the message text, so this also checks that the confirmation speaks of an
        // unmanaged instance.
        assertTrue(answer("Yes").contains("remove this unmanaged instance"));
        gone("SQLTEST02");
        seen("SQLPROD01");
        click("//button[text()='Close']");
        gone("SQLPROD01");
        // After the dialog closes, the REST list must hold only the managed instance.
        assertEquals("SQLPROD01", core.getCoreInstances().stream().map(CoreInstance::getName).collect(Collectors.joining(",")));
    }

    @Test
    void productsAreEditedAndUnregistered() throws Exception {
        click("//a[text()='Manage products']");
        click(row("second") + "//a[text()='Edit']");
        type(field("Short name"), "SP2X");
        type(field("Location"), "10.0.0.9");
        click("//button[text()='Save']");
        gone(MODAL);
        seen("SP2X");
        seen("10.0.0.9");
        // The test expects product id 3 to be the one shown in the "second" row, and its stored
        // copy to carry both edited values.
        Product second = core.getAllProducts().stream().filter(p -> p.getProductId() == 3).findFirst().get();
        assertEquals("SP2X 10.0.0.9", second.getShortName() + " " + second.getLocation());

        click(row("second") + "//a[text()='Edit']");
        // An instance name this product already uses must be refused with a message, and the
        // dialog stays open for the next try.
        type(field("Instance name"), "firstinstance");
        click("//button[text()='Save']");
        assertEquals("An instance of this product with the same name already exists.", answer("OK"));
        type(field("Instance name"), "second");
        type(field("Connecting user"), "CORP\\svc");
        type(field("Password"), "wrong");
        click("//button[text()='Save']");
        assertEquals("Invalid user name or password.", answer("OK"));
        click("//button[text()='Close']");

        // The dashboard product must refuse to be unregistered, and the second instance's
        // navigation link must still be there before that product is unregistered.
        click(row("IxleriaDashboard") + "//a[text()='Unregister']");
        assertEquals("The DBA dashboard product cannot be removed.", answer("OK"));
        assertTrue(driver.findElements(By.cssSelector("a[href='/sample/second/home']")).size() == 1);
        click(row("second") + "//a[text()='Unregister']");
        answer("Yes");
        gone("second");
        // Unregistering also removes the product's navigation link; the leading // sends this
        // through gone's XPath branch.
        gone("//a[@href='/sample/second/home']");
        assertTrue(core.getAllProducts().stream().noneMatch(p -> p.getProductId() == 3));
    }

    @Test
    void userIsAdded() throws Exception {
        click("//a[text()='Manage users']");
        click("//a[text()='Add user']");
        // The account box is the first textbox in the dialog; the handle is kept so the same box
        // can be emptied and refilled later.
        WebElement account = el(MODAL + "//input[contains(@class,'z-textbox')]");
        account.sendKeys("CORP\\nobody");
        click("//button[text()='Save']");
        assertEquals("This is not a valid domain user.", answer("OK"));
        // Empties the box through key events; settle then waits for ZK to handle them before the
        // inline error is read.
        account.sendKeys(Keys.chord(Keys.CONTROL, "a"), Keys.BACK_SPACE);
        settle();
        assertEquals("User name cannot be empty.", el("//div[contains(@class,'z-errorbox-content')]").getText());
        click("//button[text()='Save']");
        answer("OK");
        // Saving with the empty name still brings up a message box, and the user count must stay
        // at 2.
        assertTrue(core.getUsersWithPermission().size() == 2, "no user made of an empty name");

        account.sendKeys("CORP\\bob");
        // The product item must hold both the product span and the instance span.
        pick("product-choice", "[.//span[text()='SampleProduct']][.//span[text()='second']]");
        pick("role-choice", "[.//span[text()='ProductUser']]");
        click("//button[text()='Save']");
        el(row("CORP\\bob") + "//span[text()='second']");
        User bob = user("CORP\\bob");
        // The stored permission must carry product id 3 and role id 5.
        assertEquals("3 5", bob.getPermissions().get(0).getProductid() + " " + bob.getPermissions().get(0).getRoleid());

        // another row while the first has no product yet
        click("//a[text()='Add user']");
        // "Add more" must add a second product combobox even though the first row has no product
        // chosen yet.
        click("//a[text()='Add more']");
        el("(" + MODAL + "//span[contains(@class,'product-choice')])[2]");
    }

    @Test
    void userIsEditedAndDeleted() throws Exception {
        click("//a[text()='Manage users']");
        click(row("CORP\\alice") + "//a[text()='Edit']");
        // Clicking Enabled disables the account, which the REST check confirms after saving.
        click(MODAL + "//span[contains(@class,'z-checkbox')][label[text()='Enabled']]//input");
        click("//button[text()='Add permission']");
        // Updating while the new permission row is still empty must report that nothing was saved.
        click("//button[text()='Update']");
        assertEquals("The user was not saved.", answer("OK"));
        pick("product-choice", "[.//span[text()='SampleProduct']][.//span[text()='second']]");
        pick("role-choice", "[.//span[text()='ProductUser']]");
        // The Delete inside the dialog removes the firstinstance permission, so only the product 3
        // permission is left after the update.
        click(MODAL + row("firstinstance") + "//a[text()='Delete']");
        answer("Yes");
        click("//button[text()='Update']");
        assertEquals("The user was saved.", answer("OK"));
        el(row("CORP\\alice") + "[.//span[text()='Disabled']]//span[text()='second']");
        User alice = user("CORP\\alice");
        assertFalse(alice.isEnabled());
        assertEquals(1, alice.getPermissions().size());
        assertEquals(3, alice.getPermissions().get(0).getProductid());

        // Deleting the signed-in account must be refused before the other account is deleted.
        click(row("CORP\\admin") + "//a[text()='Delete']");
        assertEquals("You cannot remove the user you are logged in as.", answer("OK"));
        click(row("CORP\\alice") + "//a[text()='Delete']");
        answer("Yes");
        gone("CORP\\alice");
        click("//a[text()='Close']");
        gone("CORP\\admin");
        // Only the admin account may remain in the REST user list.
        assertEquals("CORP\\admin", core.getUsersWithPermission().stream().map(User::getAccount).collect(Collectors.joining(",")));
    }

    @Test
    void permissionIsAddedForAUserWithSeveralRolesOnOneProduct() throws Exception {
        // Assigns roles 3 and 4 on product 2 to user id 2 through REST before the page opens. The
        // test then only requires that adding a permission shows a product combobox.
        for (int role : new int[] { 3, 4 }) {
            Permission permission = new Permission();
            permission.setUserid(2);
            permission.setRoleid(role);
            permission.setProductid(2);
            core.assignPermission(permission);
        }
        click("//a[text()='Manage users']");
        click(row("CORP\\alice") + "//a[text()='Edit']");
        click("//button[text()='Add permission']");
        el(MODAL + "//span[contains(@class,'product-choice')]");
    }

    /**
     * Matches a table row holding a span with exactly this text; the text goes into the XPath as
     * is, so it must not contain a single quote.
     */
    private static String row(String text) {
        return "//tr[.//span[text()='" + text + "']]";
    }

    /**
     * The input in the dialog row labelled with this text.
     */
    private static String field(String label) {
        return MODAL + row(label) + "//input";
    }

    /**
     * Clears the box first, so the typed value replaces the one shown instead of being added to
     * it.
     */
    private void type(String xpath, String text) {
        WebElement box = el(xpath);
        box.clear();
        box.sendKeys(text);
    }

    /**
     * Fails the test if no visible span shows exactly this text within 10 s.
     */
    private void seen(String text) {
        el("//span[text()='" + text + "']");
    }

    /** Waits until nothing matches the XPath, or no span shows the text. */
    private void gone(String what) {
        // An argument such as "SQLTEST02" becomes //span[text()='SQLTEST02']; the invisibility
        // condition also holds when nothing matches at all.
        String xpath = what.startsWith("//") ? what : "//span[text()='" + what + "']";
        new WebDriverWait(driver, Duration.ofSeconds(10)).until(ExpectedConditions.invisibilityOfElementLocated(By.xpath(xpath)));
    }

    private void filter(String choice) {
        // Opens the page's first combobox by its drop-down button, then chooses the item whose
        // span has this text.
        click("//span[contains(@class,'z-combobox')]/a");
        click("//li[contains(@class,'z-comboitem')][.//span[text()='" + choice + "']]");
    }

    /** Picks the item in the last combobox of the sclass in the modal dialog. */
    private void pick(String sclass, String item) {
        // The item is looked up only in the open drop-down, so items of closed comboboxes
        // elsewhere on the page cannot match.
        click("(" + MODAL + "//span[contains(@class,'" + sclass + "')])[last()]/a");
        click("//div[contains(@class,'z-combobox-open')]//li[contains(@class,'z-comboitem')]" + item);
    }

    private User user(String account) throws Exception {
        // get() throws when the account is absent, which fails the test.
        return core.getUsersWithPermission().stream().filter(u -> u.getAccount().equals(account)).findFirst().get();
    }
}
