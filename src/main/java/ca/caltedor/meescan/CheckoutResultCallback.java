/*
 * Finishes a checkout started by CheckoutClickListener: once changeState reports back, it restores
 * the cancel button and, unless the hide setting is nonzero, the checkout button. Only a
 * successful close with the ask-to-checkout flag set also switches MainActivity to page 0 and
 * shows a thank-you dialog.
 */
package ca.caltedor.meescan;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class CheckoutResultCallback implements CurbsidePickupFragment.ResultCallback
{
    final CheckoutClickListener clickListener;

    @Override
    public void onResult(boolean success)
    {
        clickListener.fragment.checkoutButton.setVisibility(clickListener.fragment.shouldHideItemsHere() ? View.INVISIBLE : View.VISIBLE);
        clickListener.fragment.cancelButton.setVisibility(View.VISIBLE);

        if (success && clickListener.askToCheckout)
        {
            // On this path changeState ran without animation, because the listener passed
            // shouldAnimate as the opposite of the flag, so the page switch takes the place of the
            // slide.
            MainActivity mainActivity = (MainActivity)clickListener.fragment.getActivity();
            mainActivity.setCurrentPage(0);

            AlertDialog.Builder thankYouAlert = new AlertDialog.Builder(clickListener.fragment.getActivity());
            thankYouAlert.setTitle(clickListener.fragment.getString(R.string.curbside_checkout));
            thankYouAlert.setMessage(R.string.thanks_for_using_self_checkout);

            thankYouAlert.setPositiveButton(R.string.button_ok, null);

            AlertDialog thankYouDialog = thankYouAlert.create();
            thankYouDialog.show();
        }
    }

    CheckoutResultCallback(CheckoutClickListener listener)
    {
        clickListener = listener;
    }
}
