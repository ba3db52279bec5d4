/*
 * Checks what the deployed application does around products: where the root sends an administrator
 * and a product user, and that the product user is sent back to their own page from pages they may
 * not see. It also covers what a product page shows, assets served under /~./ from product JARs,
 * and a JAR dropped into the product-jars folder while the server runs. Browser tests sign in
 * after deleting all cookies; the asset and JAR tests use HttpURLConnection directly and carry no
 * session.
 */
package com.ixleria.e2e;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Start, landing, products in the URL, access control, product assets and JARs.
 */
class ProductsIT extends BrowserIT {

    private static final Path PRODUCT_JARS = Paths.get(System.getProperty("tomcat.home", "target/tomcat"), "product-jars");

    @Test
    void rootLandsOnTheOverviewForAnAdministrator() {
        driver.manage().deleteAllCookies();
        signIn("CORP\\admin", "admin-pass");
        driver.get(BASE + "/");
        assertTrue(driver.getCurrentUrl().endsWith("/overview"), driver.getCurrentUrl());
        assertFalse(driver.getTitle().contains("404"), driver.getTitle());
    }

    @Test
    void rootLandsOnTheFirstProductPageForAProductUserWhoDoesNotSeeTheDashboard() {
        driver.manage().deleteAllCookies();
        signIn("CORP\\alice", "alice-pass");
        // Right after sign-in alice is already on her product's home page, and each page below
        // that she may not see must bring her back there.
        assertTrue(driver.getCurrentUrl().endsWith("/sample/firstinstance/home"), driver.getCurrentUrl());
        driver.get(BASE + "/overview");
        assertTrue(driver.getCurrentUrl().endsWith("/sample/firstinstance/home"), driver.getCurrentUrl());
        driver.get(BASE + "/sample/second/home");
        assertTrue(driver.getCurrentUrl().endsWith("/sample/firstinstance/home"), driver.getCurrentUrl());
        driver.get(BASE + "/overview.zul");
        assertTrue(driver.getCurrentUrl().endsWith("/sample/firstinstance/home"), driver.getCurrentUrl());
        driver.get(BASE + "/sample/second.x/home");
        assertTrue(driver.getCurrentUrl().endsWith("/sample/firstinstance/home"), driver.getCurrentUrl());
    }

    @Test
    void productPageShowsTheInstanceAndTheCurrentProduct() {
        driver.manage().deleteAllCookies();
        signIn("CORP\\admin", "admin-pass");
        driver.get(BASE + "/sample/second/home");
        String text = waitFor(".z-window").getText();
        assertTrue(text.contains("Instance: second"), text);
        assertTrue(text.contains("Product: SampleProduct (second)"), text);
    }

    @Test
    void productAssetIsServedFromTheProductJar() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "/~./sample/sample.png").openConnection();
        assertEquals(200, connection.getResponseCode());
        assertEquals("image/png", connection.getContentType());
        try (InputStream in = connection.getInputStream()) {
            // The first four bytes are the PNG signature; Arrays.copyOf pads a shorter body with
            // zeros, so a short body fails the check instead of throwing.
            assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(in.readAllBytes(), 4));
        }
        // neither an image nor a script
        assertEquals(404, get(BASE + "/~./zul/css/zk.wcs").getResponseCode());
        // a folder, asked for before signing in
        connection = get(BASE + "/~./sample/second");
        // HttpURLConnection follows redirects by default, so the 200 and the final URL are those
        // of login.zul.
        assertEquals(200, connection.getResponseCode());
        assertTrue(connection.getURL().getPath().endsWith("/login.zul"), connection.getURL().toString());
    }

    @Test
    void jarDroppedIntoProductJarsIsLoaded() throws Exception {
        // not asked for before: ZK would keep "not found" for the page
        String page = BASE + "/~./dropped/page.zul";
        Path temp = PRODUCT_JARS.resolve("dropped.tmp");
        Path jar = PRODUCT_JARS.resolve("dropped.jar");
        // A dropped.jar left over from an earlier run fails the test here, before anything is
        // written.
        assertFalse(Files.exists(jar));
        // Closing the stream writes the JAR's central directory, so the file is complete before
        // the move; the entry lies under web/ while the page is asked for at /~./dropped/page.zul.
        try (OutputStream out = new JarOutputStream(Files.newOutputStream(temp))) {
            ((JarOutputStream) out).putNextEntry(new JarEntry("web/dropped/page.zul"));
            out.write("<window title=\"Dropped page\"/>".getBytes(StandardCharsets.UTF_8));
        }
        // moved in whole, so that the folder's watcher sees a complete JAR
        Files.move(temp, jar, StandardCopyOption.ATOMIC_MOVE);
        try {
            int status = 0;
            // Polls up to 30 times a second apart; status starts at 0, so the first request is
            // always made.
            for (int i = 0; i < 30 && status != 200; i++) {
                Thread.sleep(1000);
                status = get(page).getResponseCode();
            }
            assertEquals(200, status);
            try (InputStream in = get(page).getInputStream()) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Dropped page"));
            }
        } finally {
            // Deleting the JAR lets the next run pass the check that it does not exist.
            Files.deleteIfExists(jar);
        }
    }

    /**
     * The request is sent as a GET when the status or body is first read, not when the connection
     * is opened.
     */
    private static HttpURLConnection get(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }
}
