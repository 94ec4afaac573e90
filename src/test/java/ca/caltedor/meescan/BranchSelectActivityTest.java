/*
 * Tests the branch list for the DEMO library: it shows three rows, the first with name, phone,
 * address and a downloaded 200-pixel-wide map. A recycled row drops its map and does not receive a
 * download started for its former branch. Tapping the second row selects EAST and starts
 * LoginActivity.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BranchSelectActivityTest {
    @Test
    public void listsBranchesWithMapThenLogsIn() throws Exception {
        TestSupport.loadLibrary("DEMO");
        AppSession s = AppSession.getInstance();

        BranchSelectActivity activity = Robolectric.buildActivity(BranchSelectActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.branch_list);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Central Library", ((TextView) row.findViewById(R.id.branch_name)).getText().toString());
        // The row's imageUrl view holds the branch phone number.
        assertEquals("514-555-0100", ((TextView) row.findViewById(R.id.imageUrl)).getText().toString());
        assertEquals("1000 Main Street\nMontreal QC H3B 1A1",
                ((TextView) row.findViewById(R.id.description)).getText().toString());
        ImageView map = row.findViewById(R.id.mapImage);
        assertEquals(View.VISIBLE, map.getVisibility());
        TestSupport.waitFor(() -> map.getDrawable() instanceof BitmapDrawable);
        assertEquals(200, ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth());
        // A row reused for a branch without a map drops the old map, and a download still running
        // for the row's former branch does not land in it.
        list.getAdapter().getView(2, list.getAdapter().getView(0, row, list), list);
        assertEquals(View.INVISIBLE, map.getVisibility());
        assertNull(map.getDrawable());
        // A fresh row for the first branch starts another download; waiting for it gives any
        // earlier download time to finish too.
        ImageView later = list.getAdapter().getView(0, null, list).findViewById(R.id.mapImage);
        TestSupport.waitFor(() -> later.getDrawable() instanceof BitmapDrawable);
        // The reused row stays empty, so no finished download landed in it.
        assertNull(map.getDrawable());

        // Position 1 is the EAST branch.
        list.performItemClick(row, 1, list.getAdapter().getItemId(1));
        assertEquals("EAST", s.getBranchCodeOrEmpty());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
