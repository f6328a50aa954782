/*
 * Every text field starts as an empty string except the pickup date and time, the journey type
 * starts at 1 and the via list starts empty. The copy constructor copies each field and gives the
 * copy its own via list, so adding a via to the copy leaves the source unchanged; the strings
 * themselves are shared, which does no harm because they are immutable. getViaAddString flattens
 * the vias into one text for storage.
 */
package base.miscutilities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One booking: addresses and coordinates, times, customer, vehicle, fares, payment and status.
 * It is what the booking screens fill in and what the bookings table stores.
 */
public class BookingDetailsModel implements Serializable {

    /** Separator of the via points in getViaAddString() and in the bookings table. */
    public static final String VIA_SEPARATOR = ">>";

    /**
     * These empty-string defaults let callers test isEmpty() without a null check, unless a setter
     * has stored null.
     */
    private String refrenceNo = "";
    private String status = "";
    // null until chosen: HomeFragment2 fills a default pickup time only when these are null.
    private String pickUpDate;
    /**
     * The copy constructor carries a null date or time over as it is.
     */
    private String pickUpTime;
    private String returnDate = "";
    private String returnTime = "";
    private String fromAddress = "";
    private String fromAddressDoorNO = "";
    private String fromAddressFlightNo = "";
    private String fromAddressCommingFrom = "";
    private String fromAddressType = "";
    /**
     * Coordinates are held as text and stay empty until set.
     */
    private String pickupLat = "";
    private String pickupLon = "";
    private String toAddress = "";
    private String toAddressDoorNO = "";
    private String toAddressType = "";
    private String dropLat = "";
    private String dropLon = "";
    /**
     * The field and accessor names are used with their spelling exactly as declared.
     */
    private String cusomerName = "";
    private String cusomerEmail = "";
    private String cusomerMobile = "";
    private String cusomerPhone = "";
    private String car = "";
    private String passengers = "";
    private String luggages = "";
    private String handluggages = "";
    private String paymentType = "";
    private String oneWayFare = "";
    private String returnFare = "";
    private String specialNotes = "";
    private String transactionId = "";
    /**
     * Starts at 1 in a new model and is carried over as-is by the copy constructor.
     */
    private int journyType = 1;
    /**
     * The model owns this list from the start; setViaPoints replaces the reference rather than
     * copying into it.
     */
    private ArrayList<String> viaPoints = new ArrayList<String>();

    /**
     * Gives an empty booking with the defaults declared above.
     */
    public BookingDetailsModel() {
    }

    /**
     * other must not be null: the first copy dereferences it and would throw a
     * NullPointerException.
     */
    public BookingDetailsModel(BookingDetailsModel other) {
        refrenceNo = other.refrenceNo;
        status = other.status;
        pickUpDate = other.pickUpDate;
        pickUpTime = other.pickUpTime;
        returnDate = other.returnDate;
        returnTime = other.returnTime;
        fromAddress = other.fromAddress;
        fromAddressDoorNO = other.fromAddressDoorNO;
        fromAddressFlightNo = other.fromAddressFlightNo;
        fromAddressCommingFrom = other.fromAddressCommingFrom;
        fromAddressType = other.fromAddressType;
        pickupLat = other.pickupLat;
        pickupLon = other.pickupLon;
        toAddress = other.toAddress;
        toAddressDoorNO = other.toAddressDoorNO;
        toAddressType = other.toAddressType;
        dropLat = other.dropLat;
        dropLon = other.dropLon;
        cusomerName = other.cusomerName;
        cusomerEmail = other.cusomerEmail;
        cusomerMobile = other.cusomerMobile;
        cusomerPhone = other.cusomerPhone;
        car = other.car;
        passengers = other.passengers;
        luggages = other.luggages;
        handluggages = other.handluggages;
        paymentType = other.paymentType;
        oneWayFare = other.oneWayFare;
        returnFare = other.returnFare;
        specialNotes = other.specialNotes;
        transactionId = other.transactionId;
        journyType = other.journyType;
        // A fresh list, so changes to either model's vias do not show in the other; a null via
        // list in other makes this constructor throw.
        viaPoints = new ArrayList<String>(other.viaPoints);
    }

    public String getRefrenceNo() {
        return refrenceNo;
    }

    public void setRefrenceNo(String refrenceNo) {
        this.refrenceNo = refrenceNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns null until setPickUpDate has been called.
     */
    public String getPickUpDate() {
        return pickUpDate;
    }

    public void setPickUpDate(String pickUpDate) {
        this.pickUpDate = pickUpDate;
    }

    public String getPickUpTime() {
        return pickUpTime;
    }

    public void setPickUpTime(String pickUpTime) {
        this.pickUpTime = pickUpTime;
    }

    public String getReturnDate() {
        return returnDate;
    }

    public void setReturnDate(String returnDate) {
        this.returnDate = returnDate;
    }

    public String getReturnTime() {
        return returnTime;
    }

    public void setReturnTime(String returnTime) {
        this.returnTime = returnTime;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getFromAddressDoorNO() {
        return fromAddressDoorNO;
    }

    public void setFromAddressDoorNO(String fromAddressDoorNO) {
        this.fromAddressDoorNO = fromAddressDoorNO;
    }

    public String getFromAddressFlightNo() {
        return fromAddressFlightNo;
    }

    public void setFromAddressFlightNo(String fromAddressFlightNo) {
        this.fromAddressFlightNo = fromAddressFlightNo;
    }

    public String getFromAddressCommingFrom() {
        return fromAddressCommingFrom;
    }

    public void setFromAddressCommingFrom(String fromAddressCommingFrom) {
        this.fromAddressCommingFrom = fromAddressCommingFrom;
    }

    public String getFromAddressType() {
        return fromAddressType;
    }

    public void setFromAddressType(String fromAddressType) {
        this.fromAddressType = fromAddressType;
    }

    public String getPickupLat() {
        return pickupLat;
    }

    public void setPickupLat(String pickupLat) {
        this.pickupLat = pickupLat;
    }

    public String getPickupLon() {
        return pickupLon;
    }

    public void setPickupLon(String pickupLon) {
        this.pickupLon = pickupLon;
    }

    /**
     * The drop-off accessors start with a lowercase "to" (gettoAddress, settoAddress), so callers
     * must use these exact names.
     */
    public String gettoAddress() {
        return toAddress;
    }

    public void settoAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String gettoAddressDoorNO() {
        return toAddressDoorNO;
    }

    public void settoAddressDoorNO(String toAddressDoorNO) {
        this.toAddressDoorNO = toAddressDoorNO;
    }

    public String gettoAddressType() {
        return toAddressType;
    }

    public void settoAddressType(String toAddressType) {
        this.toAddressType = toAddressType;
    }

    public String getDropLat() {
        return dropLat;
    }

    public void setDropLat(String dropLat) {
        this.dropLat = dropLat;
    }

    public String getDropLon() {
        return dropLon;
    }

    public void setDropLon(String dropLon) {
        this.dropLon = dropLon;
    }

    public String getCusomerName() {
        return cusomerName;
    }

    public void setCusomerName(String cusomerName) {
        this.cusomerName = cusomerName;
    }

    public String getCusomerEmail() {
        return cusomerEmail;
    }

    public void setCusomerEmail(String cusomerEmail) {
        this.cusomerEmail = cusomerEmail;
    }

    public String getCusomerMobile() {
        return cusomerMobile;
    }

    public void setCusomerMobile(String cusomerMobile) {
        this.cusomerMobile = cusomerMobile;
    }

    public String getCusomerPhone() {
        return cusomerPhone;
    }

    public void setCusomerPhone(String cusomerPhone) {
        this.cusomerPhone = cusomerPhone;
    }

    public String getCar() {
        return car;
    }

    public void setCar(String car) {
        this.car = car;
    }

    public String getPassengers() {
        return passengers;
    }

    public void setPassengers(String passengers) {
        this.passengers = passengers;
    }

    /**
     * Also lowercase after get and set, unlike the handluggages accessors.
     */
    public String getluggages() {
        return luggages;
    }

    public void setluggages(String luggages) {
        this.luggages = luggages;
    }

    public String getHandluggages() {
        return handluggages;
    }

    public void setHandluggages(String handluggages) {
        this.handluggages = handluggages;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getOneWayFare() {
        return oneWayFare;
    }

    public void setOneWayFare(String oneWayFare) {
        this.oneWayFare = oneWayFare;
    }

    public String getReturnFare() {
        return returnFare;
    }

    public void setReturnFare(String returnFare) {
        this.returnFare = returnFare;
    }

    public String getSpecialNotes() {
        return specialNotes;
    }

    public void setSpecialNotes(String specialNotes) {
        this.specialNotes = specialNotes;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public int getJournyType() {
        return journyType;
    }

    public void setJournyType(int journyType) {
        this.journyType = journyType;
    }

    /**
     * Returns the live list: adding to it changes this model and what getViaAddString returns.
     */
    public ArrayList<String> getViaPoints() {
        return viaPoints;
    }

    /**
     * Stores the given list itself; passing null makes getViaAddString and the copy constructor
     * throw.
     */
    public void setViaPoints(ArrayList<String> viaPoints) {
        this.viaPoints = viaPoints;
    }

    /** The via points as one text, joined by VIA_SEPARATOR. */
    public String getViaAddString() {
        // Example: vias "A" and "B" give "A>>B"; one via gives just that via; no vias give an
        // empty string.
        StringBuilder vias = new StringBuilder();
        for (String via : viaPoints) {
            // The separator goes only between items; because the test is on the text built so far,
            // a leading empty via gets none, so "" followed by "B" gives "B".
            if (vias.length() > 0)
                vias.append(VIA_SEPARATOR);
            // A null via is appended as the text "null", and a via that itself contains ">>" can
            // no longer be told apart from two vias after joining.
            vias.append(via);
        }
        return vias.toString();
    }
}
