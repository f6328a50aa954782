package base.newui;

/**
 * A driver near the pickup, as GetAvailableDriversByVehicle lists it: driver number, position, and
 * "1" in nearest for the driver listed first.
 */
public class AllDriver {

    private String driveNo;
    private double latitude;
    private double longitude;
    /**
     * "0" until set; drivelocation sets "1" only for the first driver listed, so at most one
     * driver in a list is the nearest.
     */
    private String nearest = "0";

    public void setDriveNo(String driveNo) {
        this.driveNo = driveNo;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getNearest() {
        return nearest;
    }

    public void setNearest(String nearest) {
        this.nearest = nearest;
    }
}
