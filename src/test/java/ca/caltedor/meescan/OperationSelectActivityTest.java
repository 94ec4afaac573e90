/*
 * Checks that each button of OperationSelectActivity sets itemReturn on AppSession and opens
 * MainActivity.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OperationSelectActivityTest {
    @Test
    public void checkoutOrReturnOpensMainInThatMode() {
        OperationSelectActivity a = Robolectric.buildActivity(OperationSelectActivity.class).setup().get();
        a.findViewById(R.id.returnButton).performClick();
        assertTrue(AppSession.getInstance().itemReturn);
        // getNextStartedActivity consumes the intent, so the second assert sees only the start
        // from the checkout click.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.checkoutButton).performClick();
        assertFalse(AppSession.getInstance().itemReturn);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
