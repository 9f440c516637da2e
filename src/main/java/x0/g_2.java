package x0;

/**
 * Array look-ups that answer null instead of failing.
 */
public final class g_2 {
    private g_2() {
    }

    /** The element at index, or null when index is out of range. */
    public static <T> T o(T[] array, int index) {
        return index >= 0 && index < array.length ? array[index] : null;
    }

    /** The only element, or null when the array does not hold exactly one. */
    public static <T> T r(T[] array) {
        return array.length == 1 ? array[0] : null;
    }
}
