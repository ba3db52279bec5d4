package com.ixleria.server.web;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.util.WebAppCleanup;
import org.zkoss.zk.ui.util.WebAppInit;

/**
 * This class implements a WebAppInit so that
 * we can load JAR files in the runtime context
 * of the system.
 */
public class IxleriaWebAppInit implements WebAppInit, WebAppCleanup {

    /** This is the default location of the JARs */
    protected static final String PRODUCT_JARS_PATH = "product-jars";

    /** The base path of the JAR files directory */
    protected Path jarFilesPath;

    /** The ClassLoader that loaded the web application */
    protected URLClassLoader classloader;

    /** A Java Method that can add a URL in the runtime classpath */
    protected Method method;

    /** The WatchService that we use to watch for changes in the jar files directory */
    protected static WatchService watcher;

    /** A helper thread that watches for changes through the WatchService */
    protected static WatcherThread watcherThread;

    /** This becomes true after cleanup is called so that activities can be stopped */
    protected static boolean interrupt = false;

    /** A filename filter that accepts only JAR files */
    protected static final FilenameFilter FILENAME_FILTER = new FilenameFilter() {

        @Override
        public boolean accept(File dir, String name) {
            // Matches any name ending in "jar", case-insensitively, so "x.JAR" passes but so would
            // a name like "tar.jar" or "ajar".
            return name.toLowerCase().endsWith("jar");
        }
    };


    /**
     * Initializes the WebAppInit.
     *
     * Uses reflection to use the web app's ClassLoader
     * to make available all classes inside the JAR files
     * inside {@link #PRODUCT_JARS_PATH}.
     *
     * Also schedules a thread to watch for changes at the
     * {@link #PRODUCT_JARS_PATH} directory and loads any newly
     * added JAR file.
     */
    @Override
    public void init(WebApp wapp) throws Exception {
        // Requires the web app's class loader to be a URLClassLoader; otherwise the cast throws
        // and init fails.
        classloader = (URLClassLoader) wapp.getClass().getClassLoader();

        try {
            // addURL is protected, so reflection plus setAccessible is needed to call it from
            // here.
            method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);
        } catch (Throwable e) {
            throw new IOException("Error, could not add URL to the web app's classloader", e);
        }

        // Relative path, resolved against the process working directory.
        File jarFilesPathFile = new File(PRODUCT_JARS_PATH);

        if (jarFilesPathFile.exists() && jarFilesPathFile.isDirectory()) {
            // Load all JARs that are already in this dir.
            File[] files = jarFilesPathFile.listFiles(FILENAME_FILTER);
            // listFiles runs only after the exists and isDirectory check, so files is not expected
            // to be null here.
            for (File file : files) {
                loadJAR(file);
            }
        }

        // Create a WatchService to watch for changes in the JAR files directory
        watcher = FileSystems.getDefault().newWatchService();
        jarFilesPath = jarFilesPathFile.toPath();
        // The directory is watched only when it exists, as the initial load above tolerates its
        // absence.
        if (jarFilesPathFile.isDirectory()) {
            jarFilesPath.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
        }

        // Create and start the Watcher Thread;
        watcherThread = new WatcherThread();
        // The watcher starts only after existing JARs are loaded, so those are not loaded again by
        // create events.
        watcherThread.start();
    }

    /**
     * Loads a JAR file using reflection
     * at the current runtime classpath.
     *
     * @param jarFile the JAR file to load
     */
    protected void loadJAR(final File jarFile) throws Exception {

        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                public Object run() throws IOException {
                    // JARs go onto the web app's class loader through the addURL method that init
                    // keeps in the classloader and method fields.
                    try {
                        method.invoke(classloader, jarFile.toURI().toURL());
                        return null;
                    } catch (Throwable t) {
                        throw new IOException(
                                "Error could not add URL to the web app's classloader ("+jarFile.toURI().toURL()+")",
                                t);
                    }
                }
            });
        } catch (PrivilegedActionException pae) {
            // run only throws IOException, so the wrapped cause is always an IOException.
            throw (IOException) pae.getException();
        }
    }

    /**
     * Attempts to cleanup the system properly.
     *
     * Signals {@link #interrupt} to  {@code true}
     * so that the {@link #watcherThread} breaks the loop
     * and terminates, and closes the {@link #watcher}.
     */
    @Override
    public void cleanup(WebApp wapp) throws Exception {
        // The flag is set before interrupting so a thread woken by a pending event also exits
        // instead of processing it.
        interrupt = true;
        watcherThread.interrupt();
        watcher.close();
    }

    /**
     * This is a helper thread that monitors changes
     * at the {@link #PRODUCT_JARS_PATH} directory.
     *
     * It runs in a constant loop until {@link #interrupt}
     * becomes {@code true} and checks for any newly added JAR files.
     *
     * If a new JAR file is created then its loaded in the
     * runtime classpath.
     */
    protected class WatcherThread extends Thread {

        @Override
        public void run() {
            while (true) {
                WatchKey key = null;
                try {
                    // Blocks until events arrive; interruption or closing during the wait ends the thread.
                    key = watcher.take();
                } catch (InterruptedException | ClosedWatchServiceException x) {
                    return;
                }

                if (interrupt) {
                    return;
                }

                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();

                    // Overflow means events were dropped; they are skipped, not rescanned.
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }

                    WatchEvent<Path> ev = (WatchEvent<Path>) event;
                    Path filename = ev.context();

                    // The event context is relative to the watched directory, so it is resolved
                    // against it to get a usable path.
                    Path fileAbsPath = jarFilesPath.resolve(filename);

                    // Only JAR files are loaded
                    if (!filename.toString().toLowerCase().endsWith("jar")) {
                        continue;
                    }

                    try {
                        loadJAR(fileAbsPath.toFile());
                    } catch (Exception e) {
                        // A failing JAR is logged and skipped so the watcher keeps running.
                        e.printStackTrace();
                    }
                }

                // Without reset the key never signals again; an invalid key means the directory is
                // gone, so the loop ends.
                boolean valid = key.reset();
                if (!valid) {
                    break;
                }
            }
        }
    }

}
