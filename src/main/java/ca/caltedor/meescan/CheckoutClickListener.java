/*
 * Positive-button handler for the checkout confirmation: hides the checkout and cancel buttons,
 * then closes the pickup through changeState, sliding panels only when patrons are not asked to
 * check out, and hands the outcome to CheckoutResultCallback.
 */
package ca.caltedor.meescan;

import android.content.DialogInterface;
import android.view.View;

class CheckoutClickListener implements DialogInterface.OnClickListener
{
    final boolean askToCheckout;
    final CurbsidePickupFragment fragment;

    CheckoutClickListener(CurbsidePickupFragment owner, boolean ask)
    {
        fragment = owner;
        askToCheckout = ask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        fragment.checkoutButton.setVisibility(View.INVISIBLE);
        fragment.cancelButton.setVisibility(View.INVISIBLE);

        //  Close the pickup without cancelling it.
        fragment.changeState(false, !askToCheckout, new CheckoutResultCallback(this));
    }
}
