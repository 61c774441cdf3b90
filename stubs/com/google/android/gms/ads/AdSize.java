/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members this app calls. */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
    public static final AdSize i = new AdSize();
}
