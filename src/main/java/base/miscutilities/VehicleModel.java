package base.miscutilities;

/**
 * A vehicle type as the dispatch service lists it at start-up, read back from the vehicles table.
 */
public class VehicleModel {

    /**
     * The counts stay as text, just as the constructor receives them.
     */
    private String totalPassengers;
    private String totalLugages;
    private String totalHandLuggages;

    public VehicleModel(String totalPassengers, String totalLugages, String totalHandLuggages) {
        this.totalPassengers = totalPassengers;
        this.totalLugages = totalLugages;
        this.totalHandLuggages = totalHandLuggages;
    }

    public String getTotalPassengers() {
        return totalPassengers;
    }

    public String getTotalLugages() {
        return totalLugages;
    }

    public String getTotalHandLuggages() {
        return totalHandLuggages;
    }
}
