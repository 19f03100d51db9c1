// Stand-in for Google's mobile ads library (not served by any registry here): no network, no ads shown.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
