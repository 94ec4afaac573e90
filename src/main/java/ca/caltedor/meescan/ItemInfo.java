package ca.caltedor.meescan;

import org.json.JSONObject;

/** Structure describing a library branch. */
public class ItemInfo {
    public String code;
    public String name;
    public String address1, address2, city, state, postalCode;
    public String country;
    public double latitude;
    public String phoneNumber;
    public double longitude, radius;
    public Double distance, accuracy;
    public boolean
        curbsidePickup,
        allowReturns,
        offsite;

    public int beaconId;
    public JSONObject branchParameters = null;
    public JSONObject printers = null;

    /**
     * Joins the two address lines and the city on separate lines, then appends state and postal
     * code with spaces. Trimming after each step drops blank parts, so with only state "ON" and
     * postal code "K1A 0B1" the result is "ON K1A 0B1".
     */
    String describe() {
        String s = (address1 == null? "" : address1).trim();
        s = (s + "\n" + (address2 == null? "" : address2)).trim();
        s = (s + "\n" + (city == null? "" : city)).trim();
        s = (s + " " + (state == null? "" : state)).trim();
        return (s + " " + (postalCode == null? "" : postalCode)).trim();
    }

    String getName() {
        // Turns a literal backslash-n sequence into a real line break, and returns an empty string
        // for a null name.
        return name == null? "" : name.replace("\\n", "\n");
    }

    String getPhoneNumber() {
        return phoneNumber == null? "" : phoneNumber;
    }
}
