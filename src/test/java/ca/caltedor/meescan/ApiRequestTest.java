/*
 * Checks how ApiRequest reports each kind of outcome to its handler, using the local server: a 402
 * arrives as an error with the server's message and body, a 200 as success with the body, the
 * branchLocationMap answer as code -2 with no message or body, and an unreachable host as code 0
 * with no message or body.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    /**
     * Records whichever callback fired; success is stored as 200 so a null code means no answer
     * yet.
     */
    private static class Answer implements ApiResponseHandler {
        Integer code;
        String message;
        JSONObject json;

        public void onSuccess(JSONObject json) {
            code = 200;
            this.json = json;
        }

        public void onError(int errorCode, String errorMessage, JSONObject json) {
            code = errorCode;
            message = errorMessage;
            this.json = json;
        }
    }

    /**
     * Parameters come as name, value pairs; an odd count runs past the array end.
     */
    private static Answer run(String host, String operation, String... params) throws Exception {
        ApiRequest request = new ApiRequest("GET", host, operation);
        for (int i = 0; i < params.length; i += 2)
            request.addQueryParam(params[i], params[i + 1]);
        Answer answer = new Answer();
        request.start(answer);
        TestSupport.waitFor(() -> answer.code != null);
        return answer;
    }

    @Test
    public void reportsStatusMessageBadBodyAndNoConnection() throws Exception {
        TestSupport.server();
        String base = "https://localhost:8443";
        Answer a = run(base, "patronInfo", "library_code", "DEMO", "patron_code", "21234000000029", "patron_pin", "5678");
        assertEquals(402, (int) a.code);
        assertEquals("Fees of $12.50 must be paid before you can borrow", a.message);
        assertEquals(12.5, a.json.getDouble("amount_owing"), 0);

        a = run(base, "patronInfo", "library_code", "DEMO", "patron_code", "21234000000011", "patron_pin", "1234");
        assertEquals(200, (int) a.code);
        assertEquals("Alice Martin", a.json.getString("name"));

        a = run(base, "branchLocationMap", "library_code", "DEMO", "branch_code", "MAIN");
        assertEquals(-2, (int) a.code);
        assertNull(a.message);
        assertNull(a.json);

        // Nothing listens on port 1 of localhost, so the connection fails before any HTTP status
        // exists.
        a = run("https://localhost:1", "libraryProfile");
        assertEquals(0, (int) a.code);
        assertNull(a.message);
        assertNull(a.json);
    }
}
