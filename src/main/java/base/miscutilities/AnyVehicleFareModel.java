package base.miscutilities;

import java.io.Serializable;

/**
 * One vehicle's quote in the "Any Vehicle Type" fares list (AllVehicleFares): its name, capacity
 * and fares, and which of the two fares the passenger chose (one way unless return is chosen).
 */
public class AnyVehicleFareModel implements Serializable {

    private String name = "";
    private String totalPassengers = "";
    private String suitCase = "";
    private String handLuggagese = "";
    private String singleFare = "";
    private String returnFare = "";
    private boolean oneWayFareCheaked = true;
    private boolean returnFareCheaked;

    public AnyVehicleFareModel(String name, String totalPassengers, String suitCase, String handLuggagese,
                               String singleFare, String returnFare) {
        this.name = name;
        this.totalPassengers = totalPassengers;
        this.suitCase = suitCase;
        this.handLuggagese = handLuggagese;
        this.singleFare = singleFare;
        this.returnFare = returnFare;
    }

    public String getName() {
        return name;
    }

    public String getTotalPassengers() {
        return totalPassengers;
    }

    public String getSuitCase() {
        return suitCase;
    }

    public String getHandLuggagese() {
        return handLuggagese;
    }

    public String getSingleFare() {
        return singleFare;
    }

    public String getReturnFare() {
        return returnFare;
    }

    public boolean isOneWayFareCheaked() {
        return oneWayFareCheaked;
    }

    /** The two fares are alternatives: choosing one clears the other. */
    public void setOneWayFareCheaked(boolean checked) {
        oneWayFareCheaked = checked;
        if (checked)
            returnFareCheaked = false;
    }

    public void setReturnFareCheaked(boolean checked) {
        returnFareCheaked = checked;
        if (checked)
            oneWayFareCheaked = false;
    }
}
