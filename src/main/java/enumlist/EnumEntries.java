package enumlist;

import java.util.List;

/**
 * The entries of an enum, in ordinal order, as a read-only list.
 */
public interface EnumEntries<E extends Enum<E>> extends List<E> {
}
