package ca.caltedor.meescan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown at the end of a session; every way out leads back to OpeningActivity.
 */
public class RatingActivity extends AppCompatActivity {

    /**
     *  Returns to the {@link OpeningActivity} to start the process over again. We have to pass in
     *  an int to indicate the score, if we don't have a valid score, we just pass anything outside
     *  the expected range.
     *
     *  @param score    the score indicating the user's choice, pass 0 to cancel
     */
    private void returnToOpening(int score) {
        // Only 1 to 5 is submitted; 0 or any other value returns without a rating. The buttons
        // offer only 1, 3 and 5.
        if (score >= 1 && score <= 5) {
            AppSession.getInstance().submitRating(score, null);
        }

        Intent intent = new Intent(this, OpeningActivity.class);
        // CLEAR_TOP finishes the activities above an existing OpeningActivity instead of stacking
        // a new copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tells OpeningActivity to skip its entry animation.
        intent.putExtra("ca.caltedor.meescan.opening.no_animation", true);
        startActivity(intent);
        overridePendingTransition(2130771998, 2130771999);
    }

    /**
     * Called when the user clicks on the close button.
     *
     * @param view  the ImageButton view
     */
    public void onClose(View view) {
        // Return without a rating
        returnToOpening(0);
    }

    /**
     * Called by the activity to set up the rating prompt and the email label.
     *
     * @param savedInstanceState    a Bundle containing the state of the activity; this is null if
     *                              state was not saved previously
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout
        setContentView(2131427363);

        // Determine texts to set at run-time
        String appName = MeescanApplication.getAppName();
        // The prompt string is formatted with the app name.
        String prompt = getString(2131755385, appName);
        TextView ratingLabel = (TextView) findViewById(R.id.ratingPromptTextView);
        ratingLabel.setText(prompt);

        // Determine email label visibility and content
        TextView emailLabel = (TextView) findViewById(R.id.emailTextView);
        String email = getIntent().getStringExtra("ca.caltedor.meescan.rating.email");
        // With no email extra, the label is GONE so it takes up no layout space.
        if (email == null) {
            emailLabel.setVisibility(View.GONE);
        }
        else {
            String label = getString(2131755382, email);
            emailLabel.setText(label);
            emailLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the user clicks on the 1-star rating button.
     *
     * @param view  the ImageButton view
     */
    public void onRating1(View view) {
        returnToOpening(1);
    }

    /**
     * Called when the user clicks on the 3-star rating button.
     *
     * @param view  the ImageButton view
     */
    public void onRating3(View view) {
        returnToOpening(3);
    }

    /**
     * Called when the user clicks on the 5-star rating button.
     *
     * @param view  the ImageButton view
     */
    public void onRating5(View view) {
        returnToOpening(5);
    }

    /**
     * We need to also override this method to ensure that we pass on the no-animation extra and
     * then apply no animation transition.
     */
    @Override
    protected void onRestart() {
        // Coming back to this screen after it was stopped goes straight to the opening screen
        // without a rating. The transition is set to (0, 0) so nothing animates.
        super.onRestart();

        Intent intent = new Intent(this, OpeningActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ca.caltedor.meescan.opening.no_animation", true);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Runs the bouncing scale animation on the check image.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Run the scale animation on the imageView by getting its ID and then executing its method
        Animation scale = new ScaleAnimation(0.0f, 1.0f,
                0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setInterpolator(this, android.R.anim.bounce_interpolator);
        scale.setDuration(1000);
        ImageView checkImage = (ImageView) findViewById(R.id.checkImageView);
        checkImage.startAnimation(scale);
    }
}
