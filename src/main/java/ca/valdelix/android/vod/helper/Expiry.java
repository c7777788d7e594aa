package ca.valdelix.android.vod.helper;

/**
 * Time left on a rental, split into days, hours, minutes and seconds.
 */
public class Expiry {

    private long days;

    private long hours;

    private long minutes;

    private long seconds;

    public Expiry(long days, long hours, long minutes, long seconds) {
        this.days = days;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    public long getDays() {
        return days;
    }

    /**
     * All the whole hours left, days included: a rental with 1 day 6 hours left gives 30.
     */
    public long getHours() {
        return days * 24 + hours;
    }

    public long getMinutes() {
        return minutes;
    }

    public long getSeconds() {
        return seconds;
    }
}
