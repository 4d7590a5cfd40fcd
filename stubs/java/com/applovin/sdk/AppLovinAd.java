/* Stand-in for an AppLovin SDK ad (com.applovin.sdk.AppLovinAd). */
package com.applovin.sdk;

/**
 * AppLovinAdService.newAd builds these, always with an empty zone id.
 */
public class AppLovinAd {
    private final String type;
    private final String zoneId;
    private final boolean video;
    private final long id;

    AppLovinAd(String type, String zoneId, boolean video, long id) {
        this.type = type;
        this.zoneId = zoneId;
        this.video = video;
        this.id = id;
    }

    public String getType() { return type; }
    public String getZoneId() { return zoneId; }
    public boolean isVideoAd() { return video; }
    public long getAdIdNumber() { return id; }
}
