/*
 * Downloads one image URL on a background thread, decodes it into a Bitmap and hands it to an
 * ImageLoadListener on the main thread. Both an IOException and an undecodable stream yield null,
 * which becomes onError.
 */
package ca.caltedor.meescan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
    private String url;
    private ImageLoadListener listener;

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap result = null;
        try {
            URL u = new URL(url);
            try (InputStream input = u.openConnection().getInputStream()) {
                result = BitmapFactory.decodeStream(input);
            }
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    protected void onPostExecute(Bitmap bm) {
        deliverBitmap(bm);
    }

    protected void deliverBitmap(Bitmap bm) {
        if(bm != null)
            listener.onLoaded(bm);
        else
            listener.onError();
    }

    /**
     * The listener is set before execute because onPostExecute reads it; an AsyncTask runs only
     * once per instance.
     */
    void download(ImageLoadListener l) {
        listener = l;
        execute();
    }
    ImageDownloadTask(String path) {
        url = path;
    }
}
