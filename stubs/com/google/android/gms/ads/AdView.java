/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members this app calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * The banner: an empty view that reports every request as loaded, on the main thread. The SDK's
 * shrunk name for "loaded" differs by version: a() in the one MainActivity's AdLoadListener was
 * built with, p() in NativeActivityExt's, so a load is reported through both.
 */
public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.a();
                listener.p();
            }
        });
    }

    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }
}
