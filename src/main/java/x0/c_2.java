package x0;

import java.util.AbstractList;

/**
 * Read-only list whose size is a().
 */
public abstract class c_2<E> extends AbstractList<E> {
    public static final Checks e = new Checks();

    public abstract int a();

    @Override
    public final int size() {
        return a();
    }

    public static final class Checks {
        private Checks() {
        }

        /** Fails unless 0 <= index < size. */
        public void a(int index, int size) {
            if (index < 0 || index >= size) {
                throw new IndexOutOfBoundsException("index: " + index + ", size: " + size);
            }
        }
    }
}
