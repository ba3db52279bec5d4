/*
 * Drives a browser through the login page: the form prefilled from the user parameter, and the
 * requirement errors shown while the deployed settings file points core services at a closed port.
 * It also covers a sign-in that returns to the page first asked for and sets the session cookie,
 * and a refused password. The requirements test restores the settings file in a finally block,
 * then polls until the form is visible again, so later tests find a working login.
 */
package com.ixleria.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;

/**
 * The login page, signing in and out.
 */
class LoginIT extends BrowserIT {

    /** The core services setting of the deployed WAR, which the login page reads again. */
    private static final Path SETTINGS = Paths.get(System.getProperty("tomcat.home", "target/tomcat"),
            "webapps/ROOT/WEB-INF/classes/core-services.properties");

    @Test
    void loginPageShowsTheFormWithTheUserNameOfTheParameter() {
        driver.manage().deleteAllCookies();
        // %5C is the URL-encoded backslash, so the parameter decodes to CORP\alice, and the field
        // must show it unchanged.
        driver.get(BASE + "/login.zul?user=CORP%5Calice");
        assertEquals("CORP\\alice", waitFor("input[name=j_username]").getAttribute("value"));
        assertTrue(waitFor("input[name=j_password]").isDisplayed());
        assertTrue(waitFor("input[type=submit]").isDisplayed());
        assertFalse(waitFor("body").getText().contains("not supported"));
    }

    @Test
    void loginPageListsTheRequirementErrorsWhileCoreServicesAreDown() throws Exception {
        // ISO-8859-1 is the encoding Properties files use, and it maps each byte to one char, so
        // writing the text back restores the file byte for byte.
        String settings = new String(Files.readAllBytes(SETTINGS), StandardCharsets.ISO_8859_1);
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        String deadUrl = "http://127.0.0.1:" + deadPort + "/core";
        try {
            // (?m) makes ^ and $ match at each line, so only the core.services.url line is
            // replaced; if the file has no such line it is written back unchanged.
            Files.write(SETTINGS, settings.replaceAll("(?m)^core\\.services\\.url=.*$", "core.services.url=" + deadUrl)
                    .getBytes(StandardCharsets.ISO_8859_1));
            // Tomcat keeps class path resources up to 5 s in its cache
            String text = "";
            // At most 20 reloads a second apart, well beyond the 5 s cache; when the URL never
            // shows, the assertions below fail with the last page text as their message.
            for (int i = 0; i < 20 && !text.contains(deadUrl); i++) {
                Thread.sleep(1000);
                driver.get(BASE + "/login.zul");
                text = waitFor("body").getText();
            }
            assertTrue(text.contains("Service URL: " + deadUrl), text);
            assertTrue(text.contains("The core services are not available."), text);
            assertTrue(text.contains("a system requirement is not met"), text);
            // findElements gives an empty list when no field exists, so this passes whether the
            // form is hidden or left out of the page.
            assertTrue(driver.findElements(By.cssSelector("input[name=j_username]")).stream().noneMatch(e -> e.isDisplayed()));
        } finally {
            Files.write(SETTINGS, settings.getBytes(StandardCharsets.ISO_8859_1));
        }
        for (int i = 0; i < 20 && driver.findElements(By.cssSelector("input[name=j_username]")).stream().noneMatch(e -> e.isDisplayed()); i++) {
            Thread.sleep(1000);
            driver.get(BASE + "/login.zul");
            waitFor("body");
        }
        assertTrue(waitFor("input[name=j_username]").isDisplayed());
    }

    @Test
    void signInGoesBackToTheAskedUrlKeepsTheUserNameAndSignsOut() {
        driver.manage().deleteAllCookies();
        driver.get(BASE + "/sample/second/home");
        assertTrue(driver.getCurrentUrl().contains("/login.zul"), driver.getCurrentUrl());
        signIn("CORP\\admin", "admin-pass");
        assertTrue(driver.getCurrentUrl().endsWith("/sample/second/home"), driver.getCurrentUrl());
        Cookie cookie = driver.manage().getCookieNamed("ixleria-cwf-session");
        // The pattern allows a quoted value and one or more backslashes between CORP and admin,
        // and needs a colon or quote right after the name, so CORP\admin2 would not match.
        assertTrue(cookie != null && cookie.getValue().matches("\"?ixleria-cwf-username=CORP\\\\+admin[:\"].*"), String.valueOf(cookie));
        signOut();
        driver.get(BASE + "/overview");
        assertTrue(driver.getCurrentUrl().contains("/login.zul"), driver.getCurrentUrl());
        assertEquals("CORP\\admin", waitFor("input[name=j_username]").getAttribute("value"));
    }

    @Test
    void wrongPasswordGoesBackToTheLoginPage() {
        driver.manage().deleteAllCookies();
        driver.get(BASE + "/login.zul");
        waitFor("input[name=j_username]").sendKeys("CORP\\admin");
        waitFor("input[name=j_password]").sendKeys("wrong-pass");
        waitFor("input[type=submit]").click();
        waitFor("input[name=j_username]");
        assertTrue(driver.getCurrentUrl().contains("/login.zul?login_error=1"), driver.getCurrentUrl());
        assertTrue(waitFor("body").getText().contains("Invalid user name or password."));
    }
}
