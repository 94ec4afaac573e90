package ca.caltedor.meescan;

import org.json.JSONObject;

/**
 * Receives the result of an ApiRequest on the main thread.
 */
interface ApiResponseHandler {
    void onSuccess(JSONObject json);

    /**
     * errorCode is the HTTP status, 0 when unreachable, or -2 for an unreadable body.
     */
    void onError(int errorCode, String errorMessage, JSONObject json);
}
