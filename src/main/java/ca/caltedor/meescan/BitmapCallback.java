/*
 * Callback that hands a finished Bitmap to whoever asked for it.
 */
package ca.caltedor.meescan;

import android.graphics.Bitmap;

interface BitmapCallback
{
    void onBitmapReady(Bitmap bitmap);
}
