package android.utils;

/**
 * Small string helper of the SDK.
 */
public final class a {
    private a() {
    }

    /**
     * The object's text, or def when the object is null.
     */
    public static String a(Object value, String def) {
        return value == null ? def : value.toString();
    }
}
