/*
 * Receives a download's result: the decoded bitmap, or a failure signal.
 */
package ca.caltedor.meescan;

import android.graphics.Bitmap;

interface ImageLoadListener {
    void onLoaded(Bitmap bm);
    void onError();
}
