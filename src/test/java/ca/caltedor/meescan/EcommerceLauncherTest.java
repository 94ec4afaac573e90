/*
 * Tests the fee payment link: a dialog titled with the amount owing offers payment, and accepting
 * it opens the branch's ecommerce URL with patron code, PIN and amount filled in. Placeholders are
 * filled the same way whatever the default locale, and an amount of 0 shows no dialog.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EcommerceLauncherTest {
    private static String pay(MainActivity main) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the dialog posts the launch; idling the main looper lets it start the view
        // intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void feesRowOpensPaymentPage() throws Exception {
        MainScreen.login("MAIN", "21234000000037", "4321");
        MainActivity main = MainScreen.start();
        ItemDetailFragment account = MainScreen.page(main, 1);
        TestSupport.tap(account.getView().findViewById(R.id.link_caption));
        // The dialog title carries the 2.25 owed by this patron.
        assertEquals(main.getString(R.string.ec_dialog_title, 2.25),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("https://pay.example.org/fees?card=21234000000037&pin=4321&amount=2.25", pay(main));
    }

    @Test
    public void urlPlaceholdersInAnyLocaleAndZeroAmount() throws Exception {
        MainScreen.login("EAST", "21234000000011", "1234");
        MainActivity main = MainScreen.start();
        AppSession.getInstance().findSelectedBranch().branchParameters
                .put("ecommerce_url", "pay://x?c=<patron_code>&p=<patron_pin>&a=<amount>&i=<amount_integer>");
        EcommerceLauncher launcher = new EcommerceLauncher();
        // French formatting would write 12,50, yet the URL gets 12.50, and the integer form is
        // 12.5 x 100 = 1250.
        Locale.setDefault(Locale.FRANCE);
        launcher.showCheckoutDialog(main, 12.5);
        assertEquals("pay://x?c=21234000000011&p=1234&a=12.50&i=1250", pay(main));

        Dialog last = ShadowDialog.getLatestDialog();
        launcher.showCheckoutDialog(main, 0);
        // With nothing owed no new dialog appears.
        assertSame(last, ShadowDialog.getLatestDialog());
        // Removes the override so the branch's parameters are back as loaded.
        AppSession.getInstance().findSelectedBranch().branchParameters.remove("ecommerce_url");
    }
}
