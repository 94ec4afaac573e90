package ca.caltedor.meescan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Screen where the patron picks checkout or return. The choice is written to AppSession.itemReturn
 * before MainActivity opens, so MainActivity reads the right mode.
 */
public class OperationSelectActivity extends AppCompatActivity {

    /**
     * Opens the Main Activity with a transition animation.
     */
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Resource IDs of the enter and exit animations, the same pair RatingActivity uses. This
        // must follow startActivity to apply to that transition.
        overridePendingTransition(2130771998, 2130771999);
    }

    /**
     * Called when the patron checks out items.
     *
     * @param view  the checkout ImageButton view
     */
    public void onCheckoutButton(View view) {
        // Set the appSession to be a checkout session
        AppSession.getInstance().itemReturn = false;

        // Open the MainActivity
        openMainActivity();
    }

    /**
     * No click listeners are set here; the public handlers taking a View have the signature
     * android:onClick requires.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout
        setContentView(2131427365);

        returnButton = (ImageButton) findViewById(R.id.returnButton);
        checkoutButton = (ImageButton) findViewById(R.id.checkoutButton);
        container = findViewById(R.id.operationSelectContainer);
    }

    /**
     * Called when the patron returns items.
     *
     * @param view  the return ImageButton view
     */
    public void onReturnButton(View view) {
        // Set the appSession to be a return session
        AppSession.getInstance().itemReturn = true;

        // Open the MainActivity
        openMainActivity();
    }

    ///////////////////////////////////////////////////////////////////////////
    // PROPERTIES
    ///////////////////////////////////////////////////////////////////////////

    private View container;
    private ImageButton returnButton;
    private ImageButton checkoutButton;
}
