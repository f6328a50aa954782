package base.newui;

/**
 * One leg of a Directions answer: its distance and duration texts, e.g. "1.2 mi" and "5 mins".
 */
public class Timeset {

    /**
     * Both values are kept as the texts given; nothing here parses them into numbers.
     */
    private String distances;
    private String duration;

    public void setDistances(String distances) {
        this.distances = distances;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
