package k1;

/**
 * The default c_2.
 */
public final class b_2 extends c_2 {
}
