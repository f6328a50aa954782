package base.miscactivities;

/**
 * A passenger's review of a finished booking, sent as JSON (Gson) in SaveCustomerReviews' jsonString.
 */
public class feedbackinformation {
    public String BookingReference;
    public String ClientName;
    public String Email;
    public String Location;
    public String Message;
    public String Title;
    public int Rating;
}
