package k1;

/**
 * The type that ThrowableSuppressor.defaultInstance() hands out.
 */
public abstract class c_2 {
}
