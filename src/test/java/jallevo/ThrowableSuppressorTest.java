/*
 * Checks ThrowableSuppressor: addSuppressed attaches the second throwable to the first, failures
 * of that call escape unchecked, and defaultInstance yields a kotlin FallbackThreadLocalRandom.
 */
package jallevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ThrowableSuppressorTest {
    /**
     * The empty anonymous subclass adds nothing, so every test exercises ThrowableSuppressor's own
     * methods.
     */
    private final ThrowableSuppressor suppressor = new ThrowableSuppressor() {
    };

    @Test
    public void addSuppressedShowsInGetSuppressed() {
        IllegalStateException cause = new IllegalStateException("write failed");
        java.io.IOException closing = new java.io.IOException("close failed");
        suppressor.addSuppressed(cause, closing);
        assertArrayEquals(new Throwable[] {closing}, cause.getSuppressed());
    }

    @Test
    public void failuresPassThroughUndeclared() {
        Throwable self = new RuntimeException("self");
        // Throwable refuses to suppress itself; the reflective call's wrapper comes out as is.
        Throwable thrown = assertThrows(Throwable.class, () -> suppressor.addSuppressed(self, self));
        // Throwable.addSuppressed rejects self-suppression with IllegalArgumentException, so that
        // class is expected one level down, as the cause.
        assertSame(IllegalArgumentException.class, thrown.getCause().getClass());
        // A null target gives a NullPointerException directly rather than inside a wrapper.
        assertThrows(NullPointerException.class, () -> suppressor.addSuppressed(null, self));
    }

    @Test
    public void defaultInstanceIsTheDefaultClass() {
        assertTrue(suppressor.defaultInstance() instanceof kotlin.random.FallbackThreadLocalRandom);
    }
}
