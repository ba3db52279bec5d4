// Stand-in for the mazz.i18n i18n logging library, which no public registry serves:
// looks message keys up in metainfo/zk-label.properties and logs through log4j 1.2.
package mazz.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Logger whose messages are keys into the class path file metainfo/zk-label.properties.
 */
public class Logger {

    private static final String MESSAGES = "metainfo/zk-label.properties";

    private static Properties messages;

    private final org.apache.log4j.Logger log;

    Logger(Class<?> clazz) {
        log = org.apache.log4j.Logger.getLogger(clazz);
    }

    /**
     * Returns whether debug messages are logged.
     */
    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    /**
     * Logs the message for key, formatted with args, at debug level.
     */
    public void debug(Throwable t, String key, Object... args) {
        if (log.isDebugEnabled()) {
            log.debug(format(key, args), t);
        }
    }

    /**
     * Logs the message for key, formatted with args, at error level.
     */
    public void error(Throwable t, String key, Object... args) {
        log.error(format(key, args), t);
    }

    private static String format(String key, Object... args) {
        return MessageFormat.format(messages().getProperty(key, key), args);
    }

    private static synchronized Properties messages() {
        if (messages == null) {
            Properties props = new Properties();
            ClassLoader loader = Logger.class.getClassLoader();
            try (InputStream in = loader.getResourceAsStream(MESSAGES)) {
                if (in != null) {
                    props.load(in);
                }
            } catch (IOException e) {
                // keep what was read; keys without text are logged as they are
            }
            messages = props;
        }
        return messages;
    }
}
