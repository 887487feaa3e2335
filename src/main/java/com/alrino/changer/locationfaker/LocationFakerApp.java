package com.alrino.changer.locationfaker;

import com.alrino.changer.common.App;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Custom Application class for the location faker app
 */
public class LocationFakerApp extends App {
    /**
     * Static, so one ad instance is shared app-wide; onCreate assigns it.
     */
    public static InterstitialAd mInterstitialAd;


    @Override
    public void onCreate() {
        super.onCreate();
        mInterstitialAd = new InterstitialAd(this);
    }

    @Override
    public String getPrivacyPolicyLink() {
        return "http://privacy.example/PrivacyPolicy/mobile-privacy-policy-withLocation-general.html";
    }

    @Override
    public boolean isLocationFaker() {
        // Always true here.
        return true;
    }
}
