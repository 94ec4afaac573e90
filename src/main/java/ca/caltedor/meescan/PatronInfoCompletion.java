/*
 * Finishes a patron-info load after the session-item fetch: a failure marks the patron unloaded,
 * then the session's amount owing is reported.
 */
package ca.caltedor.meescan;

class PatronInfoCompletion implements ResultCallback {
    final PatronInfoResponse response;

    PatronInfoCompletion(PatronInfoResponse r) {
        response = r;
    }

    @Override
    public void onResult(boolean success, String errorMessage) {
        if (!success)
            response.session.patronLoaded = false;
        response.callback.onResult(success, errorMessage, response.session.amountOwing);
    }
}
