package servicepoint;

/**
 * A service area from the server's "points": the string "id,latitude,longitude,radius", radius in
 * metres. The id is the map key the point is stored under, so only the area is kept.
 */
public class ServicePoint {
    public double latitude;
    public double longitude;
    public double radius;

    public ServicePoint(String value) {
        // parts[0], the id, is skipped: "7,45.5,-73.5,250" gives 45.5, -73.5 and 250 m. Fewer than
        // four parts, or a part that is not a number, throws.
        String[] parts = value.split(",");
        latitude = Double.parseDouble(parts[1]);
        longitude = Double.parseDouble(parts[2]);
        radius = Double.parseDouble(parts[3]);
    }
}
