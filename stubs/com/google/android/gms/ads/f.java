/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members this app calls. */
package com.google.android.gms.ads;

/** The request builder under its shrunk name. */
public class f {
    public AdRequest a() {
        return new AdRequest();
    }
}
