/*
 * Lists the library branches held by AppSession and filters them by location when the session
 * enforces it. Tapping a row selects that branch and opens the login screen, and the stored branch
 * is shown as checked. Each row with coordinates starts a BranchImageTask that downloads a map
 * image in the background and draws it with rounded corners. A tag on each image view links it to
 * its latest task.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class BranchSelectActivity extends AppCompatActivity {

    private final Context context = this;
    private BranchAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branch_select);

        ListView branchList = findViewById(R.id.branch_list);

        ArrayList<ItemInfo> branches;
        // With location enforced, only branches with both bounds and a positive radius are listed,
        // and only where distance is at most accuracy plus radius.
        if (AppSession.getInstance().enforceLocation) {
            branches = new ArrayList<>();
            for (ItemInfo branch : AppSession.getInstance().branches) {
                if (branch.distance != null && branch.accuracy != null && branch.radius > 0.0) {
                    // Example: distance 120, accuracy 50 and radius 100 give 120 ≤ 150, so the
                    // branch is listed.
                    if (branch.distance <= branch.accuracy + branch.radius) {
                        branches.add(branch);
                    }
                }
            }

        } else {
            // Without enforcement, the session's own list is shown rather than a copy.
            branches = AppSession.getInstance().branches;
        }

        adapter = new BranchAdapter(this, branches);
        branchList.setAdapter(adapter);

        branchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View listItem, int position, long id) {
                // The position indexes the same list, filtered or not, that the adapter was given.
                ItemInfo branch = (ItemInfo) adapter.getItem(position);
                if (branch != null) {
                    // This activity is not finished, so going back from login returns to the list.
                    AppSession.getInstance().selectBranch(branch.code);

                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Only the first branch whose code equals the stored code is checked. If none matches, for
        // example after filtering or with an empty stored code, nothing is checked.
        String branchCode = AppSession.getInstance().getBranchCodeOrEmpty();

        for (int i = 0; i < branches.size(); ++i) {
            if (branches.get(i).code.equals(branchCode)) {
                branchList.setItemChecked(i, true);
                break;
            }
        }
    }

    /**
     * Fills rows from the given branch list, inflating listitem_branch only when no recycled row
     * is passed in.
     */
    private class BranchAdapter extends ArrayAdapter {
        private final Context context;
        private final ArrayList branches;

        public BranchAdapter(Context context, ArrayList branches) {
            super(context, R.layout.listitem_branch, branches);
            this.context = context;
            this.branches = branches;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.listitem_branch, parent, false);
            }

            ItemInfo branch = (ItemInfo) branches.get(position);
            if (branch != null) {
                ((TextView) itemView.findViewById(R.id.branch_name)).setText(branch.getName());
                ((TextView) itemView.findViewById(R.id.imageUrl)).setText(branch.getPhoneNumber());
                ((TextView) itemView.findViewById(R.id.description)).setText(branch.describe());

                ImageView image = itemView.findViewById(R.id.mapImage);
                // The map image stays hidden unless a map request is started. A reused row drops
                // its old map, and its tag (the row's current task) drops the old task's result.
                image.setVisibility(View.INVISIBLE);
                image.setImageDrawable(null);
                image.setTag(null);

                // A map is fetched only when both longitude and latitude are nonzero.
                if (branch.longitude != 0 && branch.latitude != 0) {
                    // A failed package lookup or a null met while building the URL is ignored, and
                    // the row then shows no map.
                    try {
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                        Bundle metaData = ai.metaData;

                        // The decrypted values serve as the api_key parameter and as the default
                        // base URL that the manifest metadata can override.
                        String apiKey = MeescanApplication.decrypt("SRQbzPBblqb0njIjvlYxVgQVTcqPiGhkIAi4fRLdangKIwIICau49O==");
                        String imageUrl = MeescanApplication.decrypt("q1aIl9I4cdojsbscEAfGd1tJIE+4J4gc");
                        if (metaData != null)
                            imageUrl = metaData.getString("ca.caltedor.meescan.API_BASE_URL", imageUrl);
                        // Example: library code "abc" and branch code "main" give
                        // ".../branchLocationMap?library_code=ABC&branch_code=MAIN&size_x=200&size_y=200&scale=2&api_key=..."
                        // after the base URL.
                        imageUrl += "/branchLocationMap?library_code=";
                        imageUrl += AppSession.getInstance().getLibraryCodeOrEmpty().toUpperCase();
                        imageUrl += "&branch_code=" + branch.code.toUpperCase();
                        imageUrl += "&size_x=" + 200 + "&size_y=" + 200 + "&scale=" + 2 + "&api_key=" + apiKey;

                        image.setVisibility(View.VISIBLE);
                        BranchImageTask task = new BranchImageTask(image);
                        // The tag is set before the task starts, so the task's check in showBitmap
                        // matches only while this row still belongs to it.
                        image.setTag(task);
                        task.execute(imageUrl);

                    } catch (PackageManager.NameNotFoundException e) {
                    } catch (NullPointerException e) {
                    }
                }
            }

            return itemView;
        }
    }

    /**
     * Downloads one map image in the background and sets it, with corners rounded, on the main
     * thread if the row has not been reused.
     */
    private class BranchImageTask extends AsyncTask<String, Void, Bitmap> {
        final ImageView imageView;

        /**
         * Draws a white rounded rectangle and then the source bitmap with SRC_IN, so only pixels
         * inside the rectangle remain and the corners are transparent. The corner radii are one
         * fifth of each side; a 400×400 bitmap gets 80-pixel radii.
         */
        private Bitmap roundCorners(Bitmap bitmap) {
            final int w = bitmap.getWidth(), h = bitmap.getHeight();
            final Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final int color = Color.WHITE;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, w, h);
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            // The new bitmap starts fully transparent.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, rectF.width() / 5, rectF.height() / 5, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            return output;
        }

        /**
         * Only the first URL is used. Any failure, such as a non-HTTPS URL, a timeout after 60
         * seconds or an HTTP error, is printed and gives null. decodeStream also gives null for
         * data it cannot decode.
         */
        protected Bitmap downloadBitmap(String... urls) {
            Bitmap map = null;
            try {
                URL url = new URL(urls[0]);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setReadTimeout(60000);
                urlConnection.setConnectTimeout(60000);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("Accept", "image/png");
                urlConnection.setRequestMethod("GET");

                // The query carries the API key, so only host and path are logged.
                Log.d("BranchSelect", "GET " + url.getHost() + url.getPath());

                // The stream is closed whether or not decoding succeeds.
                try (InputStream input = new BufferedInputStream(urlConnection.getInputStream())) {
                    map = BitmapFactory.decodeStream(input);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return map;
        }

        protected void showBitmap(Bitmap map) {
            // A null result, or a row since given to another task, leaves the image view unchanged.
            if (map != null && imageView.getTag() == this) {
                imageView.setImageBitmap(roundCorners(map));
            }
        }

        public BranchImageTask(ImageView image) {
            super();
            this.imageView = image;
        }

        /**
         * Runs off the main thread. onPostExecute then runs on the main thread, where views may be
         * changed.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }
    }
}
