/*
 * Checks that EnumEntriesList, built from an enum's values() array, reads as a List in declaration
 * order. It also checks that values of another enum, values of other types and null give false or
 * -1, and that indexes outside 0..size-1 throw.
 */
package enumlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EnumEntriesListTest {
    private enum Level { LOW, MID, HIGH }

    private final List<Level> entries = new EnumEntriesList<>(Level.values());

    @Test
    public void entriesReadAsAList() {
        assertEquals(3, entries.size());
        assertEquals(Level.MID, entries.get(1));
        assertTrue(entries.contains(Level.HIGH));
        assertEquals(2, entries.indexOf(Level.HIGH));
        assertEquals(0, entries.lastIndexOf(Level.LOW));
        // Equality with List.of holds only if the elements come back in declaration order.
        assertEquals(List.of(Level.LOW, Level.MID, Level.HIGH), entries);
    }

    @Test
    public void foreignValuesAndBadIndexes() {
        // Same ordinal, other enum: not contained.
        assertFalse(entries.contains(TimeUnit.MICROSECONDS));
        assertEquals(-1, entries.indexOf(TimeUnit.MICROSECONDS));
        // NANOSECONDS has ordinal 0, as LOW does, yet lastIndexOf still gives -1, so the enum type
        // is checked and not only the ordinal.
        assertEquals(-1, entries.lastIndexOf(TimeUnit.NANOSECONDS));
        assertFalse(entries.contains("LOW"));
        assertEquals(-1, entries.indexOf(null));
        assertThrows(IndexOutOfBoundsException.class, () -> entries.get(3));
        assertThrows(IndexOutOfBoundsException.class, () -> entries.get(-1));
    }
}
