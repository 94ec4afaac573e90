/*
 * Handles the patronInfo reply started by AppSession.fetchPatronInfo. On success it copies patron
 * fields into the shared session, marks the patron loaded, adds a LoginHistory entry and then
 * fetches the session items, and PatronInfoCompletion passes that outcome with the amount owing to
 * the first callback. On error it reports failure with any amount_owing from the error body.
 */
package ca.caltedor.meescan;

import org.json.JSONException;
import org.json.JSONObject;

class PatronInfoResponse implements ApiResponseHandler {
    final AppSession session;
    final ScoredResultCallback callback;

    PatronInfoResponse(AppSession s, ScoredResultCallback c) {
        session = s;
        callback = c;
    }

    @Override
    public void onSuccess(JSONObject json) {
        // optString without a fallback gives "" for absent keys, so these text fields are empty
        // rather than null.
        session.patronEmail = json.optString("email");

        // With use_email_instead_of_name set, the email is shown and saved as the patron name.
        if (session.getIntSetting("use_email_instead_of_name", 0) != 0)
            session.setPatronName(session.patronEmail);
        else
            session.setPatronName(json.optString("name"));

        session.phoneNumber = json.optString("phone_number");

        session.canCheckout = json.optBoolean("can_checkout");
        session.canCheckin = json.optBoolean("can_checkin");
        // Records whether the server sent can_checkin at all, since canCheckin alone reads false
        // when the key is absent.
        session.canCheckinPresent = json.has("can_checkin");
        session.message = json.optString("message");
        session.chargedItemsCount = json.optInt("charged_items_count", -1);
        session.holdItemsCount = json.optInt("hold_items_count", -1);
        session.unavailableHoldsCount = json.optInt("unavailable_holds_count", -1);
        session.overdueItemsCount = json.optInt("overdue_items_count", -1);
        session.recallItemsCount = json.optInt("recall_items_count", -1);
        session.feeAmount = json.optString("fee_amount");
        session.amountOwing = json.optDouble("amount_owing", 0);

        try {
            if (json.has("curbside_pickup_request")) {
                JSONObject pickupRequest = json.getJSONObject("curbside_pickup_request");
                session.pickupStatus = pickupRequest.optInt("status", -1);
            } else
                session.pickupStatus = -1;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Set before fetchSessionItems, which refuses to run for an unloaded patron;
        // PatronInfoCompletion clears it again if that fetch fails.
        session.patronLoaded = true;

        HistoryEntry entry = new HistoryEntry(
                session.patronCode,
                session.patronDisplayCode,
                session.patronName,
                session.patronPin,
                session.isSsoEnabled(),
                session.curbsideEmail,
                session.curbsidePhone);
        LoginHistory history = LoginHistory.getInstance();
        history.add(entry);

        session.fetchSessionItems(new PatronInfoCompletion(this));
    }

    @Override
    public void onError(int errorCode, String errorMessage, JSONObject json) {
        // json can be null on errors, and then 0 is reported.
        double amount = json != null ? json.optDouble("amount_owing", 0) : 0;
        callback.onResult(false, session.errorMessage(errorCode, errorMessage), amount);
    }
}
