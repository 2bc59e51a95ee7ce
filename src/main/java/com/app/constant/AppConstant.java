/*
 * Compile-time app settings: ad unit identifiers, the host used to build voucher links, and the
 * notification endpoint, which a WEB_SERVICES system property can replace at startup.
 */
package com.app.constant;

public class AppConstant {
    public static final boolean is_debugging = false;
    public static final String admobAppID = "ca-app-pub-0000000000000000/";
    public static final String interstitialAds = "0000000000";
    public static final String bannerAds = "0000000000";
    public static final String fbInterstitialAds = "YOUR_FB_INTERSTITIAL_AD_ID";
    public static final String BASED_URL = "offers.example";
    public static final String WEB_SERVICES = System.getProperty("WEB_SERVICES", "https://notify.example/get_voucher_notification.php");
}
