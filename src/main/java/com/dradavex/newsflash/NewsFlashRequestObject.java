/*
 * Holds one request for a placement: the delegate to notify, the placement name and a query string
 * completed with device details. The constructor appends each standard device field whose key is
 * not already in the string, then parses the result to decide whether images should be loaded.
 * Requests are ordered by placement name.
 */
package com.dradavex.newsflash;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class NewsFlashRequestObject implements Comparable
{
    private NewsFlashDelegate delegate;
    private String placement, params;
    private boolean loadImages;

    public NewsFlashRequestObject(String placement, String params, NewsFlashDelegate newsflashDelegate)
    {
        delegate = null;
        this.placement = null;
        this.params = null;
        this.loadImages = false;

        this.delegate = newsflashDelegate;
        this.placement = placement;
        // params must not be null. Each check is a plain substring test, so the key text anywhere,
        // even inside another key or a value, stops that field from being added; a parameter named
        // language already counts as lang. Example: a=1 becomes a=1&androidID=...&androidAdID=...
        // and so on, ending in &platform=android.
        if ( !params.contains("androidID") ) {
            params = params.concat("&androidID="+DeviceDataGrabber.getAndroidID());
        }
        if ( !params.contains("androidAdID")) {
            params = params.concat("&androidAdID="+DeviceDataGrabber.getAndroidAdvertisingID());
        }
        if ( !params.contains("gameVersion") ) {
            params = params.concat("&gameVersion="+DeviceDataGrabber.getGameVersionName());
        }
        if ( !params.contains("versionCode")) {
            params = params.concat("&versionCode="+DeviceDataGrabber.getGameVersionCode());
        }
        if ( !params.contains("osVersion")) {
            params = params.concat("&osVersion="+DeviceDataGrabber.getOSVersion());
        }
        if ( !params.contains("device")) {
            params = params.concat("&device="+DeviceDataGrabber.getDevice());
        }
        if ( !params.contains("model")) {
            params = params.concat("&model="+DeviceDataGrabber.getModel());
        }
        if ( !params.contains("lang")) {
            params = params.concat("&lang="+DeviceDataGrabber.getLanguage());
        }
        if ( !params.contains("userLocation")) {
            params = params.concat("&userLocation="+DeviceDataGrabber.getUserLocation());
        }
        if ( !params.contains("platform")) {
            params = params.concat("&platform=android");
        }
        this.params = params;

        try {
            // Parsed after the appends, so a load_images value given by the caller is read from
            // the final string; only the exact value true turns image loading on, and an encoding
            // error leaves it off.
            Map<String, String> paramMap = NewsFlashUtils.splitQuery(params);
            if ( paramMap != null && paramMap.containsKey("load_images") )
            {
                if ( paramMap.get("load_images").contentEquals("true"))
                {
                    this.loadImages = true;
                }
            }
        } catch (UnsupportedEncodingException e) {

        }
    }

    @Override
    public int compareTo(Object obj) {

        // Passing any other type throws ClassCastException, and a null placement on this side
        // throws NullPointerException.
        NewsFlashRequestObject newsFlashRequestObject = (NewsFlashRequestObject) obj;

        return ( this.getPlacement().compareTo(newsFlashRequestObject.getPlacement()) );
    }

    public NewsFlashDelegate getDelegate()
    {
        return delegate;
    }
    public String getParams()
    {
        return params;
    }
    public String getPlacement()
    {
        return placement;
    }
    public boolean loadImages()
    {
        return loadImages;
    }
}
