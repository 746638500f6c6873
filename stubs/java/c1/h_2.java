// Stand-in for the ad SDK's banner view (MainGame's bannerAd). It draws nothing; b() "loads" at
// once by calling the listener's h() (loaded), since there is no network.
package c1;

import android.content.Context;
import android.view.View;

public class h_2 extends View {
    c_2 listener;

    public h_2(Context context) {
        super(context);
    }

    public void setAdSize(g_2 size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(c_2 listener) {
        this.listener = listener;
    }

    /** Loads an ad for the request: succeeds at once with an empty ad. */
    public void b(f_2 request) {
        if (listener != null)
            listener.h();
    }

    /** Destroys the banner: no callbacks after this. */
    public void a() {
        listener = null;
    }
}
