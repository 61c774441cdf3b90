/* Stand-in for the Google Play Billing library, which no registry here serves: only the members this app calls. It answers unpaid. */
package com.android.billingclient.api;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, java.util.List<SkuDetails> details);
}
