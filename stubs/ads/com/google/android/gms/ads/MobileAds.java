// Stand-in for Google's mobile ads library (not served by any registry here): no network, no ads shown.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
