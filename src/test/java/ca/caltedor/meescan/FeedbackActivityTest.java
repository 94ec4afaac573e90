/*
 * Drives the feedback screen under Robolectric and checks the outcome of each submission. It fills
 * the screen's two text fields, clicks the view showing the submit text and waits for the alert
 * dialog that follows. It then checks what the server object from TestSupport.server() received
 * and whether the activity finishes. A success dialog closes the screen when its positive button
 * is pressed, while an error dialog leaves the screen open.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Map;

import ca.caltedor.meescan.standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    /**
     * The submit control is found by its visible text across the whole decor view, not by id, and
     * the first match is clicked. The dialog appears asynchronously, so the helper waits until
     * Robolectric records a latest dialog before returning it.
     */
    private AlertDialog submit(FeedbackActivity a, String comments, String contact) throws Exception {
        ((EditText) a.findViewById(R.id.feedbackSubject)).setText(comments);
        ((EditText) a.findViewById(R.id.feedbackMessage)).setText(contact);
        ArrayList<View> views = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(views, a.getString(R.string.feedback_submit), View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void feedbackReachesServerAndClosesOnDismiss() throws Exception {
        ApiStandIn server = TestSupport.server();
        AppSession.getInstance().setLibraryCode("DEMO");
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        RadioGroup group = a.findViewById(R.id.categoryGroup);
        // Checking the second radio child is what the server later sees as user_type "1".
        group.check(group.getChildAt(1).getId());
        AlertDialog dialog = submit(a, "Nice app", "alice@example.org");
        assertEquals(a.getString(R.string.feedback_success_title), text(dialog, androidx.appcompat.R.id.alertTitle));
        Map<String, String> got = server.received("feedback").get(0);
        assertEquals("Nice app", got.get("user_comments"));
        assertEquals("alice@example.org", got.get("user_contact"));
        assertEquals("1", got.get("user_type"));
        assertFalse(a.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's effect is queued, so the main looper must run its pending tasks
        // before isFinishing reflects the click.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void errorDialogShowsServerMessageAndStays() throws Exception {
        TestSupport.server();
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // With both fields empty, the dialog carries the error title and a message asking for
        // feedback, and dismissing it must not finish the activity.
        AlertDialog dialog = submit(a, "", "");
        assertEquals(a.getString(R.string.feedback_error_title), text(dialog, androidx.appcompat.R.id.alertTitle));
        assertTrue(text(dialog, android.R.id.message).startsWith("Please write your feedback first"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
    }
}
