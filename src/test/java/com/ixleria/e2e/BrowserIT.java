package com.ixleria.e2e;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Base of the end-to-end tests: one headless Chromium per test class against the running console
 * (http.port) and core services stand-in (core.port).
 */
public abstract class BrowserIT {

    /**
     * The console port comes from http.port and defaults to 8080.
     */
    protected static final String BASE = "http://localhost:" + System.getProperty("http.port", "8080");

    protected static final String MESSAGE_BOX = "//div[contains(@class,'z-messagebox-window')]";

    protected static WebDriver driver;

    private static Path profile;

    @BeforeAll
    static void startBrowser() throws IOException {
        // A fresh profile per class keeps cookies and cache from earlier runs out. stopBrowser
        // deletes it.
        profile = Files.createTempDirectory("chromium-e2e");
        ChromeOptions options = new ChromeOptions();
        options.setBinary("/usr/bin/chromium");
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--disable-quic", "--no-first-run",
                "--window-size=1280,1024",
                "--user-data-dir=" + profile);
        ChromeDriverService service = new ChromeDriverService.Builder()
                .usingDriverExecutable(new File("/usr/bin/chromedriver")).build();
        driver = new ChromeDriver(service, options);
    }

    @AfterAll
    static void stopBrowser() throws IOException {
        // The driver is null when startup failed; the profile is still removed.
        if (driver != null) {
            driver.quit();
            driver = null;
        }
        try (Stream<Path> files = Files.walk(profile)) {
            // Reverse order deletes files before the directories that hold them. Failed deletes
            // are ignored.
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    /** Signs in through the login page and waits until the browser has left it. */
    protected void signIn(String account, String password) {
        driver.get(BASE + "/login.zul");
        WebElement user = waitFor("input[name=j_username]");
        user.clear();
        user.sendKeys(account);
        WebElement pass = waitFor("input[name=j_password]");
        pass.clear();
        pass.sendKeys(password);
        waitFor("input[type=submit]").click();
        // Bad credentials leave the browser on the login page, so this wait fails after 20 s.
        wait(20).until(d -> !d.getCurrentUrl().contains("/login.zul"));
    }

    protected void signOut() {
        driver.get(BASE + "/j_spring_security_logout");
        wait(20).until(d -> d.getCurrentUrl().contains("/login.zul"));
    }

    /** Waits up to 20 s for a visible element. */
    protected WebElement waitFor(String css) {
        return wait(20).until(ExpectedConditions.visibilityOfElementLocated(By.cssSelector(css)));
    }

    /** Waits until ZK has no AU request in progress. */
    protected void waitForZk() {
        // Stays false on pages without ZK (no zAu), so the wait keeps going until ZK is loaded.
        wait(20).until(d -> (Boolean) ((JavascriptExecutor) d).executeScript("return !!window.zAu && !zAu.processing()"));
    }

    /** Waits up to 10 s for a visible element at the XPath. */
    protected WebElement el(String xpath) {
        return wait(10).until(ExpectedConditions.visibilityOfElementLocated(By.xpath(xpath)));
    }

    /** Clicks, lets ZK send the click's events, then waits for its answer. */
    protected void click(String xpath) {
        el(xpath).click();
        settle();
    }

    /** Lets ZK send the events of the last action (waitForZk alone may run before they start), then waits for its answer. */
    protected void settle() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. The ZK wait still runs.
            Thread.currentThread().interrupt();
        }
        waitForZk();
    }

    /** Answers the message box with the button; returns its message. */
    protected String answer(String button) {
        // The message is read before clicking, because the box closes on the click.
        String message = el(MESSAGE_BOX + "//span[contains(@class,'z-label')]").getText();
        click(MESSAGE_BOX + "//button[text()='" + button + "']");
        // Later steps must not hit a closing message box.
        wait(10).until(ExpectedConditions.invisibilityOfElementLocated(By.xpath(MESSAGE_BOX)));
        return message;
    }

    /** Asks the core services stand-in to reseed its state; nothing happens when it cannot. */
    protected void resetCoreServices() {
        try {
            URL url = new URL("http://127.0.0.1:" + System.getProperty("core.port", "8181") + "/core/reset");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Closing the empty body sends the POST.
            connection.getOutputStream().close();
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            // no reset endpoint or no stand-in: skip
        }
    }

    private WebDriverWait wait(int seconds) {
        return new WebDriverWait(driver, Duration.ofSeconds(seconds));
    }
}
