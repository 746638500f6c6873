// Stand-in for the ad SDK's interstitial ad (MainGame's interstitialAd). No network: b() loads
// an empty ad at once; e() "shows" it by calling the content callback's e(), d(), b().
package n1;

import android.app.Activity;
import android.content.Context;

public class a_2 {
    c1.k_2 callback;

    private a_2() {
    }

    /** Loads an interstitial for the unit id and hands it to loadCallback.b at once. */
    public static void b(Context context, String adUnitId, c1.f_2 request, b_2 loadCallback) {
        if (loadCallback != null)
            loadCallback.b(new a_2());
    }

    public void c(c1.k_2 callback) {
        this.callback = callback;
    }

    /** Shows the ad: showed, impression, dismissed, in that order. */
    public void e(Activity activity) {
        if (callback != null) {
            callback.e();
            callback.d();
            callback.b();
        }
    }
}
