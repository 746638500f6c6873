// Stand-in for the ad SDK's MobileAds entry point, as MainGame calls it. No network: the SDK is
// "initialized" at once and the listener is told so before a() returns.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    /** Initializes the SDK: calls listener.a with an (empty) status at once. */
    public static void a(Context context, i1.c_2 listener) {
        if (listener != null)
            listener.a(new i1.b_2());
    }
}
