/*
 * Keeps a process-wide, most-recent-first list of past logins. The list is loaded from default
 * shared preferences as a JSON array under loginHistory and written back in full after every
 * change. Entries are keyed by patronCode: add moves a repeated login to the front instead of
 * duplicating it, and keeps at most ten.
 */
package ca.caltedor.meescan;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class LoginHistory {
    private static final LoginHistory instance = new LoginHistory();

    public static LoginHistory getInstance() {
        return instance;
    }

    private SharedPreferences preferences;
    ArrayList entries;

    private void save() {
        Gson gson = new Gson();
        String serializedHistory = gson.toJson(entries);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("loginHistory", serializedHistory);
        // apply writes asynchronously, so save does not block the caller.
        editor.apply();
    }

    void remove(String code) {
        for (int i = 0; i < entries.size(); ++i) {
            HistoryEntry e = (HistoryEntry) entries.get(i);
            if (TextUtils.equals(e.patronCode, code)) {
                entries.remove(i);
                save();
                break;
            }
        }
    }

    /**
     * Builds a new list without the current patron's entries, leaving the stored list unchanged.
     */
    ArrayList getOtherEntries() {

        ArrayList list = new ArrayList();
        String current = AppSession.getInstance().getPatronCodeOrEmpty();
        for (int i = 0; i < entries.size(); ++i) {
            HistoryEntry e = (HistoryEntry) entries.get(i);
            if (!TextUtils.equals(e.patronCode, current))
                list.add(e);
        }

        return list;
    }

    void add(HistoryEntry entry) {

        for (int i = 0; i < entries.size(); ++i) {
            HistoryEntry e = (HistoryEntry) entries.get(i);
            if (TextUtils.equals(e.patronCode, entry.patronCode)) {
                entries.remove(i);
                break;
            }
        }

        entries.add(0, entry);

        int listMax = 10;
        int size = entries.size();
        // Drops the oldest entries beyond ten; for example, adding an eleventh new code removes
        // the entry at index 10.
        if (size > listMax)
            entries.subList(listMax, size).clear();

        save();
    }

    /**
     * Runs during class initialization through the static instance, so the application instance
     * must already exist. With nothing stored, the list starts empty.
     */
    private LoginHistory() {
        entries = new ArrayList();
        preferences = PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getInstance());
        String serializedHistory = preferences.getString("loginHistory", null);

        if (serializedHistory != null) {
            JsonParser jp = new JsonParser();
            Gson gson = new Gson();

            JsonElement jse = jp.parse(serializedHistory);
            JsonArray ja = jse.getAsJsonArray();

            for (int i = 0; i < ja.size(); ++i) {
                HistoryEntry entry = gson.fromJson(ja.get(i), HistoryEntry.class);
                entries.add(entry);
            }
        }
    }
}
