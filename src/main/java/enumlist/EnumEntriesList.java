/*
 * Presents an enum constants array as a read-only List and relies on each constant sitting at the
 * index equal to its ordinal. contains and indexOf check only the slot at the element's ordinal
 * instead of scanning, and non-enum arguments give false or -1. Because each constant has one
 * slot, lastIndexOf gives the same answer as indexOf.
 */
package enumlist;

import java.io.Serializable;
import java.util.AbstractList;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

final class EnumEntriesList<T extends Enum<T>> extends AbstractList<T> implements EnumEntries<T>, Serializable {
    private final T[] entries;

    public EnumEntriesList(T[] entries) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        this.entries = entries;
    }

    @Override
    public int size() {
        return this.entries.length;
    }

    public boolean containsEntry(T element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // getOrNull returns null when the ordinal is past the end, so a constant from a larger
        // enum gives false instead of throwing, and the identity check rejects a different
        // constant that shares the ordinal.
        return ArraysKt.getOrNull(this.entries, element.ordinal()) == element;
    }

    @Override
    public T get(int index) {
        // Throws IndexOutOfBoundsException for an index below 0 or at or beyond the array length.
        kotlin.collections.AbstractList.Companion.checkElementIndex$kotlin_stdlib(index, this.entries.length);
        return this.entries[index];
    }

    @Override 
    public final boolean contains(Object element) {
        if (!(element instanceof Enum)) {
            return false;
        }
        // The cast is unchecked; a constant of another enum type passes instanceof and is then
        // rejected by the identity check in containsEntry.
        return containsEntry((T) element);
    }

    public int indexOfEntry(T element) {
        Intrinsics.checkNotNullParameter(element, "element");
        int ordinal = element.ordinal();
        if (ArraysKt.getOrNull(this.entries, ordinal) == element) {
            return ordinal;
        }
        return -1;
    }

    public int lastIndexOfEntry(T element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // Delegates to indexOf, which reaches indexOfEntry.
        return indexOf(element);
    }

    @Override 
    public final int indexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        return indexOfEntry((T) element);
    }

    @Override 
    public final int lastIndexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        return lastIndexOfEntry((T) element);
    }
}
