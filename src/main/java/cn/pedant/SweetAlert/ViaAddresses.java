package cn.pedant.SweetAlert;

/** One via point of a booking, sent with Gson inside BookingInformation.Via. */
public class ViaAddresses {
    /**
     * Gson uses field names as JSON keys, so these names form the sent format.
     */
    public String Viaaddress;
    public String Viatype;

    public ViaAddresses() {
    }
}
