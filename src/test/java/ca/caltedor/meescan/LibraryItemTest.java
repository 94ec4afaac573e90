/*
 * Checks how LibraryItem reads a JSON object. It covers the disposition from the is_deactivated
 * and item_return flags, the due date from due_date plus an optional due_time, the media type, and
 * which malformed inputs throw. The item() helper appends the extra fields after a fixed code and
 * title.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

import ca.caltedor.meescan.LibraryItem.Disposition;

@RunWith(RobolectricTestRunner.class)
public class LibraryItemTest {
    private static LibraryItem item(String extra) throws Exception {
        return new LibraryItem(new JSONObject("{\"code\":\"31\",\"title\":\"T\"" + extra + "}"));
    }

    @Test
    public void deactivatedFlagInvertsDispositionInReturns() throws Exception {
        // Disposition table: no flags gives PENDING, deactivated alone gives CHECKED_OUT, a return
        // alone gives CHECKED_OUT, and a deactivated return gives PENDING. So for returns, the
        // deactivated flag has the opposite effect.
        assertEquals(Disposition.PENDING, item("").disposition);
        assertEquals(Disposition.CHECKED_OUT, item(",\"is_deactivated\":true").disposition);
        assertEquals(Disposition.CHECKED_OUT, item(",\"item_return\":true").disposition);
        assertEquals(Disposition.PENDING, item(",\"item_return\":true,\"is_deactivated\":true").disposition);
        assertTrue(item(",\"item_return\":true").returned);
    }

    @Test
    public void dueDateWithAndWithoutTime() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        assertEquals(f.parse("2024-01-31 17:05:09"), item(",\"due_date\":\"2024-01-31\",\"due_time\":\"17:05:09\"").dueDate);
        // An empty or absent due_time yields midnight on the due date. A returned item gets no due
        // date at all, even when one is given.
        assertEquals(f.parse("2024-01-31 00:00:00"), item(",\"due_date\":\"2024-01-31\",\"due_time\":\"\"").dueDate);
        assertEquals(f.parse("2024-01-31 00:00:00"), item(",\"due_date\":\"2024-01-31\"").dueDate);
        assertNull(item(",\"due_date\":\"2024-01-31\",\"item_return\":true").dueDate);
        assertNull(item("").dueDate);
        assertEquals(LibraryItem.MediaType.DVD, item(",\"media_type\":\"DVD\"").mediaType);
        // An unrecognised media_type string falls back to OTHER instead of throwing.
        assertEquals(LibraryItem.MediaType.OTHER, item(",\"media_type\":\"VHS\"").mediaType);
    }

    @Test
    public void missingFieldsAreRejected() throws Exception {
        // A missing code or title throws JSONException. A date or time not shaped like yyyy-MM-dd
        // or HH:mm:ss throws ParseException.
        assertThrows(org.json.JSONException.class, () -> new LibraryItem(new JSONObject("{\"title\":\"T\"}")));
        assertThrows(org.json.JSONException.class, () -> new LibraryItem(new JSONObject("{\"code\":\"31\"}")));
        assertThrows(java.text.ParseException.class, () -> item(",\"due_date\":\"31/01/2024\""));
        assertThrows(java.text.ParseException.class, () -> item(",\"due_date\":\"2024-01-31\",\"due_time\":\"5pm\""));
    }
}
