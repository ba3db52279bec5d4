// Stand-in for the mazz.i18n i18n logging library, which no public registry serves:
// only the factory method the console calls.
package mazz.i18n;

/**
 * Creates {@link Logger}s.
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    /**
     * Returns a logger that logs through log4j under the given class.
     */
    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz);
    }
}
