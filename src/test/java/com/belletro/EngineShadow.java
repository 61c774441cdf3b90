/*
 * A Robolectric shadow for NativeActivityExt. Each @Implementation replaces the method of the same
 * name and appends a short label to calls, so tests can check which engine callbacks fired and in
 * what order. build hands tests an activity to drive and clears calls.
 */
package com.belletro;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Stands in for the native engine's side of NativeActivityExt: records what reaches it. */
@Implements(NativeActivityExt.class)
public class EngineShadow extends ShadowActivity {
    /**
     * This list is static, so it outlives a single test; build clears it so each test sees only
     * its own calls.
     */
    static final List<String> calls = new ArrayList<>();

    @Implementation
    protected void nPurchaseRemoveAdsSuccess() {
        calls.add("success");
    }

    @Implementation
    protected void nPurchaseRemoveAdsCheckFailed() {
        calls.add("failed");
    }

    @Implementation
    protected void nRequestStoragePermissionResult(int result) {
        calls.add("permission " + result);
    }

    @Implementation
    protected void nBannerLoadedCallback() {
        calls.add("banner loaded");
    }

    @Implementation
    protected void nInterstitialLoadedCallback() {
        calls.add("interstitial loaded");
    }

    @Implementation
    protected void nInterstitialOpenedCallback() {
        calls.add("interstitial opened");
    }

    /** An instance as Robolectric builds it, with activity set as onResume sets it. */
    static NativeActivityExt build() {
        calls.clear();
        NativeActivityExt activity = org.robolectric.Robolectric.buildActivity(NativeActivityExt.class).get();
        // buildActivity(...).get() runs no lifecycle methods, so this field, which onResume would
        // otherwise set, is filled in here.
        activity.activity = activity;
        return activity;
    }
}
