/*
 * Runs a barcode scanning screen: a background task opens the back camera, picks a preview size
 * and sets focus, then each preview frame's centred 100-pixel band is copied into a shared buffer.
 * A 10 ms timer decodes that buffer with ZXing off the UI thread. The frameReady and decoding
 * flags, guarded by frameLock, hand one frame at a time from onPreviewFrame to decodeFrame and
 * back. An accepted result must be in a requested format and match the intent's pattern, is
 * rewritten through the template, and is returned as the activity result; typed manual entry goes
 * through the same match. Pausing stops scanning and resuming restarts the preview.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScannerActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener, Camera.PreviewCallback, TextView.OnEditorActionListener, View.OnTouchListener, TextWatcher {

    /**
     * Intent extra giving the initial state of the multi-scan switch; it is read only when
     * multi-scan is enabled.
     */
    private static final String EXTRA_MULTI_SCAN    = "ca.caltedor.meescan.scanner.multi_scan";

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getInstance());
    /**
     * showingInvalidEntry stays true for one second after a rejected manual entry, so decode
     * misses during that time don't hide the no-result view.
     */
    private boolean focusAssist, useSounds, useHaptics, scanOnly, showingInvalidEntry, hasFlash;

    /**
     * Both come from the launching intent; when either is null, matchAndFormat rejects every
     * barcode.
     */
    private Pattern pattern;
    private String template, formatConfig;

    private SoundPool soundPool;
    private int beepSoundId;

    /**
     * Set by the load-complete listener; playFeedback skips the beep until then.
     */
    private boolean soundLoaded = false;

    private RelativeLayout frameLayout;
    private TextureView previewView;
    private View previewOverlay, touchOverlay, errorView, noResultView;
    private ImageButton flashButton;
    private View manualEntryContainer;
    private EditText manualEntryField;
    private Switch multiScanSwitch;
    private TextView multiScanLabel;

    /**
     * The editor currently shown for manual entry, or null when none is shown.
     */
    private EditText activeEditor = null;

    private boolean multiScanEnabled;

    /**
     * Holds only the formats parsed from the config; the decoder's hint set is wider, so results
     * in the extra formats end in the error branch of decodeFrame.
     */
    Collection formats;  // used to filter out formats that we don't want returned in the barcode

    private MultiFormatReader decoder;

    /**
     * False selects the four-strip agreement check in decodeFrame; true decodes the whole band
     * once.
     */
    private boolean singleFrameDecode = false;
    /**
     * The caller's previous scan; the same formatted barcode within 5000 ms of lastScanTime,
     * compared against SystemClock.elapsedRealtime(), is ignored.
     */
    private String lastBarcode = null;
    private long lastScanTime = -1;

    private Camera camera = null;
    private boolean previewing;
    /**
     * Package-private so RetryRunnable can stop autofocus retries once the camera is released.
     */
    boolean cameraOpen = false;
    private int cameraId = -1;
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

    /**
     * True when the display orientation is 90 or 270, so the on-screen width is the raw frame's
     * height.
     */
    private boolean swapDimensions;
    private int previewWidth = 0;
    private int previewHeight = 0;
    /**
     * Size of the band given to the decoder, in screen orientation; cropHeight is fixed at 100
     * during setup.
     */
    private int cropWidth;
    private int cropHeight;

    /**
     * The only buffer handed to the camera; onPreviewFrame returns it after each frame, so one
     * frame is in flight at a time.
     */
    private byte[] previewBuffer;
    /**
     * While frameReady is true, frameData holds a frame that onPreviewFrame won't overwrite;
     * decoding is true once a timer tick has claimed that frame.
     */
    private volatile byte[] frameData = null;
    private volatile boolean frameReady = false;
    private volatile boolean decoding = false;

    /**
     * Guards frameReady, decoding and the frameData contents between the camera, timer and UI
     * threads.
     */
    private final Object frameLock = new Object();

    protected @Override void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        focusAssist = prefs.getBoolean("focusAssist", false);
        useSounds   = prefs.getBoolean("useSounds", true);
        useHaptics  = prefs.getBoolean("useHaptics", true);
        hasFlash    = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        multiScanEnabled = getIntent().getBooleanExtra("ca.caltedor.meescan.scanner.multi_scan_enabled", false);
        lastBarcode = getIntent().getStringExtra("ca.caltedor.meescan.scanner.last_scan_barcode");
        // A missing time gives -1, which disables the duplicate check.
        lastScanTime = getIntent().getLongExtra("ca.caltedor.meescan.scanner.last_scan_time", -1);
        // A null or malformed pattern extra makes compile throw; pattern and template are then
        // both null, so every barcode is rejected.
        try {
            pattern = Pattern.compile(getIntent().getStringExtra("ca.caltedor.meescan.scanner.pattern"));
            template = getIntent().getStringExtra("ca.caltedor.meescan.scanner.template");
        } catch (Exception e) {
            pattern = null;
            template = null;
        }
        setupDecoder();

        // One stream is enough for the single beep; load completes asynchronously and flips
        // soundLoaded.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool sp, int sampleId, int status) {
                soundLoaded = true;
            }
        });
        beepSoundId = soundPool.load(this, R.raw.beep, 1);

        noResultView = findViewById(R.id.no_result_view);
        previewView = findViewById(R.id.preview_view);
        errorView = findViewById(R.id.errorView);
        previewOverlay = findViewById(R.id.preview_overlay);
        touchOverlay = findViewById(R.id.touch_overlay);
        touchOverlay.setOnTouchListener(this);
        frameLayout = findViewById(R.id.preview_frame);
        flashButton = findViewById(R.id.flash_button);
        manualEntryContainer = findViewById(R.id.manual_entry_container);
        manualEntryField = findViewById(R.id.manual_entry);
        manualEntryField.setOnEditorActionListener(this);
        manualEntryField.addTextChangedListener(this);
        multiScanSwitch = findViewById(R.id.multi_scan_button);
        multiScanLabel = findViewById(R.id.multi_scan_label);
        // The switch appears only when the caller allows multi-scan; otherwise it is forced off so
        // stopScanning never flags a multi-scan result.
        if (multiScanEnabled) {
            multiScanSwitch.setVisibility(View.VISIBLE);
            boolean multiScan = getIntent().getBooleanExtra(ScannerActivity.EXTRA_MULTI_SCAN, false);
            multiScanSwitch.setChecked(multiScan);
            multiScanLabel.setVisibility(multiScan ? View.VISIBLE : View.INVISIBLE);
        } else {
            multiScanSwitch.setVisibility(View.INVISIBLE);
            multiScanSwitch.setChecked(false);
            multiScanLabel.setVisibility(View.INVISIBLE);
        }

        // Everything starts hidden; onPostExecute shows either the preview or the error view once
        // camera setup ends.
        previewView.setVisibility(View.INVISIBLE);
        previewOverlay.setVisibility(View.INVISIBLE);
        touchOverlay.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.INVISIBLE);
        noResultView.setVisibility(View.INVISIBLE);
        flashButton.setVisibility(View.INVISIBLE);
        findViewById(R.id.flash_label).setVisibility(View.INVISIBLE);
        manualEntryContainer.setVisibility(View.INVISIBLE);
        manualEntryField.setVisibility(View.INVISIBLE);

        previewView.setSurfaceTextureListener(this);

        // Opening and configuring the camera runs in the background; the preview itself starts
        // from onSurfaceTextureAvailable.
        new CameraSetup(this).execute();
    }

    protected @Override void onDestroy() {
        // Clears cameraOpen before releasing, so pending autofocus retries skip the released
        // camera.
        if (camera != null) {
            cameraOpen = false;
            camera.release();
            camera = null;
        }
        soundPool.release();
        soundPool = null;
        super.onDestroy();
    }

    public @Override void onPause() {
        super.onPause();
        hideManualEntry();
        // resumePreview records that a preview was running, so onResume restarts it.
        if (previewing) {
            stopScanning(null, true);
            resumePreview = true;
        }
    }

    private boolean resumePreview = false;

    public @Override void onResume() {
        super.onResume();
        if (resumePreview && !previewing)
            startPreview(previewView.getSurfaceTexture());
    }

    /**
     * Finishes without calling setResult, so the caller receives no barcode.
     */
    public void onDoneScanning(View view) {
        finish();
    }

    /**
     * Reads scan-only mode and the format config from the intent; the config is a space-separated
     * list of format names plus an optional FAST token.
     */
    private void setupDecoder() {
        scanOnly = getIntent().getBooleanExtra("ca.caltedor.meescan.scanner.scan_only", false);
        formatConfig = getIntent().getStringExtra("ca.caltedor.meescan.scanner.config");
        decoder = new MultiFormatReader();
        Hashtable<DecodeHintType, Object> hints = new Hashtable<>();

        // Asking the decoder to decode a frame only attempts to decode barcodes of the given types;
        // so by specifying more than just the formats of interest, we can have the decoder attempt
        // to decode a given frame for more than 1 format
        Collection<BarcodeFormat> formats = parseFormats(formatConfig);
        // The copy is taken before the extra formats are added, so this.formats holds exactly the
        // requested ones.
        this.formats = new ArrayList<>(formats);
        // Adds the common linear formats to the hints when missing; e.g. config CODE128 decodes
        // Code 128 plus these six, yet only Code 128 results are accepted.
        if (!formats.contains(BarcodeFormat.CODE_39))
            formats.add(BarcodeFormat.CODE_39);
        if (!formats.contains(BarcodeFormat.CODABAR))
            formats.add(BarcodeFormat.CODABAR);
        if (!formats.contains(BarcodeFormat.EAN_13))
            formats.add(BarcodeFormat.EAN_13);
        if (!formats.contains(BarcodeFormat.EAN_8))
            formats.add(BarcodeFormat.EAN_8);
        if (!formats.contains(BarcodeFormat.UPC_A))
            formats.add(BarcodeFormat.UPC_A);
        if (!formats.contains(BarcodeFormat.UPC_E))
            formats.add(BarcodeFormat.UPC_E);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);

        // Any FAST token turns TRY_HARDER off; e.g. "EAN13 FAST" gives EAN-13 hints with
        // TRY_HARDER false.
        boolean tryHarder = true;
        for (String formatName : formatConfig.split(" "))
            if (formatName.trim().equals("FAST")) tryHarder = false;
        hints.put(DecodeHintType.TRY_HARDER, tryHarder ? Boolean.TRUE : Boolean.FALSE);
        decoder.setHints(hints);
    }

    /**
     * Valid when at least one token names a known format; "FAST" alone is invalid.
     */
    static boolean isValidConfig(String config) {
        return !parseFormats(config).isEmpty();
    }

    /**
     * Splits on single spaces and trims each token; unknown tokens, including FAST and empty ones
     * from repeated spaces, are skipped, while duplicates are kept.
     */
    static Collection parseFormats(String config) {
        Collection<BarcodeFormat> formats = new ArrayList<>();
        for (String formatName : config.split(" ")) {
            BarcodeFormat format = null;
            switch (formatName.trim()) {
                case "EAN8":
                    format = BarcodeFormat.EAN_8;
                    break;
                case "UPCA":
                    format = BarcodeFormat.UPC_A;
                    break;
                case "UPCE":
                    format = BarcodeFormat.UPC_E;
                    break;
                case "EAN13":
                    format = BarcodeFormat.EAN_13;
                    break;
                case "CODE39":
                    format = BarcodeFormat.CODE_39;
                    break;
                case "CODE93":
                    format = BarcodeFormat.CODE_93;
                    break;
                case "CODE128":
                    format = BarcodeFormat.CODE_128;
                    break;
                case "CODABAR":
                    format = BarcodeFormat.CODABAR;
                    break;
                case "I2OF5":
                    format = BarcodeFormat.ITF;
                    break;
            }
            if (format != null)
                formats.add(format);
        }
        return formats;
    }

    /**
     * The whole barcode must match (matches, not find), and replaceAll then substitutes group
     * references from the template; e.g. pattern (\d{12})\d with template $1 turns 0123456789012
     * into 012345678901. Returns null on no match or a missing pattern or template.
     */
    private String matchAndFormat(String barcode) {
        if (pattern != null) {
            Matcher matcher = pattern.matcher(barcode);
            if (matcher.matches())
                if (template != null)
                    return matcher.replaceAll(template);
        }
        return null;
    }

    /**
     * Toggles between torch and off, stopping the preview around the parameter change and
     * restarting it on the same texture. hasFlash is cleared when camera setup fails, which keeps
     * this from reaching a null camera.
     */
    public void onFlashButton(View view) {
        SurfaceTexture surfaceTexture = previewView.getSurfaceTexture();
        if (surfaceTexture != null && hasFlash) {
            Camera.Parameters parameters = camera.getParameters();
            String flashMode = parameters.getFlashMode();
            if (flashMode != null) {
                stopScanning(null, true);
                if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    flashButton.setImageResource(R.drawable.flash_off_button);
                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    flashButton.setImageResource(R.drawable.flash_on_button);
                }
                camera.setParameters(parameters);
                startPreview(surfaceTexture);
            }
        }
    }

    public void onMultiScanEnable(View v) {
        multiScanLabel.setVisibility(multiScanSwitch.isChecked() ? View.VISIBLE : View.INVISIBLE);
    }

    public void onManualEntryClick(View v) {
        showManualEntry(manualEntryField);
    }

    /**
     * Only the touch overlay registers this listener, so a touch there dismisses manual entry;
     * returning false lets the event continue.
     */
    public @Override boolean onTouch(View v, MotionEvent event) {
        if (v instanceof EditText)
            showManualEntry((EditText)v);
        else
            hideManualEntry();
        return false;
    }

    /**
     * Hides the cursor of any previously active editor, then clears, shows and focuses the new one
     * and asks for the soft keyboard.
     */
    private void showManualEntry(EditText editor) {
        if (activeEditor != null)
            activeEditor.setCursorVisible(false);
        activeEditor = editor;
        // Clearing the text also fires onTextChanged, which recolours the empty field.
        activeEditor.setText(null);
        activeEditor.setVisibility(View.VISIBLE);
        activeEditor.setCursorVisible(true);
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(activeEditor, 0);
        editor.requestFocus();
    }

    /**
     * Does nothing when no editor is active; otherwise it undoes showManualEntry and forgets the
     * editor.
     */
    private void hideManualEntry() {
        if (activeEditor != null) {
            activeEditor.setCursorVisible(false);
            ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activeEditor.getWindowToken(), 0);
            activeEditor.clearFocus();
            activeEditor.setText(null);
            activeEditor.setVisibility(View.INVISIBLE);
            activeEditor = null;
        }
    }

    public @Override boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Reacts to Enter or the IME Done action on the manual field; typed text is accepted only
        // if matchAndFormat accepts it, and is then returned just like a scan.
        if (v == manualEntryField && ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)) {
            String barcode = manualEntryField.getText().toString();
            barcode = matchAndFormat(barcode);
            if (barcode != null) {
                stopScanning(barcode, true);
                hideManualEntry();
            } else {
                // Rejected input shows the no-result view; showingInvalidEntry keeps decode misses
                // from hiding it for 1000 ms.
                noResultView.setVisibility(View.VISIBLE);
                showingInvalidEntry = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showingInvalidEntry = false;
                    }
                }, 1000);
            }
            return true;
        }
        return false;
    }
    public @Override void afterTextChanged(Editable s) { }
    public @Override void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    /**
     * Recolours the text on each edit: the selected colour when the text so far would be accepted,
     * red otherwise.
     */
    public @Override void onTextChanged(CharSequence s, int start, int before, int count) {
        String barcode = manualEntryField.getText().toString();
        barcode = matchAndFormat(barcode);
        manualEntryField.setTextColor(getResources().getColor((barcode != null) ? R.color.meescan_color_text_selected : R.color.meescan_color_text_red));
    }

    public @Override void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        startPreview(surfaceTexture);
    }

    /**
     * Returning false tells TextureView not to release the texture itself.
     */
    public @Override boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        stopScanning(null, true);
        return false;
    }

    /**
     * Restarts the preview against the resized texture.
     */
    public @Override void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        stopScanning(null, true);
        startPreview(surfaceTexture);
    }

    public @Override void onSurfaceTextureUpdated(SurfaceTexture surface) { }

    /**
     * Configures the camera in doInBackground and updates views in onPostExecute; the fields it
     * writes (camera, sizes, crop, buffers, focusAssist) are read later by startPreview and the
     * frame callbacks.
     */
    private class CameraSetup extends AsyncTask<Void, Void, Boolean> {
        private final Camera.PreviewCallback previewCallback;

        CameraSetup(Camera.PreviewCallback callback) {
            this.previewCallback = callback;
        }

        protected @Override Boolean doInBackground(Void... params) {
            try {
                int numberOfCameras = Camera.getNumberOfCameras();
                // The loop leaves cameraId at the first back-facing camera, or at numberOfCameras
                // when there is none.
                for (cameraId = 0; cameraId < numberOfCameras; cameraId++) {
                    Camera.getCameraInfo(cameraId, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                        break;
                }
                if (cameraId >= numberOfCameras)
                    throw new Exception("Could not find a back facing camera");
                camera = Camera.open(cameraId);
                cameraOpen = true;

                Camera.Parameters parameters = camera.getParameters();

                List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                if (sizes == null)
                    throw new IOException("No preview sizes reported");

                int degrees = 0;
                switch (getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:   degrees = 0; break;
                    case Surface.ROTATION_90:  degrees = 90; break;
                    case Surface.ROTATION_180: degrees = 180; break;
                    case Surface.ROTATION_270: degrees = 270; break;
                }
                // E.g. a sensor orientation of 90 with the device at rotation 0 gives (90 - 0 +
                // 360) % 360 = 90, so swapDimensions is true.
                displayOrientation = ((cameraInfo.orientation - degrees) + 360) % 360;
                camera.setDisplayOrientation(displayOrientation);
                swapDimensions = (displayOrientation % 180 != 0);

                // Chooses the size that is widest on screen, breaking ties by height; with swap,
                // 1920x1080 and 1280x720 show as 1080x1920 and 720x1280, so 1920x1080 wins.
                int bestWidth = -1, bestHeight = -1;
                for (Camera.Size size : sizes) {
                    int w = (swapDimensions) ? size.height : size.width;
                    int h = (swapDimensions) ? size.width : size.height;
                    if (w > bestWidth || (w == bestWidth && h > bestHeight)) {
                        bestWidth = w;
                        bestHeight = h;
                    }
                }
                // setPreviewSize takes sensor-oriented values, so the on-screen pair is swapped
                // back.
                parameters.setPreviewSize((swapDimensions) ? bestHeight : bestWidth, (!swapDimensions) ? bestHeight : bestWidth);
                camera.setParameters(parameters);
                parameters = camera.getParameters();  // read back the parameters actually applied

                // Make the supported preview size as the dimensions for the frame buffer
                previewWidth = parameters.getPreviewSize().width;
                previewHeight = parameters.getPreviewSize().height;
                // The decoder sees a band 100 pixels tall across the full on-screen width; e.g.
                // 1920x1080 with swap gives cropWidth 1080 and a 108000-byte frameData.
                cropHeight = 100;
                cropWidth = swapDimensions ? previewHeight : previewWidth;
                frameData = new byte[cropWidth * cropHeight];
                frameReady = false;
                decoding = false;

                // Without focus assist, a continuous mode is preferred; otherwise, or when neither
                // continuous mode exists, macro then auto is used and focusAssist is switched on
                // so startPreview drives AutoFocusRetry. With no usable mode, focusAssist ends
                // off.
                List<String> focusModes = parameters.getSupportedFocusModes();
                String focusMode = null;
                if (!focusAssist) {
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                        focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                    else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                        focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                }
                if (focusMode == null) {
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
                        focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
                    else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                        focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                    focusAssist = true;
                }
                if (focusMode != null)
                    parameters.setFocusMode(focusMode);
                else
                    focusAssist = false;
                camera.setParameters(parameters);

                int previewFormat = parameters.getPreviewFormat();
                // One full preview frame in bytes; e.g. a 12-bit format at 1920x1080 needs 1920 *
                // 1080 * 12 / 8 = 3110400 bytes.
                int bufferSize = parameters.getPreviewSize().width * parameters.getPreviewSize().height * ImageFormat.getBitsPerPixel(previewFormat) / 8;
                previewBuffer = new byte[bufferSize];
            } catch (Exception e) {
                if (camera != null) {
                    cameraOpen = false;
                    camera.release();
                    camera = null;
                }
                return false;
            }
            return true;
        }

        protected @Override void onPostExecute(Boolean success) {
            if (success) {
                // The on-screen height-to-width ratio of the preview; the view shrinks along one
                // axis to keep it. E.g. 1920x1080 with swap gives about 1.78, and a 1080x1600 view
                // (1.48) gets width round(1600 / 1.78) = 900.
                double aspectRatio = (swapDimensions ? (double) previewWidth / previewHeight : (double) previewHeight / previewWidth);
                ViewGroup.LayoutParams params = previewView.getLayoutParams();
                int width = previewView.getWidth();
                double height = previewView.getHeight();
                if (height / width < aspectRatio) {
                    params.width = (int) Math.round((height / aspectRatio));
                } else {
                    params.height = (int) Math.round((width * aspectRatio));
                }
                previewView.setLayoutParams(params);
                previewView.requestLayout();
                previewView.setVisibility(View.VISIBLE);
                frameLayout.setBackgroundResource(R.drawable.scanner_base);
                previewOverlay.setVisibility(View.VISIBLE);
                touchOverlay.setVisibility(View.VISIBLE);
            } else {
                errorView.setVisibility(View.VISIBLE);
                // Clearing hasFlash keeps the flash button hidden and makes onFlashButton do
                // nothing.
                hasFlash = false;
            }
            // Manual entry is offered unless scanOnly, even when the camera failed.
            manualEntryContainer.setVisibility(scanOnly ? View.INVISIBLE : View.VISIBLE);
            flashButton.setVisibility(hasFlash ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.flash_label).setVisibility(hasFlash ? View.VISIBLE : View.INVISIBLE);
        }
    }
    private int displayOrientation;

    /**
     * Created by each startPreview and cancelled by stopScanning.
     */
    private Timer timer;

    /**
     * Attaches the texture, registers this activity as the buffered preview callback and queues
     * the single previewBuffer; a timer then calls decodeFrame every 10 ms on its own thread.
     */
    private void startPreview(SurfaceTexture surfaceTexture) {
        try {
            camera.setPreviewTexture(surfaceTexture);
            camera.setPreviewCallbackWithBuffer(this);
            camera.addCallbackBuffer(previewBuffer);
            camera.startPreview();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public @Override void run() {
                    decodeFrame();
                }
            }, 10, 10);
            // AutoFocusRetry keeps refocusing until cameraOpen is cleared.
            if (focusAssist)
                camera.autoFocus(new AutoFocusRetry(this));
            previewing = true;
        } catch (Exception e) {
            // previewing is not set by a failed call.
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        frameLayout.setBackgroundResource(R.drawable.scanner_base);
        previewOverlay.setVisibility(View.VISIBLE);
        touchOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the timer, the preview and the frame callback. With a barcode, it returns the barcode
     * as RESULT_OK, flagged multi-scan when the switch is on, and finishes.
     */
    private void stopScanning(String barcode, boolean stopPreview) {
        previewing = false;
        synchronized(frameLock) {
            // Clearing the flag drops any frame waiting for the decoder. No new frame arrives, as
            // the preview callback is removed below.
            frameReady = false;
        }
        if (timer != null)
            timer.cancel();
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
            } catch (Exception e) {
            }
        }
        previewOverlay.setVisibility(View.INVISIBLE);
        noResultView.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.INVISIBLE);
        // Without a barcode only the overlays are hidden; startPreview shows them again.
        if (barcode == null) {
            touchOverlay.setVisibility(View.INVISIBLE);
        } else {
            Intent intent = new Intent();
            intent.putExtra("ca.caltedor.meescan.barcode", barcode);
            if (multiScanEnabled && multiScanSwitch.isChecked())
                intent.putExtra("ca.caltedor.meescan.multi_scan", true);
            setResult(RESULT_OK, intent);
            ScannerActivity.this.finish();
        }
    }


    /**
     * Runs with the filled buffer and copies the band only once the previous frame has been
     * consumed; the buffer is always handed back, since without it the camera has no buffer for
     * later frames.
     */
    public @Override void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (frameLock) {
            if (!frameReady) {
                if (swapDimensions) {
                    // With swap, the band is 100 columns around the middle of the raw frame,
                    // copied column by column so frameData reads as cropWidth x 100 in screen
                    // orientation; e.g. a 1920-wide frame gives columns 910 to 1009.
                    int start = (previewWidth - cropHeight) / 2;
                    for (int i = 0, x = start; x < start + cropHeight; x++) {
                        for (int y = 0; y < cropWidth; y++)
                            frameData[i++] = data[y * previewWidth + x];
                    }
                } else {
                    // Without swap, the band is 100 whole rows from the middle, which are
                    // contiguous, so one arraycopy suffices; e.g. 1080 rows start at row 490.
                    int start = (previewHeight - cropHeight) / 2;
                    System.arraycopy(data, previewWidth * start, frameData, 0, frameData.length);
                }
                frameReady = true;
            }
        }
        camera.addCallbackBuffer(data);
    }

    /**
     * Runs on the timer thread: it claims the ready frame under the lock, skipping when there is
     * none or it is already claimed, decodes outside the lock, then posts the outcome to the UI
     * thread, which frees or keeps the frame.
     */
    private void decodeFrame() {
        LuminanceSource source;
        synchronized (frameLock) {
            if (!frameReady) return;
            if (decoding) return;
            decoding = true;
            // frameData is not rewritten while frameReady stays true, so decoding outside the lock
            // sees a stable frame.
            source = new PlanarYUVLuminanceSource(frameData, cropWidth, cropHeight, 0, 0, cropWidth, cropHeight, false);
        }
        Result rawResult = null;
        if (singleFrameDecode) {
            try {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                rawResult = decoder.decodeWithState(bitmap);
            } catch (Exception e) {
            } finally {
                // decodeWithState keeps reader state, so it is reset after every attempt.
                decoder.reset();
            }
        } else {
            // Decode four horizontal strips and accept a result that at least two other strips agree with
            final int NUM_SCANS = 4;
            Result[] scans = new Result[NUM_SCANS];
            for (int i = 0; i < NUM_SCANS; i++) {
                try {
                    // Each strip is cropHeight / 4 = 25 rows, and strip i starts at row 25 * i, so
                    // the four strips cover all 100 rows.
                    LuminanceSource heightcrop = source.crop(0, i * (cropHeight / NUM_SCANS), cropWidth, cropHeight / NUM_SCANS);
                    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(heightcrop));
                    scans[i] = decoder.decodeWithState(bitmap);
                } catch (Exception e) {
                    scans[i] = null;
                } finally {
                    decoder.reset();
                }
            }

            // Takes the first strip whose format and text match at least two of the other three;
            // e.g. A, A, null, A gives A, while A, A, B, null gives nothing.
            for (int i = 0; i < NUM_SCANS; i++) {
                if (scans[i] != null) {
                    BarcodeFormat format = scans[i].getBarcodeFormat();
                    String data = scans[i].getText();
                    int matches = 0;
                    for (int j = 0; j < NUM_SCANS; j++) {
                        if (i != j) {
                            if (scans[j] != null && format == scans[j].getBarcodeFormat() && data.equals(scans[j].getText()))
                                matches++;
                        }
                    }
                    if (matches >= 2) {
                        rawResult = scans[i];
                        break;
                    }
                }
            }
        }

        final Result result = rawResult;
        runOnUiThread(new Runnable() {
            public @Override void run() {
                // A miss clears both flags so onPreviewFrame can store the next frame.
                if (result == null) {
                    frameLayout.setBackgroundResource(R.drawable.scanner_base);
                    if (!showingInvalidEntry)
                        noResultView.setVisibility(View.INVISIBLE);
                    synchronized (frameLock) {
                        frameReady = false;
                        decoding = false;
                    }
                } else if (formats.contains(result.getBarcodeFormat())) {
                    String barcode = matchAndFormat(result.getText());

                    if (barcode != null) {
                        // A repeat of the caller's last barcode within 5 seconds is dropped
                        // silently and scanning continues.
                        if (lastBarcode != null && lastScanTime >= 0
                                && lastBarcode.equals(barcode)
                                && SystemClock.elapsedRealtime() - lastScanTime < 5000) {
                            synchronized (frameLock) {
                                frameReady = false;
                                decoding = false;
                            }
                            return;
                        }

                        playFeedback();

                        frameLayout.setBackgroundResource(R.drawable.scanner_success);
                        noResultView.setVisibility(View.INVISIBLE);

                        // Success clears decoding but leaves frameReady set, so no further frame
                        // is stored before stopScanning finishes the activity.
                        synchronized (frameLock) {
                            decoding = false;
                        }

                        stopScanning(barcode, false);

                    } else {
                        frameLayout.setBackgroundResource(R.drawable.scanner_error);
                        noResultView.setVisibility(View.VISIBLE);
                        synchronized (frameLock) {
                            frameReady = false;
                            decoding = false;
                        }
                    }
                } else {
                    frameLayout.setBackgroundResource(R.drawable.scanner_error);
                    noResultView.setVisibility(View.VISIBLE);
                    synchronized (frameLock) {
                        frameReady = false;
                        decoding = false;
                    }
                }
            }
        });
    }

    /**
     * Beeps only while the pool exists and its sample has loaded; vibrates for 500 ms when haptics
     * are on.
     */
    private void playFeedback() {
        if (useSounds && soundPool != null && soundLoaded)
            soundPool.play(beepSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
        if (useHaptics)
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
    }
}
