/*
 * Collects a subject, a message and a category, then sends them with AppSession.submitFeedback. On
 * success, a dialog with only a title is shown, and closing it finishes the activity with a slide
 * animation. On failure, a dialog shows the returned message and the form stays open for another
 * try.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class FeedbackActivity extends AppCompatActivity {

    private EditText subjectInput;
    private EditText messageInput;
    private RadioGroup categoryGroup;

    /**
     * The slide animation is applied after the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        subjectInput = findViewById(R.id.feedbackSubject);
        messageInput = findViewById(R.id.feedbackMessage);
        categoryGroup = findViewById(R.id.categoryGroup);
    }

    public void onSubmit(View view) {
        String subject = subjectInput.getText().toString();
        String message = messageInput.getText().toString();
        // The category is the checked button's index among all children of the group; for example,
        // the third child gives 2. With nothing checked the id is -1, findViewById returns null
        // and the index is -1.
        int checkedId = categoryGroup.getCheckedRadioButtonId();
        View radioButton = categoryGroup.findViewById(checkedId);
        int category = categoryGroup.indexOfChild(radioButton);

        // The activity, kept for building dialogs inside the callback.
        final Context activity = this;
        AppSession.getInstance().submitFeedback(subject, message, category, new ResultCallback() {
            @Override
            public void onResult(boolean success, String message) {
                final AlertDialog.Builder builder;

                if (success) {
                    builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.feedback_success_title));
                    builder.setPositiveButton(R.string.det_close_button, null);
                    // Any dismissal, by the button or by touching outside, finishes the activity.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                        }
                    });

                } else {
                    // On failure, closing the dialog leaves the entered text in place for
                    // resubmission.
                    builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.feedback_error_title));
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.det_close_button, null);
                }

                builder.show();
            }
        });
    }
}
