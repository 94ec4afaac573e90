/*
 * Offers to pay an amount due online: showCheckoutDialog asks the patron to confirm and, on the
 * positive button, opens the payment page with an ACTION_VIEW intent. buildEcommerceUri makes that
 * page address from the session's ecommerce_url setting, and without that setting no dialog
 * appears.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class EcommerceLauncher {
    /**
     * True exactly when ecommerce_url is set, since Uri.parse gives a Uri for any non-null string;
     * the zero amount is only filler.
     */
    static boolean isEcommerceAvailable() {
        return buildEcommerceUri(0.00) != null;
    }

    /**
     * Null without the setting. Locale.US keeps a dot as decimal separator: 12.5 gives "12.50" for
     * <amount> and "1250", the amount in hundredths, for <amount_integer>.
     */
    private static Uri buildEcommerceUri(double amount) {
        String amountValue = String.format(java.util.Locale.US, "%.2f", amount);
        String amountIntValue = String.format(java.util.Locale.US, "%.0f", amount * 100);

        Uri uri = null;
        String ecommerceUrl = AppSession.getInstance().getSetting("ecommerce_url");
        if (ecommerceUrl != null) {
            AppSession librarySession = AppSession.getInstance();
            // Patron values go in URI-encoded and as plain text, so a "$", "\" or "&" in a code
            // or PIN is kept as it is. "<amount>" is replaced before "<amount_integer>", which
            // does not contain it, so both placeholders resolve.
            uri = Uri.parse(ecommerceUrl
                    .replace("<patron_code>", Uri.encode(librarySession.getPatronCodeOrEmpty()))
                    .replace("<patron_pin>", Uri.encode(librarySession.getPatronPinOrEmpty()))
                    .replaceAll("<amount>", amountValue)
                    .replaceAll("<amount_integer>", amountIntValue));
        }

        return uri;
    }

    private void openEcommerce(Context context, double amount) {
        Intent intent = new Intent(Intent.ACTION_VIEW, buildEcommerceUri(amount));
        context.startActivity(intent);
    }

    void showCheckoutDialog(final Context context, final double amount) {
        // Nothing is shown for a zero or negative amount; the neutral button has no listener, so
        // it only closes the dialog.
        if (isEcommerceAvailable() && amount > 0.00) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.ec_dialog_title, amount));
            builder.setMessage(context.getString(R.string.ec_dialog_message, amount));
            builder.setCancelable(true);
            builder.setPositiveButton(context.getString(R.string.ec_positive_button, amount), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openEcommerce(context, amount);
                }
            });
            builder.setNeutralButton(context.getString(R.string.ec_neutral_button, amount), null);
            builder.create().show();
        }
    }
}
