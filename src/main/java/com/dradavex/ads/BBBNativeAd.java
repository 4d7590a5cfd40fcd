/*
 * Holds one native ad's texts, image URLs, downloaded image bytes and stored file paths, together
 * with the network that supplied it and an integer id. The manager fills it through the setters as
 * images arrive, and it reads the download ids back to tell which image finished. toDictionary
 * flattens the displayable fields into strings for the placement's JSON.
 */
package com.dradavex.ads;

import java.util.HashMap;

public class BBBNativeAd {
    private static final String LOG_TAG = "BBBNativeAd";

    /**
     * Assigned by the manager from a static counter that rises by one for each created ad.
     * Placements use it to find an ad for click, impression and delete reports.
     */
    private int uniqueId;

    private String placementName = "";

    /**
     * Passed through from the creator as given. toDictionary leaves it out.
     */
    private HashMap<String, Object> advertiserData;
    private BBBNetwork network;

    /**
     * The file URL itself for a local image, or the path of the stored copy after a download.
     * Empty until set.
     */
    private String mainFilePath = "";
    private String iconFilePath = "";

    private String titleText = "";
    private String mainText = "";
    private String actionText = "";

    private String mainImgUrl = "";
    private String iconImgUrl = "";

    /**
     * These stay null until the matching download delivers bytes, and for a local image. The
     * manager treats the ad as complete once each remote image has them.
     */
    private byte[] mainImgData = null;
    private byte[] iconImgData = null;

    /**
     * Ids returned by the download manager for the remote images. An id stays 0 when its image is
     * local, because no download is queued for it.
     */
    private long mainImgId = 0;
    private long iconImgId = 0;

    /**
     * Builds a string-only map of what a view needs: paths, texts, id and URLs. Image bytes,
     * advertiser data and the network are left out. The id becomes its decimal text, so 7 becomes
     * "7", and fields that were never set come out as empty strings.
     */
    public HashMap<String, String> toDictionary() {
        HashMap<String, String> dictionary = new HashMap<>();

        dictionary.put("main_path", getMainFilePath());
        dictionary.put("icon_path", getIconFilePath());
        dictionary.put("title", getTitleText());
        dictionary.put("description", getMainText());
        dictionary.put("action", getActionText());
        dictionary.put("id", String.valueOf(getUniqueId()));
        dictionary.put("placement", getPlacementName());

        dictionary.put("main_url", getMainImgUrl());
        dictionary.put("icon_url", getIconImgUrl());

        return dictionary;
    }

    /**
     * Every other field keeps its default: empty strings, null image data and 0 download ids.
     */
    public BBBNativeAd(BBBNetwork network, int uniqueId) {
        this.network = network;
        this.uniqueId = uniqueId;
    }

    public String getMainFilePath() {
        return mainFilePath;
    }

    public void setMainFilePath(String mainFilePath) {
        this.mainFilePath = mainFilePath;
    }

    public String getIconFilePath() {
        return iconFilePath;
    }

    public void setIconFilePath(String iconFilePath) {
        this.iconFilePath = iconFilePath;
    }

    public long getMainImgId() {
        return mainImgId;
    }

    public void setMainImgId(long mainImgId) {
        this.mainImgId = mainImgId;
    }

    public long getIconImgId() {
        return iconImgId;
    }

    public void setIconImgId(long iconImgId) {
        this.iconImgId = iconImgId;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public BBBNetwork getNetwork() {
        return network;
    }

    public void setNetwork(BBBNetwork network) {
        this.network = network;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public String getMainText() {
        return mainText;
    }

    public void setMainText(String mainText) {
        this.mainText = mainText;
    }

    public String getActionText() {
        return actionText;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public String getPlacementName() {
        return placementName;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public String getMainImgUrl() {
        return mainImgUrl;
    }

    public void setMainImgUrl(String mainImgUrl) {
        this.mainImgUrl = mainImgUrl;
    }

    public String getIconImgUrl() {
        return iconImgUrl;
    }

    public void setIconImgUrl(String iconImgUrl) {
        this.iconImgUrl = iconImgUrl;
    }

    public HashMap<String, Object> getAdvertiserData() {
        return advertiserData;
    }

    public void setAdvertiserData(HashMap<String, Object> advertiserData) {
        this.advertiserData = advertiserData;
    }

    public byte[] getMainImgData() {
        return mainImgData;
    }

    public void setMainImgData(byte[] mainImgData) {
        this.mainImgData = mainImgData;
    }

    public byte[] getIconImgData() {
        return iconImgData;
    }

    public void setIconImgData(byte[] iconImgData) {
        this.iconImgData = iconImgData;
    }
}
