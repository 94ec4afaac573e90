package ca.caltedor.meescan;

import org.json.JSONObject;

/** Structure abstracting a library item. */
public class ItemInfo {
    public String barcode;
    public String title;
    public String author, publisher, edition, year, format;
    public String location;
    public double score;
    public String imageUrl;
    public double ratio, weight;
    public Double minValue, maxValue;
    public boolean
        isNew,
        isHeld,
        isFlagged;

    public int copies;
    public JSONObject rawData = null;
    public JSONObject extraData = null;

    /**
     * Joins author, publisher and edition on separate lines, then appends year and format with
     * spaces. Trimming after each step drops blank parts, so with only year "2001" and format
     * "DVD" the result is "2001 DVD".
     */
    String describe() {
        String s = (author == null? "" : author).trim();
        s = (s + "\n" + (publisher == null? "" : publisher)).trim();
        s = (s + "\n" + (edition == null? "" : edition)).trim();
        s = (s + " " + (year == null? "" : year)).trim();
        return (s + " " + (format == null? "" : format)).trim();
    }

    String getTitle() {
        // Turns a literal backslash-n sequence into a real line break, and returns an empty string
        // for a null title.
        return title == null? "" : title.replace("\\n", "\n");
    }

    String getImageUrl() {
        return imageUrl == null? "" : imageUrl;
    }
}
