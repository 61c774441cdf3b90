/*
 * Runs the remove-ads billing flow of NativeActivityExt against the billing classes on the test
 * classpath and checks what EngineShadow records, in order.
 */
package com.belletro;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineShadow.class)
public class PurchaseTest {

    @Test
    public void unpaidIsRevokedATestsPurchaseIsAcknowledgedAndGrantedACancelledBuyRevokes() {
        NativeActivityExt activity = EngineShadow.build();
        // Setup and then connect; connecting loads the SKU details and checks existing purchases.
        activity.billingSetup();
        activity.billingConnect();
        assertEquals(NativeActivityExt.removeAdsSkus[0], NativeActivityExt.pendingSkuDetails.getSku());
        // With nothing owned yet, the engine is told "failed".
        assertEquals(Arrays.asList("failed"), EngineShadow.calls);

        List<String> acknowledged = new ArrayList<>();
        // The listener is replaced so the acknowledgement's response code can be captured.
        activity.skuDetailsListener = result -> acknowledged.add("ack " + result.getResponseCode());
        // A purchased item that is not yet acknowledged, so it takes the acknowledge path.
        Purchase bought = new Purchase(NativeActivityExt.removeAdsSkus[0], Purchase.PurchaseState.PURCHASED, "token", false);
        activity.billingUpdatePurchases(new BillingResult(BillingClient.BillingResponseCode.OK), Arrays.asList(bought));
        // Response code 0 is BillingResponseCode.OK.
        assertEquals(Arrays.asList("ack 0"), acknowledged);
        assertEquals(Arrays.asList("failed", "success"), EngineShadow.calls);

        // A purchase request made at this point adds a third report, "failed".
        activity.nRequestRemoveAdsPurchase();
        assertEquals(Arrays.asList("failed", "success", "failed"), EngineShadow.calls);
    }
}
