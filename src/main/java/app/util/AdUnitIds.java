package app.util;

/**
 * The ad unit ids handed to the ad SDK stand-in; placeholders, no real ids.
 */
public class AdUnitIds {
    public static AdUnitIds instance;

    public AdUnitIds() {
        instance = this;
    }

    public String getBannerAdUnitId() {
        return "banner";
    }

    public String getInterstitialAdUnitId() {
        return "interstitial";
    }
}
