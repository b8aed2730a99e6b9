package android.utils;

/**
 * Small string helper of the SDK.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * The object's text, or def when the object is null.
     */
    public static String valueOf(Object value, String def) {
        // Only null falls back to def. An empty string is returned as it is.
        return value == null ? def : value.toString();
    }
}
