// Stand-in for Google Play services location: the device's location services.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority = 102;
    private long interval = 3600000;
    private long fastestInterval = 600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    public long getInterval() { return interval; }
    /**
     * Negative values are accepted here, unlike Play services, whose setters throw
     * IllegalArgumentException and return the request.
     */
    public void setInterval(long interval) { this.interval = interval; }
    public long getFastestInterval() { return fastestInterval; }
    public void setFastestInterval(long fastestInterval) { this.fastestInterval = fastestInterval; }

    @Override
    public String toString() {
        return "LocationRequest[priority " + priority + ", interval " + interval + " ms, fastest " + fastestInterval + " ms]";
    }
}
