package com.dalsatro.freevpn.unlimitedvpn;

public class Server {

    private final String countryLong;
    private final long speed;
    private final int quality;
    private final String configData;

    public Server(String countryLong, long speed, int quality, String configData) {
        this.countryLong = countryLong;
        this.speed = speed;
        this.quality = quality;
        this.configData = configData;
    }

    public String getCountryLong() {
        return countryLong;
    }

    /** Bits per second. */
    public long getSpeed() {
        return speed;
    }

    /** 1 poor, 2 fair, 3 good. */
    public int getQuality() {
        return quality;
    }

    /** The OpenVPN config, Base64 encoded. */
    public String getConfigData() {
        return configData;
    }
}
