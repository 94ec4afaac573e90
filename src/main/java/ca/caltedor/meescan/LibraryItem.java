/*
 * Builds one item from a JSON object. Code and title are required and throw JSONException when
 * missing. An absent or unknown media type becomes OTHER, and a due date is parsed only for items
 * not marked as returned.
 */
package ca.caltedor.meescan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** This class maintains a Meescan item struct */
public class LibraryItem {
    public String code, title;
    public MediaType mediaType;
    public Disposition disposition;
    public boolean returned;
    public Date dueDate;

    public LibraryItem(JSONObject data) throws ParseException, JSONException {
        code = data.getString("code");
        title = data.getString("title");

        String mediaTypeString = data.optString("media_type");
        switch (mediaTypeString) {
            case "BOOK": mediaType = MediaType.BOOK; break;
            case "MAGAZINE": mediaType = MediaType.MAGAZINE; break;
            case "JOURNAL": mediaType = MediaType.JOURNAL; break;
            case "CD": mediaType = MediaType.CD; break;
            case "DVD": mediaType = MediaType.DVD; break;
            default: mediaType = MediaType.OTHER; break;
        }

        boolean itemDeactivated = data.optBoolean("is_deactivated", false);
        returned = data.optBoolean("item_return", false);
        dueDate = null;

        // The item counts as CHECKED_OUT exactly when the two flags differ. For example, returned
        // and deactivated gives PENDING, while returned alone gives CHECKED_OUT.
        if (returned) {
            disposition = itemDeactivated ? Disposition.PENDING : Disposition.CHECKED_OUT;
        } else {
            disposition = itemDeactivated ? Disposition.CHECKED_OUT : Disposition.PENDING;
            if (data.has("due_date")) {
                String dateString = data.getString("due_date");
                String format;
                // With a non-empty due_time, the date and time are parsed together; otherwise only
                // the date is parsed, which gives midnight in the device's time zone. Text that
                // does not match the format throws ParseException.
                if (data.has("due_time")) {
                    String timeString = data.getString("due_time");
                    if (!timeString.isEmpty()) {
                        dateString += " " + timeString;
                        format = "yyyy-MM-dd HH:mm:ss";
                    } else format = "yyyy-MM-dd";
                } else format = "yyyy-MM-dd";
                dueDate = new SimpleDateFormat(format, Locale.US).parse(dateString);
            }
        }
    }

    enum Disposition {
        PENDING, CHECKED_OUT
    }

    enum MediaType {
        BOOK, MAGAZINE, JOURNAL, CD, DVD, OTHER
    }
}
