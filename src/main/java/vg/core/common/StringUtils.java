package vg.core.common;

public class StringUtils {
    /**
     * Joins the elements in order with the separator between them. A null array gives null rather
     * than throwing, so the caller's own handling of it is reached.
     */
    public static String join(String[] array, String separator) {
        if (array == null) {
            return null;
        }
        // A null separator still throws here. A null element appears as the text "null".
        return String.join(separator, array);
    }
}
