/*
 * Checks LoanList's bookkeeping: items are listed per disposition, each code can be held only once
 * across all dispositions, and removing an item frees its code for reuse.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.caltedor.meescan.LibraryItem.Disposition;

@RunWith(RobolectricTestRunner.class)
public class LoanListTest {
    private static LibraryItem item(String code, boolean deactivated) throws Exception {
        return new LibraryItem(new JSONObject().put("code", code).put("title", "T " + code).put("is_deactivated", deactivated));
    }

    @Test
    public void codeLivesInOneListOnly() throws Exception {
        LoanList list = new LoanList();
        // Trace: A is added with false and B with true, yet the pending order is B then A. So true
        // puts the item first and false appends, as C shows by landing at index 2 when re-added.
        // The second A and the second C are refused whatever their disposition or flag.
        assertTrue(list.addItem(item("A", false), false));
        assertTrue(list.addItem(item("B", false), true));
        assertTrue(list.addItem(item("C", true), false));
        assertFalse(list.addItem(item("A", true), false));
        assertFalse(list.addItem(item("C", false), true));
        assertEquals(3, list.count());
        assertEquals(2, list.countFor(Disposition.PENDING));
        assertEquals("B", list.getItem(Disposition.PENDING, 0).code);
        assertEquals("A", list.getItem(Disposition.PENDING, 1).code);
        // Indexes past the end of a disposition's list return null rather than throwing.
        assertNull(list.getItem(Disposition.PENDING, 2));
        assertNull(list.getItem(Disposition.CHECKED_OUT, 1));
        assertFalse(list.isCodeUnused("C"));

        list.removeByCode("C");
        // Removing a code that is not held changes nothing and does not throw.
        list.removeByCode("Z");
        assertTrue(list.isCodeUnused("C"));
        assertEquals(0, list.countFor(Disposition.CHECKED_OUT));
        assertTrue(list.addItem(item("C", false), false));
        assertEquals("C", list.getItem(Disposition.PENDING, 2).code);
        list.clear();
        assertEquals(0, list.count());
    }
}
