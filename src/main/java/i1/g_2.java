package i1;

/**
 * Marker type of a constructor overload; never instantiated, callers pass null.
 */
public final class g_2 {
    private g_2() {
    }
}
