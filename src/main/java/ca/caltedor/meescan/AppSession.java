/*
 * Holds the app's one shared state for a library, branch and patron, and wraps the server calls
 * that read or change it. The setters save credentials and choices to the default
 * SharedPreferences, and the constructor reloads them. Changing the library, branch, patron code,
 * PIN or login method drops the loaded patron and the scan session. A usual flow is
 * fetchLibraryProfile, then fetchPatronInfo (which goes on to fetchSessionItems), then
 * checkOutItem or checkInItem, then endSession. Replies that carry a session id, timestamp and
 * item counts pass through updateSession, which decides whether to refetch the item list. Settings
 * lookups prefer the selected branch's parameters over the library's.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import servicepoint.ServicePoint;

public class AppSession {
    /**
     * Created eagerly when the class loads, so the constructor's preference and resource reads run
     * on first use of AppSession, and getInstance always returns this one object.
     */
    private static final AppSession instance = new AppSession();

    String libraryName = null;
    boolean supportsCheckIn = false;
    private boolean pinRequired = false;
    boolean patronCodeAcceptsAlpha = false;
    boolean pinAcceptsAlpha = false;
    private String patronCodeScannerConfig = null;
    private String patronCodePattern = null;
    private String patronCodeTemplate = null;
    private boolean patronCodeScanOnly = false;
    private String itemCodeScannerConfig = null;
    private String itemCodePattern = null;
    private String itemCodeTemplate = null;
    private boolean itemCodeScanOnly = false;
    boolean enableLocation = false;
    boolean enforceLocation = false;
    /**
     * These are the defaults until fetchLibraryProfile replaces them, and the profile uses the
     * same fallbacks (5, 0, 5) when its keys are absent.
     */
    int locationTimeout = 5;
    private int sessionTimeout = 0;
    int refreshInterval = 5;
    String beaconUuid = null;
    private boolean isDemo = false;
    private boolean simulateDeact = false;
    /**
     * Branch list from the last library profile; fetchLibraryProfile clears and refills it, and
     * findSelectedBranch matches its codes against branchCode.
     */
    final ArrayList<ItemInfo> branches = new ArrayList<>();
    String patronName = null;
    String patronEmail = null;
    boolean canCheckout = false;
    boolean canCheckin = false;
    boolean canCheckinPresent = false;
    String message = null;
    /**
     * Patron counts use -1 for unknown; fetchPatronInfo resets them to -1 before each request and
     * PatronInfoResponse fills them from the reply.
     */
    int chargedItemsCount = -1;
    int holdItemsCount = -1;
    int unavailableHoldsCount = -1;
    int overdueItemsCount = -1;
    int recallItemsCount = -1;
    String feeAmount = null;
    double amountOwing;
    String phoneNumber;
    /**
     * Called from updateSession when the session item list is cleared or refetched.
     */
    CompletionCallback sessionListener = null;
    /**
     * Items in the current scan session, rebuilt by fetchSessionItems and edited locally by
     * checkOutItem and checkInItem.
     */
    final LoanList sessionItems = new LoanList();

    /**
     * libraryLoaded is set only after a profile parses fully, and patronLoaded only after patron
     * info arrives; the library, branch, patron code, PIN and login-method setters reset
     * patronLoaded so the next call reloads.
     */
    boolean libraryLoaded = false;
    boolean patronLoaded = false;
    private String libraryCode = null;
    String patronCode = null;
    String patronPin = null;
    private String branchCode = null;
    private String baseUrl = null;
    private String apiKey = null;
    private String serviceApiKey = null;
    /**
     * A sessionId of -1 with a null timestamp means no active session; updateSession always sets
     * the two together.
     */
    private int sessionId = -1;
    private String sessionTimeStamp = null;
    public boolean itemReturn = false;
    private JSONObject libraryParameters = null;
    private String ssoProvider = null;
    private boolean ssoDual = false;
    String patronDisplayCode = null;
    /**
     * Field initializers run before the constructor body, so prefs is ready when the constructor
     * reads saved values.
     */
    private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getInstance());
    private boolean useLoginProvider = false;
    private String accessToken = null;
    private String refreshToken = null;

    /**
     * -1 means no known pickup request; other values come from the server or are set locally after
     * new and close requests.
     */
    int pickupStatus = -1;
    String curbsideEmail = null;
    String curbsidePhone = null;

    /**
     * ServicePoint objects keyed by Integer, matching servicePointsVersion; fetchServicePoints
     * clears both together on a failed fetch other than HTTP 304.
     */
    HashMap servicePoints = new HashMap();
    private String servicePointsVersion = null;

    private Context context = null;

    /**
     * Example: errorMessage(-1, "x") gives the generic error text plus " (-1)", errorMessage(404,
     * null) gives the server error text plus " (404)", and errorMessage(0, "x") returns "x"
     * unchanged.
     */
    final String errorMessage(int errorCode, String errorMessage) {
        // Negative error codes (general errors) always get the generic error message.
        // Otherwise the given message is used when it exists, or the server error
        // message otherwise. Any non-zero code is appended to the message.
        if (errorCode < 0)
            errorMessage = context.getString(R.string.error_main);

        if (errorMessage == null)
            errorMessage = context.getString(R.string.error_server);

        if (errorCode != 0)
            errorMessage += " (" + String.valueOf(errorCode) + ")";

        return errorMessage;
    }

    private void fireSessionListener() {
        if (sessionListener != null)
            sessionListener.onComplete();
    }

    /**
     * Only a real change does anything: it drops the loaded patron, clears the session, and saves
     * or removes the stored branch.
     */
    private void setBranchCode(String branchCode) {
        if (!TextUtils.equals(this.branchCode, branchCode)) {
            this.branchCode = branchCode;
            patronLoaded = false;
            updateSession(-1, null, false, -1, -1, true);
            SharedPreferences.Editor editor = prefs.edit();
            if (branchCode == null)
                editor.remove("branchCode");
            else
                editor.putString("branchCode", branchCode);
            editor.apply();
        }
    }


    public static AppSession getInstance() {
        return instance;
    }

    /**
     * Brings local session state in line with the server's. An id below zero or an empty timestamp
     * ends the session and clears the items, and the listener fires only if there were items.
     * Otherwise the items are refetched, when callListener is true, if the id or timestamp changed
     * or if a reported count differs from the local one.
     */
    private void updateSession(int sessionId, String sessionTimeStamp, boolean itemReturn,
                               int notDeactItemCount, int deactItemCount, boolean callListener) {
        if (sessionId < 0 || TextUtils.isEmpty(sessionTimeStamp)) {
            this.sessionId = -1;
            this.sessionTimeStamp = null;
            if (sessionItems.count() > 0) {
                sessionItems.clear();
                fireSessionListener();
            }
        } else {
            // With item returns the deactivated and not-deactivated counts swap roles
            if (itemReturn) {
                // Example: in return mode with notDeact 2 and deact 5, the PENDING count is
                // compared with 5 and the CHECKED_OUT count with 2.
                int tempItemCount = notDeactItemCount;
                notDeactItemCount = deactItemCount;
                deactItemCount = tempItemCount;
            }

            // mustRefresh stays true unless each count is either unknown (-1) or equal to the
            // local count for its disposition; for example, local PENDING 3 and reported counts 3
            // and -1 give false.
            boolean mustRefresh = true;
            if (notDeactItemCount < 0 || notDeactItemCount == sessionItems.countFor(LibraryItem.Disposition.PENDING)) {
                if (deactItemCount < 0 || deactItemCount == sessionItems.countFor(LibraryItem.Disposition.CHECKED_OUT))
                    mustRefresh = false;
            }

            // itemReturn is updated even when nothing else changes, so checkOutItem and endSession
            // send the server's current mode.
            this.itemReturn = itemReturn;
            // sessionTimeStamp is non-empty here, so equals is called on it while the stored value
            // may be null. With callListener false the new id and timestamp are still recorded but
            // no fetch starts, so a later call with the same values refetches only if the counts
            // differ.
            if (sessionId != this.sessionId || !sessionTimeStamp.equals(this.sessionTimeStamp) || mustRefresh) {
                this.sessionId = sessionId;
                this.sessionTimeStamp = sessionTimeStamp;
                if (callListener)
                    fetchSessionItems(new ResultCallback() {
                        @Override
                        public void onResult(boolean success, String errorMessage) {
                            // The listener fires whether or not the fetch succeeded.
                            fireSessionListener();
                        }
                    });
            }
        }
    }

    /**
     * In demo mode the code sent is the patron code, then "~", then a random UUID made once and
     * kept in preferences, so patron "1234" is always sent as "1234~" followed by that same UUID.
     */
    private String getPatronCodeForRequest() {
        if (isDemo) {
            String demoUUID = prefs.getString("demoUUID", "");
            if (demoUUID.isEmpty()) {
                demoUUID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("demoUUID", demoUUID);
                editor.apply();
            }

            return patronCode + "~" + demoUUID;
        } else
            return patronCode;
    }

    private void addCommonParams(ApiRequest request) {
        // Library and branch codes are sent uppercased and only when set.
        request.addQueryParam("api_key", apiKey);

        if (libraryCode != null)
            request.addQueryParam("library_code", libraryCode.toUpperCase());
        if (branchCode != null)
            request.addQueryParam("branch_code", branchCode.toUpperCase());

        request.addQueryParam("patron_code", getPatronCodeForRequest());

        // isPinRequired is false under SSO, so SSO logins never send a PIN.
        if (isPinRequired() && patronPin != null)
            request.addQueryParam("patron_pin", patronPin);

        request.addQueryParam("language_code", Locale.getDefault().getLanguage());

        if (isSsoEnabled())
            request.addQueryParam("using_sso", "1");

        request.addQueryParam("device_model", Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DISPLAY + ")");
        request.addQueryParam("device_os", "Android");
        request.addQueryParam("device_os_version", Build.VERSION.RELEASE);

        request.addQueryParam("app_version", MeescanApplication.instance.getVersionName());

        // A library_code string resource marks a branded build; the constructor and
        // fetchServicePoints test the same resource.
        Context appContext = MeescanApplication.getInstance();
        if (appContext.getResources().getIdentifier("library_code", "string", appContext.getPackageName()) != 0)
            request.addQueryParam("branded_app", "1");

        request.addQueryParam("name", patronName);

        // An email goes out only when receipts are enabled and an address is known; see
        // getEmailForReceipt.
        String email = getEmailForReceipt();

        if (email != null)
            request.addQueryParam("email", email);
    }

    /**
     * Loads the session's items from the server. It needs a loaded patron and a selected branch,
     * and an offsite branch reports success without a request and leaves sessionItems as they are.
     */
    final void fetchSessionItems(final ResultCallback callback) {
        if (!patronLoaded) {
            callback.onResult(false, context.getString(R.string.error_file_access));
            return;
        }

        if (TextUtils.isEmpty(branchCode)) {
            callback.onResult(false, context.getString(R.string.error_branch_missing));
            return;
        }

        if (isOffsite()) {
            callback.onResult(true, null);
            return;
        }

        ApiRequest request = new ApiRequest("GET", baseUrl, "sessionItems");
        addCommonParams(request);
        request.start(new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // The list is rebuilt from scratch; on any parse error it is cleared again, the
                // callback gets the generic error, and updateSession is skipped.
                sessionItems.clear();

                try {
                    if (json.has("items")) {
                        JSONArray itemArray = json.getJSONArray("items");

                        for (int index = 0; index < itemArray.length(); index++) {
                            JSONObject itemJson = itemArray.getJSONObject(index);
                            LibraryItem item = new LibraryItem(itemJson);
                            sessionItems.addItem(item, false);
                        }
                    }
                } catch (JSONException ignored) {
                    sessionItems.clear();
                    callback.onResult(false, context.getString(R.string.error_main));
                    return;
                } catch (ParseException ignored) {
                    sessionItems.clear();
                    callback.onResult(false, context.getString(R.string.error_main));
                    return;
                }

                // The callback runs before updateSession, and callListener is false because the
                // items were just loaded; with true, updateSession could start another fetch
                // whenever the counts disagree.
                callback.onResult(true, null);
                updateSession(
                        json.optInt("session_id", -1),
                        json.optString("time_stamp", null),
                        json.optBoolean("item_return", false),
                        json.optInt("item_count_not_deactivated", -1),
                        json.optInt("item_count_deactivated", -1),
                        false);
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject json) {
                callback.onResult(false, errorMessage(errorCode, errorMessage));
            }
        });
    }

    /**
     * Makes sure patron info is loaded, warning about holds first. An already loaded patron gets
     * an immediate answer with the cached amountOwing and no warning. Otherwise patron info is
     * fetched; if that succeeds with holds and a holds_warning text exists, a dialog is shown and
     * the callback runs only when the user taps Proceed.
     */
    void confirmPatronHolds(final Context context, final ScoredResultCallback callback) {
        if (patronLoaded)
            callback.onResult(true, null, amountOwing);
        else {
            fetchPatronInfo(new ScoredResultCallback() {
                @Override
                public void onResult(final boolean success, final String errorMessage, final double amountOwing) {
                    if (success && holdItemsCount > 0) {
                        // getText reads this in the device language, for example
                        // text_holds_warning_en.
                        final String holdsWarning = getText("holds_warning");

                        if (holdsWarning != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(context.getString(R.string.text_warning));
                            builder.setMessage(holdsWarning);
                            builder.setPositiveButton(R.string.button_proceed, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.onResult(success, errorMessage, amountOwing);
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else
                            callback.onResult(success, errorMessage, amountOwing);
                    }
                    else
                        callback.onResult(success, errorMessage, amountOwing);
                }
            });
        }
    }

    boolean hasLibraryCode() {
        return !TextUtils.isEmpty(libraryCode);
    }

    int getAutofillDelay(int defaultValue) {
        return getIntSetting("my_library_autofill_delay", defaultValue);
    }

    /**
     * True only for a non-empty patron_code_display_symbology setting and a non-empty patron code,
     * the same conditions fetchPatronBarcode checks before downloading.
     */
    boolean hasPatronCodeSymbology() {
        String symbology = getSetting("patron_code_display_symbology");

        if (symbology == null)
            return false;
        else if (TextUtils.isEmpty(symbology))
            return false;
        else
            return !TextUtils.isEmpty(patronCode);
    }

    String getAutofillPatronCodeSelector() {
        return getSetting("my_library_autofill_patron_code_selector");
    }

    /**
     * Whether patron info can be requested: the library is loaded, a branch and patron code are
     * set, and a PIN is present whenever isPinRequired is true (never under SSO).
     */
    boolean isPatronReady() {
        if (!libraryLoaded)
            return false;

        if (TextUtils.isEmpty(branchCode))
            return false;

        if (TextUtils.isEmpty(patronCode))
            return false;

        return !isPinRequired() || !TextUtils.isEmpty(patronPin);
    }

    String getAutofillPinSelector() {
        return getSetting("my_library_autofill_pin_selector");
    }

    /**
     * Checks an item in; it needs a loaded patron and a library profile that supports check-in.
     */
    void checkInItem(final String itemCode, final ResultCallback callback) {
        if (!patronLoaded) {
            callback.onResult(false, context.getString(R.string.error_file_access));
            return;
        }

        if (!supportsCheckIn) {
            callback.onResult(false, context.getString(R.string.message_checkin_not_supported));
            return;
        }

        ApiRequest request = new ApiRequest("POST", baseUrl, "checkIn");
        addCommonParams(request);
        request.addQueryParam("item_code", itemCode);

        request.start(new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // The item is removed locally first, and updateSession then refetches the list
                // only if the server's id, timestamp or counts disagree with it.
                sessionItems.removeByCode(itemCode);

                callback.onResult(true, null);
                updateSession(
                        json.optInt("session_id", -1),
                        json.optString("time_stamp", null),
                        json.optBoolean("item_return", false),
                        json.optInt("item_count_not_deactivated", -1),
                        json.optInt("item_count_deactivated", -1),
                        true);
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject json) {
                callback.onResult(false, errorMessage(errorCode, errorMessage));
            }
        });
    }

    String getAutofillUrlPattern() {
        return getSetting("my_library_autofill_url_pattern");
    }

    /**
     * Checks out an item or, when itemReturn is set, records a return. A code already in the
     * session list is refused before any request, with a message that matches the mode.
     */
    void checkOutItem(final String itemCode, final ResultCallback callback) {
        if (!patronLoaded) {
            callback.onResult(false, context.getString(R.string.error_file_access));
            return;
        }

        if (sessionItems.isCodeUnused(itemCode) == false) {
            int messageId = itemReturn ? R.string.message_return_item_exists : R.string.message_checkout_item_exists;
            callback.onResult(false, context.getString(messageId));
            return;
        }

        ApiRequest request = new ApiRequest("POST", baseUrl, "checkOut");
        addCommonParams(request);
        request.addQueryParam("item_code", itemCode);
        request.addQueryParam("item_return", itemReturn ? "1" : "0");

        request.start(new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                LibraryItem item;
                String notification;

                try {
                    // The reply body itself describes the added item, and its optional
                    // notification string is passed back in the callback's message slot on
                    // success.
                    item = new LibraryItem(json);

                    if (json.has("notification"))
                        notification = json.getString("notification");
                    else
                        notification = null;
                } catch (JSONException ignored) {
                    callback.onResult(false, context.getString(R.string.error_main));
                    return;
                } catch (ParseException ignored) {
                    callback.onResult(false, context.getString(R.string.error_main));
                    return;
                }

                // Added before updateSession so the local counts already include this item when
                // compared with the server's.
                sessionItems.addItem(item, true);

                callback.onResult(true, notification);
                updateSession(
                        json.optInt("session_id", -1),
                        json.optString("time_stamp", null),
                        json.optBoolean("item_return", false),
                        json.optInt("item_count_not_deactivated", -1),
                        json.optInt("item_count_deactivated", -1),
                        true);
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject json) {
                callback.onResult(false, errorMessage(errorCode, errorMessage));
            }
        });
    }

    String getLibraryIconName() {
        return getSetting("my_library_icon");
    }

    /**
     * On success pickupStatus becomes 4 for a cancel and 3 otherwise, set locally without reading
     * the status back from the server.
     */
    void closeActivePickupRequest(final boolean cancel, final ResultCallback callback) {
        ApiRequest request = new ApiRequest("POST", baseUrl, "closeActivePickupRequest");
        addCommonParams(request);
        request.addQueryParam("cancel", cancel ? "1" : "0");

        request.start(new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                pickupStatus = cancel ? 4 : 3;
                callback.onResult(true, null);
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject json) {
                callback.onResult(false, errorMessage(errorCode, errorMessage));
            }
        });
    }

    String getMyLibraryUrl() {
        return getSetting("my_library_url");
    }

    /**
     * Loads the library profile once per library code; the callback's second value is an error
     * message and the third an app URL. If already loaded it succeeds at once. Otherwise the
     * patron and session are dropped before the request, and a missing library code fails with no
     * message.
     */
    void fetchLibraryProfile(final StringPairCallback callback) {
        if (libraryLoaded) {
            callback.onResult(true, null, null);
            return;
        }

        patronLoaded = false;
        updateSession(-1, null, false, -1, -1, true);

        if (!hasLibraryCode()) {
            callback.onResult(false, null, null);
            return;
        }

        ApiRequest request = new ApiRequest("GET", baseUrl, "libraryProfile");
        addCommonParams(request);
        request.start(new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    if (json == null)
                        throw new Exception("Null JSON data");

                    // Absent string keys become null and absent booleans false, so a key missing
                    // from the profile resets the local value.
                    libraryName = json.optString("name", null);
                    supportsCheckIn = json.optBoolean("supports_check_in", false);
                    pinRequired = json.optBoolean("pin_required", false);
                    patronCodeScannerConfig = json.optString("patron_code_scanner_config", null);
                    patronCodePattern = json.optString("patron_code_pattern", null);
                    patronCodeTemplate = json.optString("patron_code_template", null);
                    patronCodeScanOnly = json.optBoolean("patron_code_scan_only", false);
                    patronCodeAcceptsAlpha = json.optBoolean("patron_code_accepts_alpha", false);
                    itemCodeScannerConfig = json.optString("item_code_scanner_config", null);
                    itemCodePattern = json.optString("item_code_pattern", null);
                    itemCodeTemplate = json.optString("item_code_template", null);
                    itemCodeScanOnly = json.optBoolean("item_code_scan_only", false);
                    pinAcceptsAlpha = json.optBoolean("pin_accepts_alpha", false);
                    enableLocation = json.optBoolean("enable_location");
                    enforceLocation = json.optBoolean("enforce_location", false);
                    locationTimeout = json.optInt("location_timeout", 5);
                    sessionTimeout = json.optInt("session_timeout", 0);
                    refreshInterval = json.optInt("refresh_interval", 5);
                    ssoProvider = json.optString("sso_provider", null);
                    ssoDual = json.optBoolean("sso_dual", false);
                    beaconUuid = json.optString("beacon_uuid", null);
                    isDemo = json.optBoolean("is_demo", false);
                    simulateDeact = json.optBoolean("simulate_deact", false);

                    branches.clear();

                    if (json.has("branches")) {
                        JSONArray branchArray = json.getJSONArray("branches");

                        for (int index = 0; index < branchArray.length(); index++) {
                            JSONObject branchData = branchArray.getJSONObject(index);

                            ItemInfo branchInfo = new ItemInfo();
                            // code and name default to empty so the check below can spot a branch
                            // missing either.
                            branchInfo.code = branchData.optString("code", "");
                            branchInfo.name = branchData.optString("name", "");
                            branchInfo.address1 = branchData.optString("address1", null);
                            branchInfo.address2 = branchData.optString("address2", null);
                            branchInfo.city = branchData.optString("city", null);
                            branchInfo.state = branchData.optString("state", null);
                            branchInfo.postalCode = branchData.optString("postal_code", null);
                            branchInfo.country = branchData.optString("country", null);
                            branchInfo.phoneNumber = branchData.optString("phone_number", null);
                            branchInfo.latitude = branchData.optDouble("latitude", 0);
                            branchInfo.longitude = branchData.optDouble("longitude", 0);
                            branchInfo.radius = branchData.optDouble("radius", 0);
                            branchInfo.beaconId = branchData.optInt("beacon_id", -1);
                            branchInfo.curbsidePickup = branchData.optBoolean("curbside_pickup", false);

                            // One branch without a code or name fails the whole profile:
                            // libraryLoaded stays false and the callback gets the generic error.
                            if (branchInfo.code.isEmpty() || branchInfo.name.isEmpty())
                                throw new Exception("Invalid data");

                            branchInfo.distance = null;
                            branchInfo.accuracy = null;
                            branchInfo.branchParameters = branchData.optJSONObject("branch_parameters");
                            branchInfo.printers = branchData.optJSONObject("printers");
                            branchInfo.allowReturns = branchData.optBoolean("allow_returns", false);

                            branchInfo.offsite = branchData.optBoolean("offsite", false);
                            // Offsite branches show localized offsite texts in place of their
                            // address lines.
                            if (branchInfo.offsite) {
                                branchInfo.address1 = context.getResources().getString(R.string.button_offsite);
                                branchInfo.address2 = context.getResources().getString(R.string.text_offsite_button_prompt);
                            }

                            branches.add(branchInfo);
                        }
                    }

                    libraryParameters = json.optJSONObject("library_parameters");
                    // libraryLoaded is set only once every branch has parsed, and the session is
                    // then cleared so nothing from the previous profile remains.
                    libraryLoaded = true;
                    callback.onResult(true, null, null);
                    updateSession(-1, null, false, -1, -1, true);
                } catch (Exception ignored) {
                    // errorMessage(-1, null) yields the generic error text with " (-1)" appended.
                    callback.onResult(false, errorMessage(-1, null), null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject json) {
                // The error body may carry app_url_android, returned as the third value; json can
                // be null, so it is checked first.
                String appUrl = json != null ? json.optString("app_url_android", null) : null;
                callback.onResult(false, errorMessage(errorCode, errorMessage), appUrl);
            }
        });
    }

    /**
     * Creates a curbside pickup request; the device location is added when the application has
     * one, and extraData is sent as a single JSON string.
     */
    void newPickupRequest(String contactEmail, String contactPhone, String comment, final Hashtable extraData, final ResultCallback callback) {
        ApiRequest request = new ApiRequest("POST", baseUrl, "newPickupRequest");
        addCommonParams(request);

        MeescanApplication app = MeescanApplication.instance;

        Location location = app.location;
        if (location != null) {
            request.addQueryParam("latitude", String.valueOf(location.getLatitude()));
            request.addQueryParam("longitude", String.valueOf(location.getLongitude()));
            request.addQueryParam("accuracy", String.valueOf(location.getAccuracy()));
        }

        request.addQueryParam("contact_email", contactEmail);
        request.addQueryParam("contact_phone", contactPhone);
        request.addQueryParam("instructions", comment);

        if (extraData != null && !extraData.isEmpty()) {
            JSONObject json = new JSONObject(extraData);
            request.addQueryParam("extra_data", json.toString());
        }

        // Counts only available holds and treats unknown unavailable holds as 0: holds 5 with
        // unavailable 2 sends 3, and holds 5 with unavailable -1 sends 5. Left out when the hold
        // count is 0 or unknown.
        if (holdItemsCount > 0)
            request.addQueryParam("number_of_items", String.valueOf(holdItemsCount - Math.max(unavailableHoldsCount, 0)));

        request.start(new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // 0 marks the request just created, set locally.
                pickupStatus = 0;
                callback.onResult(true, null);
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject json) {
                callback.onResult(false, errorMessage(errorCode, errorMessage));
            }
        });
    }

    /**
     * Makes the profile and patron reload on next use and ends the local session.
     */
    void resetState() {
        libraryLoaded = false;
        patronLoaded = false;
        sessionTimeout = 0;
        updateSession(-1, null, false, -1, -1, true);
    }

    /**
     * Reloads patron info. Every patron field is reset first, so a failed or skipped load keeps
     * nothing from the previous patron. If isPatronReady is false the callback gets failure, no
     * message and 0 owing; otherwise PatronInfoResponse handles the reply and goes on to
     * fetchSessionItems.
     */
    void fetchPatronInfo(final ScoredResultCallback callback) {
        // setPatronName also removes the saved name from preferences.
        setPatronName(null);
        patronEmail = null;
        phoneNumber = null;
        canCheckout = false;
        canCheckin = false;
        patronLoaded = false;
        message = null;
        chargedItemsCount = -1;
        holdItemsCount = -1;
        unavailableHoldsCount = -1;
        overdueItemsCount = -1;
        recallItemsCount = -1;
        feeAmount = null;
        amountOwing = 0;
        pickupStatus = -1;

        if (!isPatronReady()) {
            callback.onResult(false, null, 0);
            return;
        }

        ApiRequest request = new ApiRequest("GET", baseUrl, "patronInfo");
        addCommonParams(request);
        request.start(new PatronInfoResponse(this, callback));
    }

    /**
     * Ends the session, optionally printing to the given printer. On success the second value is
     * the receipt email, given only when the server reports receipt_sent, and the third is the
     * server message, "" when absent.
     */
    void endSession(final String printerMac, final StatusCallback callback) {
        if (!patronLoaded) {
            callback.onResult(false, null, context.getString(R.string.error_file_access));
            return;
        }

        ApiRequest request = new ApiRequest("POST", baseUrl, "endSession");
        addCommonParams(request);
        if (printerMac != null)
            request.addQueryParam("printer_mac", printerMac);
        request.addQueryParam("item_return", itemReturn ? "1" : "0");

        request.start(new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                String message = json.optString("message");
                String email = null;
                if (json.optBoolean("receipt_sent", false))
                    email = getEmailForReceipt();
                callback.onResult(true, email, message);
                // The local session is cleared after the callback.
                updateSession(-1, null, false, -1, -1, true);
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject json) {
                callback.onResult(false, null, errorMessage(errorCode, errorMessage));
            }
        });
    }

    /**
     * Refreshes the service point map; branded builds skip it. It uses the service API key instead
     * of the common parameters and sends the cached version. HTTP 304 keeps the cached map, while
     * any other error or a malformed body clears it, and the callback runs in every case.
     */
    void fetchServicePoints(final Action callback) {
        Context appContext = MeescanApplication.getInstance();

        if (appContext.getResources().getIdentifier("library_code", "string", appContext.getPackageName()) != 0) {
            callback.execute();
            return;
        }

        ApiRequest request = new ApiRequest("GET", baseUrl, "servicePoints");
        request.addQueryParam("api_key", serviceApiKey);
        if (servicePointsVersion != null)
            request.addQueryParam("version", servicePointsVersion);
        request.start(new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    servicePointsVersion = json.getString("version");
                    servicePoints.clear();

                    JSONObject values = json.getJSONObject("points");
                    Iterator<String> iterator = values.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = values.getString(key);
                        // Keys are numeric strings stored as Integer, and each value string goes
                        // to a ServicePoint.
                        servicePoints.put(Integer.valueOf(key), new ServicePoint(value));
                    }
                } catch (JSONException ignored) {
                    servicePointsVersion = null;
                    servicePoints.clear();
                }
                callback.execute();
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject json) {
                if (errorCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    servicePointsVersion = null;
                    servicePoints.clear();
                }
                callback.execute();
            }
        });
    }

    boolean allowsReturns() {
        boolean allowReturns = false;
        ItemInfo branch = findSelectedBranch();
        if (branch != null)
            allowReturns = branch.allowReturns;
        return allowReturns;
    }

    /**
     * Returns the printer keys of the selected branch, the same keys getPrinterName looks up as
     * printerMac; the list is empty when there is no branch or no printer data.
     */
    List getPrinters() {
        List results = new ArrayList();

        ItemInfo branchItem = findSelectedBranch();
        if (branchItem != null && branchItem.printers != null) {
            Iterator<String> iterator = branchItem.printers.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                results.add(key);
            }
        }

        return results;
    }

    /**
     * branch.code is never null, since the profile defaults it to "" and rejects empty codes, so a
     * null branchCode matches nothing and the method returns null.
     */
    ItemInfo findSelectedBranch() {
        for (ItemInfo branch : branches) {
            if (branch.code.equals(branchCode))
                return branch;
        }

        return null;
    }

    void selectBranch(String value) {
        setBranchCode(value);
    }

    String getBranchCodeOrEmpty() {
        return branchCode == null ? "" : branchCode;
    }

    /**
     * Reads the active pickup request. pickupStatus is reset before the request, set from the
     * reply, and reset again if parsing fails.
     */
    void fetchActivePickupRequest(final ProfileCallback callback) {
        pickupStatus = -1;

        ApiRequest request = new ApiRequest("GET", baseUrl, "activePickupRequest");
        addCommonParams(request);

        MeescanApplication app = MeescanApplication.instance;

        Location location = app.location;
        if (location != null) {
            request.addQueryParam("latitude", String.valueOf(location.getLatitude()));
            request.addQueryParam("longitude", String.valueOf(location.getLongitude()));
            request.addQueryParam("accuracy", String.valueOf(location.getAccuracy()));
        }

        request.start(new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    pickupStatus = json.getInt("status");

                    PickupStatus status = new PickupStatus(pickupStatus);
                    // Times are parsed in the device's default time zone. An absent field reads as
                    // "" and leaves its time null, while a malformed one throws and fails the
                    // whole result.
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                    String str = json.optString("created_at");
                    if (!str.isEmpty())
                        status.createdTime = formatter.parse(str);

                    str = json.optString("completed_at");
                    if (!str.isEmpty())
                        status.completedTime = formatter.parse(str);

                    str = json.optString("in_progress_at");
                    if (!str.isEmpty())
                        status.inProgressTime = formatter.parse(str);

                    str = json.optString("in_delivery_at");
                    if (!str.isEmpty())
                        status.inDeliveryTime = formatter.parse(str);

                    str = json.optString("cancelled_at");
                    if (!str.isEmpty())
                        status.cancelledTime = formatter.parse(str);

                    status.cancellationMessage = json.optString("cancellation_message");
                    callback.onResult(status, null);
                } catch (Exception e) {
                    pickupStatus = -1;
                    // Parse failures return this fixed text rather than a localized message.
                    callback.onResult(null, "Internal error");
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject json) {
                callback.onResult(null, errorMessage(errorCode, errorMessage));
            }
        });
    }

    /**
     * A real change resets all loaded state through resetState before saving the code; setting the
     * same code does nothing.
     */
    void setLibraryCode(String libraryCode) {
        if (!TextUtils.equals(this.libraryCode, libraryCode)) {
            this.libraryCode = libraryCode;
            resetState();
            SharedPreferences.Editor editor = prefs.edit();
            if (libraryCode == null)
                editor.remove("libraryCode");
            else
                editor.putString("libraryCode", libraryCode);
            editor.apply();
        }
    }

    /**
     * A new patron code drops the loaded patron and the session, and also clears the stored
     * display code and curbside contacts.
     */
    void setPatronCode(String patronCode) {
        if (!TextUtils.equals(this.patronCode, patronCode)) {
            this.patronCode = patronCode;
            patronLoaded = false;
            updateSession(-1, null, false, -1, -1, true);
            setPatronDisplayCode(null);
            setCurbsideEmail(null);
            setCurbsidePhone(null);
            SharedPreferences.Editor editor = prefs.edit();
            if (patronCode == null)
                editor.remove("patronCode");
            else
                editor.putString("patronCode", patronCode);
            editor.apply();
        }
    }

    /**
     * A branch or library override_item_code_pattern setting wins over the profile pattern; the
     * other override getters below follow the same rule.
     */
    String getItemCodePattern() {
        String overridePattern = getSetting("override_item_code_pattern");

        if (overridePattern != null)
            return overridePattern;
        else
            return itemCodePattern;
    }

    void setCurbsideEmail(String value) {
        if (!TextUtils.equals(curbsideEmail, value)) {
            curbsideEmail = value;
            SharedPreferences.Editor editor = prefs.edit();
            if (value == null)
                editor.remove("patronCurbsideEmail");
            else
                editor.putString("patronCurbsideEmail", value);
            editor.apply();
        }
    }

    /**
     * The profile flag becomes the default 1 or 0 for the integer override: profile true with no
     * override gives true, and an override of 0 gives false.
     */
    boolean isItemCodeScanOnly() {
        return getIntSetting("override_item_code_scan_only", itemCodeScanOnly ? 1 : 0) != 0;
    }

    void setCurbsidePhone(String value) {
        if (!TextUtils.equals(curbsidePhone, value)) {
            curbsidePhone = value;
            SharedPreferences.Editor editor = prefs.edit();
            if (value == null)
                editor.remove("patronCurbsidePhone");
            else
                editor.putString("patronCurbsidePhone", value);
            editor.apply();
        }
    }

    String getItemCodeTemplate() {
        String overrideTemplate = getSetting("override_item_code_template");

        if (overrideTemplate != null)
            return overrideTemplate;
        else
            return itemCodeTemplate;
    }

    void setPatronDisplayCode(String displayCode) {
        if (!TextUtils.equals(patronDisplayCode, displayCode)) {
            patronDisplayCode = displayCode;
            SharedPreferences.Editor editor = prefs.edit();
            if (displayCode == null)
                editor.remove("patronDisplayCode");
            else
                editor.putString("patronDisplayCode", displayCode);
            editor.apply();
        }
    }

    String getItemCodeScannerConfig() {
        String overrideConfig = getSetting("override_item_code_scanner_config");

        if (overrideConfig != null)
            return overrideConfig;
        else
            return itemCodeScannerConfig;
    }

    /**
     * Also saves or removes the stored name; fetchPatronInfo and PatronInfoResponse call it, so
     * the saved name follows the last patron loaded.
     */
    void setPatronName(String patronName) {
        if (!TextUtils.equals(this.patronName, patronName)) {
            this.patronName = patronName;
            SharedPreferences.Editor editor = prefs.edit();
            if (patronName == null)
                editor.remove("patronName");
            else
                editor.putString("patronName", patronName);
            editor.apply();
        }
    }

    String getLibraryCodeOrEmpty() {
        return libraryCode == null ? "" : libraryCode;
    }

    /**
     * As with setPatronCode, a PIN change drops the loaded patron and the session.
     */
    void setPatronPin(String patronPin) {
        if (!TextUtils.equals(this.patronPin, patronPin)) {
            this.patronPin = patronPin;
            patronLoaded = false;
            updateSession(-1, null, false, -1, -1, true);
            SharedPreferences.Editor editor = prefs.edit();
            if (patronPin == null)
                editor.remove("patronPin");
            else
                editor.putString("patronPin", patronPin);
            editor.apply();
        }
    }

    /**
     * Looks up the library code for a numeric service point; on success the code, "" when absent,
     * comes back in the callback's message slot.
     */
    void fetchLibraryCodeForServicePoint(int servicePoint, final ResultCallback callback) {
        ApiRequest request = new ApiRequest("GET", baseUrl, "libraryCodeForServicePoint");
        request.addQueryParam("api_key", serviceApiKey);
        request.addQueryParam("service_point", String.valueOf(servicePoint));
        request.start(new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                String newLibraryCode = json.optString("library_code");
                callback.onResult(true, newLibraryCode);
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject json) {
                callback.onResult(false, errorMessage(errorCode, errorMessage));
            }
        });
    }

    /**
     * The choice is saved even when false, which is how isLoginMethodChosen tells whether one was
     * made; the constructor restores it only when a patron code is saved.
     */
    void setUseLoginProvider(boolean useLoginProvider) {
        if (this.useLoginProvider != useLoginProvider) {
            this.useLoginProvider = useLoginProvider;
            patronLoaded = false;
            updateSession(-1, null, false, -1, -1, true);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("patronUseLoginProvider", this.useLoginProvider);
            editor.apply();
        }
    }

    boolean isLoginMethodChosen() {
        return prefs.contains("patronUseLoginProvider");
    }

    void setAccessToken(String value) {
        if (!TextUtils.equals(accessToken, value)) {
            accessToken = value;
            SharedPreferences.Editor editor = prefs.edit();
            if (value == null)
                editor.remove("accessToken");
            else
                editor.putString("accessToken", value);
            editor.apply();
        }
    }

    void setRefreshToken(String value) {
        if (!TextUtils.equals(refreshToken, value)) {
            refreshToken = value;
            SharedPreferences.Editor editor = prefs.edit();
            if (value == null)
                editor.remove("refreshToken");
            else
                editor.putString("refreshToken", value);
            editor.apply();
        }
    }

    /**
     * Library parameters give the first value and the selected branch's parameters override it.
     * Example: library 3 and branch 7 give 7, library 3 with no branch value gives 3, and neither
     * gives defValue.
     */
    int getIntSetting(String name, int defValue) {
        int result = 0;

        if (libraryParameters != null)
            result = libraryParameters.optInt(name, defValue);
        else
            result = defValue;

        ItemInfo branch = findSelectedBranch();
        if (branch != null && branch.branchParameters != null)
            result = branch.branchParameters.optInt(name, result);

        return result;
    }

    /**
     * comment and contact must not be null; empty ones are left out of the request.
     */
    void submitFeedback(String comment, String contact, int type, final ResultCallback callback) {
        ApiRequest request = new ApiRequest("POST", baseUrl, "feedback");
        addCommonParams(request);

        if (!comment.isEmpty())
            request.addQueryParam("user_comments", comment);

        if (!contact.isEmpty())
            request.addQueryParam("user_contact", contact);

        request.addQueryParam("user_type", String.valueOf(type));

        request.start(new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                callback.onResult(true, null);
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject json) {
                callback.onResult(false, errorMessage(errorCode, errorMessage));
            }
        });
    }

    /**
     * Branch parameters win over library parameters; the result is null when neither has the name
     * or no parameters are loaded.
     */
    String getSetting(String name) {
        ItemInfo branch = findSelectedBranch();
        if (branch != null && branch.branchParameters != null) {
            String result = branch.branchParameters.optString(name, null);
            if (result != null)
                return result;
        }

        if (libraryParameters != null)
            return libraryParameters.optString(name, null);
        else
            return null;
    }

    /**
     * Sends a rating without the common parameters, so no patron data goes with it, and ignores
     * the outcome.
     */
    void submitRating(int rating, final String comment) {
        ApiRequest request = new ApiRequest("POST", baseUrl, "rating");
        request.addQueryParam("api_key", apiKey);
        request.addQueryParam("library_code", libraryCode);
        request.addQueryParam("branch_code", branchCode);
        request.addQueryParam("rating", String.valueOf(rating));
        request.addQueryParam("comment", comment);

        request.addQueryParam("device_model", Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DISPLAY + ")");
        request.addQueryParam("device_os", "Android");
        request.addQueryParam("device_os_version", Build.VERSION.RELEASE);

        request.addQueryParam("app_version", MeescanApplication.instance.getVersionName());

        request.start(new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject json) {
            }
        });
    }

    String getSsoProvider() {
        return ssoProvider;
    }

    /**
     * Builds the key from the name and the two-letter device language, so "holds_warning" on an
     * English device reads text_holds_warning_en; escaped \n sequences in the stored text become
     * real newlines.
     */
    String getText(String name) {
        name = "text_" + name + "_" + Locale.getDefault().getLanguage().substring(0, 2);

        String result = getSetting(name);
        if (result != null)
            result = result.replace("\\n", "\n");
        return result;
    }

    /**
     * Downloads the barcode from baseUrl/symbology/patronCode with both parts URL-encoded. The
     * callback gets null when the symbology or code is missing, encoding fails or the download
     * fails.
     */
    void fetchPatronBarcode(final BitmapCallback callback) {
        String symbology = getSetting("patron_code_display_symbology");

        if (symbology == null) {
            callback.onBitmapReady(null);
            return;
        }

        if (TextUtils.isEmpty(symbology)) {
            callback.onBitmapReady(null);
            return;
        }

        if (TextUtils.isEmpty(patronCode)) {
            callback.onBitmapReady(null);
            return;
        }

        try {
            String url = baseUrl + "/" + URLEncoder.encode(symbology, "utf-8") + "/" + URLEncoder.encode(patronCode, "utf-8");

            ImageDownloadTask downloadTask = new ImageDownloadTask(url);
            downloadTask.download(new ImageLoadListener() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    callback.onBitmapReady(bitmap);
                }

                @Override
                public void onError() {
                    callback.onBitmapReady(null);
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            callback.onBitmapReady(null);
        }
    }

    String getPatronCodeOrEmpty() {
        return patronCode == null ? "" : patronCode;
    }

    String getPatronCodePattern() {
        String overridePattern = getSetting("override_patron_code_pattern");

        if (overridePattern != null)
            return overridePattern;
        else
            return patronCodePattern;
    }

    boolean isPatronScanOnly() {
        return getIntSetting("override_patron_code_scan_only", patronCodeScanOnly ? 1 : 0) != 0;
    }

    String getPatronCodeTemplate() {
        String overrideTemplate = getSetting("override_patron_code_template");

        if (overrideTemplate != null)
            return overrideTemplate;
        else
            return patronCodeTemplate;
    }

    String getCurbsideEmail() {
        return curbsideEmail;
    }

    String getCurbsidePhone() {
        return curbsidePhone;
    }

    String getPatronDisplayCode() {
        return patronDisplayCode;
    }

    /**
     * Receipts are on unless the emailReceipts preference is false. The saved emailAddress wins,
     * then the patron's server email: a saved empty address with a patron email gives the patron
     * email, and receipts off gives null.
     */
    String getEmailForReceipt() {
        String email = null;
        if (prefs.getBoolean("emailReceipts", true)) {
            email = prefs.getString("emailAddress", "");
            if (TextUtils.isEmpty(email))
                email = TextUtils.isEmpty(patronEmail) ? null : patronEmail;
        }
        return email;
    }

    String getPatronName() {
        return patronName;
    }

    String getPatronPinOrEmpty() {
        return patronPin == null ? "" : patronPin;
    }

    String getPatronCodeScannerConfig() {
        String overrideConfig = getSetting("override_patron_code_scanner_config");

        if (overrideConfig != null)
            return overrideConfig;
        else
            return patronCodeScannerConfig;
    }

    boolean isUseLoginProvider() {
        return useLoginProvider;
    }

    /**
     * printers maps each printer key to an object with an optional name; an unknown key throws,
     * the exception is caught, and null is returned.
     */
    String getPrinterName(String printerMac) {
        String name = null;

        ItemInfo branch = findSelectedBranch();

        if (branch != null && branch.printers != null) {
            try {
                name = branch.printers.getJSONObject(printerMac).optString("name", null);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return name;
    }

    boolean isUseBarcodeByDefault() {
        return getIntSetting("use_barcode_by_default", 0) != 0;
    }

    boolean hasBranch(String branchCode) {
        for (ItemInfo branch : branches) {
            if (branch.code.equals(branchCode))
                return true;
        }

        return false;
    }

    /**
     * SSO applies when a provider is set and either dual mode is off or the user chose the login
     * provider.
     */
    boolean isSsoEnabled() {
        return !TextUtils.isEmpty(ssoProvider) && (!ssoDual || useLoginProvider);
    }

    boolean isBranchSelectionHidden() {
        return getIntSetting("hide_branch_selection", 0) != 0;
    }

    /**
     * A provider named "void" never counts as dual mode.
     */
    boolean isSsoDualMode() {
        if (ssoProvider != null && ssoProvider.equals("void"))
            return false;
        else if (!TextUtils.isEmpty(ssoProvider))
            return ssoDual;
        else
            return false;
    }

    public boolean isOffsite() {
        ItemInfo branch = findSelectedBranch();
        if (branch != null)
            return branch.offsite;
        else
            return false;
    }

    String getLibraryWebUrl() {
        return getSetting("library_url");
    }

    /**
     * A PIN is never required while SSO is in use.
     */
    boolean isPinRequired() {
        return pinRequired && !isSsoEnabled();
    }

    /**
     * Polls for session changes with the same preconditions as fetchSessionItems, except that each
     * failure, offsite included, reports (false, null). updateSession with callListener true
     * refetches the items only when something changed.
     */
    void fetchSessionTimestamp(final ResultCallback callback) {
        if (!patronLoaded) {
            callback.onResult(false, null);
            return;
        }

        if (TextUtils.isEmpty(branchCode)) {
            callback.onResult(false, null);
            return;
        }

        if (isOffsite()) {
            callback.onResult(false, null);
            return;
        }

        ApiRequest request = new ApiRequest("GET", baseUrl, "sessionTimestamp");
        addCommonParams(request);
        request.start(new ApiResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                updateSession(
                        json.optInt("session_id", -1),
                        json.optString("time_stamp", null),
                        json.optBoolean("item_return", false),
                        json.optInt("item_count_not_deactivated", -1),
                        json.optInt("item_count_deactivated", -1),
                        true);
                callback.onResult(true, null);
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject json) {
                callback.onResult(false, null);
            }
        });
    }

    /**
     * Reads configuration and saved state, and any failure is rethrown as RuntimeException, so the
     * singleton is never created.
     */
    private AppSession() {
        context = MeescanApplication.getInstance();

        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;

            // The base URL comes from MeescanApplication.decrypt unless the manifest meta-data
            // gives API_BASE_URL.
            baseUrl = MeescanApplication.decrypt("q1aIl9I4cdojsbscEAfGd1tJIE+4J4gc");
            if (metaData != null)
                baseUrl = metaData.getString("ca.caltedor.meescan.API_BASE_URL", baseUrl);
            apiKey  = MeescanApplication.decrypt("SRQbzPBblqb0njIjvlYxVgQVTcqPiGhkIAi4fRLdangKIwIICau49O==");
            serviceApiKey = MeescanApplication.decrypt("SRQbzPBblqb0njIjvlYxVgQVTcqPiGhkIAi4fRLdangKIwIICau49O==");

            // A library_code string resource, as in branded builds, takes precedence over the
            // saved library code.
            int stringId = context.getResources().getIdentifier("library_code", "string", context.getPackageName());
            if (stringId != 0)
                libraryCode = context.getResources().getString(stringId);
            else
                libraryCode = prefs.getString("libraryCode", null);

            branchCode = prefs.getString("branchCode", null);
            patronCode = prefs.getString("patronCode", null);
            patronDisplayCode = prefs.getString("patronDisplayCode", null);
            patronPin = prefs.getString("patronPin", null);

            // The login-provider choice is restored only when a patron code is saved.
            if (TextUtils.isEmpty(patronCode))
                useLoginProvider = false;
            else
                useLoginProvider = prefs.getBoolean("patronUseLoginProvider", false);

            curbsideEmail = prefs.getString("patronCurbsideEmail", null);
            curbsidePhone = prefs.getString("patronCurbsidePhone", null);
            accessToken = prefs.getString("accessToken", null);
            refreshToken = prefs.getString("refreshToken", null);
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

}
