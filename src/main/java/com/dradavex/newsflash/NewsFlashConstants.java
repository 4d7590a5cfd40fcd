/*
 * Endpoint URLs for ad, init, asset, report and hide requests, kept as mutable statics so
 * setBaseURL and setAssetURL can redirect requests at runtime.
 */
package com.dradavex.newsflash;

public class NewsFlashConstants {
    public static String baseURL = "https://api.newsflash.example/prod/native/ad";
    public static String initURL = "https://api.newsflash.example/prod/native/init";
    public static String assetURL = "https://assets.newsflash.example/ad-mediation/";
    public static String reportingURL = "https://api.newsflash.example/prod/native/report";
    public static String deletingURL = "https://api.newsflash.example/prod/native/hide";
}
