package base.miscactivities;

import cn.pedant.SweetAlert.ViaAddresses;

/**
 * A journey as the dispatch service reads it: sent with Gson as the bookingInformation parameter
 * of GetAllFaresFromDispatch and GetRouteDetailsWithCoordinates, so the field names are the
 * service's JSON keys.
 */
public class BookingInformation {
    public String FromAddress;
    public String ToAddress;
    public String FromType;
    public String ToType;
    public String vehicle;
    public String PickupDateTime;
    public String DistanceType;
    public String Miles;
    /**
     * May be null; Gson leaves null fields out of the JSON by default.
     */
    public ViaAddresses[] Via;

    public BookingInformation() {
    }
}
