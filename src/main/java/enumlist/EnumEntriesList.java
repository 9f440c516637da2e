package enumlist;

import i1.l_2;

import java.io.Serializable;

import x0.g_2;

/**
 * Membership and indexes come from the element's ordinal, checked by identity, so entries must sit
 * in ordinal order.
 */
final class EnumEntriesList<T extends Enum<T>> extends x0.c_2<T> implements EnumEntries<T>, Serializable {
    private final T[] entries;

    public EnumEntriesList(T[] entries) {
        l_2.e(entries, "entries");
        this.entries = entries;
    }

    @Override
    public int a() {
        return this.entries.length;
    }

    public boolean containsEntry(T element) {
        l_2.e(element, "element");
        return ((Enum) g_2.o(this.entries, element.ordinal())) == element;
    }

    @Override
    public T get(int index) {
        x0.c_2.e.a(index, this.entries.length);
        return this.entries[index];
    }

    @Override 
    public final boolean contains(Object element) {
        if (!(element instanceof Enum)) {
            return false;
        }
        return containsEntry((T) element);
    }

    public int entryIndex(T element) {
        l_2.e(element, "element");
        int ordinal = element.ordinal();
        // Returns the ordinal itself without searching, or -1 when the identity check fails.
        if (((Enum) g_2.o(this.entries, ordinal)) == element) {
            return ordinal;
        }
        return -1;
    }

    public int indexOfEntry(T element) {
        l_2.e(element, "element");
        return indexOf(element);
    }

    @Override 
    public final int indexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        return entryIndex((T) element);
    }

    @Override 
    public final int lastIndexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        // Goes through indexOf. Enum constants are unique, so the first and last index are always
        // the same.
        return indexOfEntry((T) element);
    }
}
