/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members this app calls. */
package com.google.android.gms.ads;

public abstract class AdListener {
    /** The ad was loaded. */
    public void a() {
    }

    /** The ad was loaded, in the SDK version NativeActivityExt was built with. */
    public void p() {
    }

    public void k() {
    }

    public void r() {
    }
}
