/*
 * Bridges a native library, loaded when the class initialises, to Android services: getters report
 * audio, storage, screen and permission facts, and action methods drive keep-screen-on, banner and
 * interstitial ads, and a remove-ads purchase. Results flow back through the declared native
 * methods. Most view and ad work is posted to the UI thread through the activity field, which is
 * first set in onResume, so those calls depend on the activity having resumed once. Billing runs
 * from onCreate's connect, through the SKU lookup and purchase query, into billingUpdatePurchases,
 * which grants or revokes remove-ads status through native callbacks. A Choreographer frame
 * callback re-posts itself each frame between resume and pause, and MIDI devices are rescanned on
 * plug events, with incoming bytes forwarded to native code.
 */
package com.belletro;

import android.Manifest;
import android.app.NativeActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements FrameCallback so the activity itself is the object posted to and removed from the
 * Choreographer in onResume, onPause and doFrame.
 */
public class NativeActivityExt extends NativeActivity implements android.view.Choreographer.FrameCallback {

    // Used to load the 'mlib' library on application startup.
    static {
        // Runs once during class initialisation, so the library is loaded before any instance
        // exists and before any native method below can be called.
        System.loadLibrary("mlib");
    }

    /**
     * Set to this in onResume; every runOnUiThread call below goes through it, so those methods
     * must not run before the first resume.
     */
    NativeActivity activity;
    MidiManager midiManager;
    /**
     * Snapshot from the last getDevices call, replaced on each refresh.
     */
    MidiDeviceInfo midiDevices[];
    /**
     * First device in that snapshot with at least one output port, or null when none was found;
     * the open listener reads it for its error message.
     */
    MidiDeviceInfo midiDevice;
    // The device and port that the last refresh opened; the next refresh closes them.
    MidiDevice openedDevice;
    /**
     * Port 0 of openedDevice, connected to a receiver that forwards bytes to mMidiMessage.
     */
    MidiOutputPort outputPort;

    /**
     * Built in billingSetup during onCreate; every billing method here uses it, so none may run
     * before onCreate.
     */
    private BillingClient billingClient;
    // billingServiceLost is used to determine if billingClient requires reconnecting
    static boolean billingServiceLost = false;

    // Play Store SKUs of the remove ads purchase.
    static final String[] removeAdsSkus = new String[]{ "com.example.piano_remove_ads_4" };
    /**
     * Receives purchase updates from the client, such as the outcome of a flow launched in
     * billingBuyProduct, and routes them through the same grant and revoke logic as a purchase
     * query.
     */
    private final PurchasesUpdatedListener purchasesListener =
            new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                    logb("onPurchasesUpdated");
                    billingUpdatePurchases(result, purchases);
                }
            };

    /**
     * Passed to acknowledgePurchase in handlePurchase; its body does nothing with the result.
     */
    AcknowledgePurchaseResponseListener skuDetailsListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            // result can be examined further here.
        }
    };

    /**
     * Static, so shared by all instances; set by billingList when the details response includes
     * the remove ads SKU and null until then. buyProductAction passes it to billingBuyProduct.
     */
    static SkuDetails pendingSkuDetails;

    /**
     * Reads pendingSkuDetails when it runs on the UI thread, not when it is posted, so the latest
     * details fetched by billingList are used.
     */
    Runnable buyProductAction = new Runnable() {
        @Override
        public void run() {
            billingBuyProduct(pendingSkuDetails);
        }
    };


    // Called when Google Play Store reports Remove Ads in-app IAP state.
    native void nPurchaseRemoveAdsSuccess();
    native void nPurchaseRemoveAdsCheckOwned();
    native void nPurchaseRemoveAdsCheckFailed();

    /**
     * Only read here; while false, the frame callback is removed on every pause and re-posted on
     * every resume.
     */
    boolean multiWindowActive = false;

    /**
     * Empty body: callers still build their argument strings, but nothing is output.
     */
    static void log(String txt)
    {
    }

    /**
     * Billing counterpart of log, also with an empty body.
     */
    static void logb(String txt)
    {
    }

    /**
     * Closes the previously opened port and device, rescans, then asynchronously opens the first
     * device with an output port. Only the open listener sets openedDevice and outputPort, so both
     * stay null between this call and onDeviceOpened. Runs from onCreate and from the device added
     * and removed callbacks.
     */
    void MidiDevicesRefresh()
    {
        // MidiManager exists from API 23; below that the method does nothing and midiManager stays
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // The port is closed before its device. An IOException from either close is
                // swallowed, and the fields below are cleared either way.
                if (outputPort != null) outputPort.close();
                if (openedDevice != null) openedDevice.close();
            } catch (IOException e) {
            }
            outputPort = null;
            openedDevice = null;

            midiDevices = midiManager.getDevices();
            // With no devices connected, the method returns before midiDevice is reset, so it
            // keeps its previous value and nothing is opened.
            if (midiDevices.length == 0) {
                return;
            }

            midiDevice = null;

            // Picks the first non-null entry with an output port. For example, with devices [A
            // with 0 outputs, B with 2, C with 1], B is chosen, and only its port 0 is opened
            // below.
            for (int i = 0; i < midiDevices.length; i++) {
                if (midiDevices[i] != null) {
                    if (midiDevices[i].getOutputPortCount() > 0) {
                        midiDevice = midiDevices[i];
                        break;
                    }
                }
            }

            if (midiDevice == null) return;

            // Opening is asynchronous, and the null handler means the listener runs on the main
            // thread. A null device means the open failed, and only an error is logged.
            midiManager.openDevice(midiDevice, new MidiManager.OnDeviceOpenedListener() {
                public void onDeviceOpened(MidiDevice device) {
                    if (device == null) {
                        Log.e("ContentValues", "could not open device " + midiDevice);
                    } else {

                        // Local receiver whose onSend forwards each raw message block, with its
                        // offset and count, to native code; the timestamp is dropped.
                        class OutputReceiver extends MidiReceiver {
                            public void onSend(byte[] data, int offset, int count, long timestamp) {
                                mMidiMessage(data, offset, count);
                            }
                        }

                        // Stored so the next refresh can close this device and its port.
                        openedDevice = device;
                        outputPort = device.openOutputPort(0);
                        outputPort.connect(new OutputReceiver());
                    }
                }
            }, null);
        }
    }


    /**
     * Re-posts itself before calling into native code, so the native frame hook runs once per
     * display frame until onPause removes the callback.
     */
    @Override
    public void doFrame(long frameTimeNanos) {
        Choreographer.getInstance().postFrameCallback(this);
        nChoreographerCallback();
    }

    native void nChoreographerCallback();
    native void mMidiMessage(byte[] block, int i, int count);
    native void nBannerLoadedCallback();
    native void nInterstitialLoadedCallback();
    native void nInterstitialOpenedCallback();

    /**
     * Returns the absolute path of the shared external storage root, whatever the storage
     * permission state.
     */
    String nGetExternalDir() {
        File dir = Environment.getExternalStorageDirectory();
        return dir.getAbsolutePath();
    }

    // Returns true if the given permission is listed as granted in the results.
    static boolean arrayContainsGrantedPermission(String string, String[] strings, int[] ints) {
        // Any null or empty input gives false. The arrays are read as parallel: entry i of ints is
        // the result for entry i of strings. For example, strings [CAMERA, WRITE_EXTERNAL_STORAGE]
        // with ints [GRANTED, DENIED] gives false for the storage permission.
        if (string == null || strings == null || ints == null || strings.length == 0 || ints.length == 0) {
            return false;
        }

        for (int i = 0; i < strings.length; i++) {
            if (strings[i].equals(string) && ints[i] == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only while the permission is currently granted to this app.
     */
    boolean permissionCheck(String perm) {
        return (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * methodReturn becomes the request code; onRequestPermissionsResult does not branch on it.
     */
    void permissionRequest(String perm, int methodReturn) {
        String[] permissions = {perm};
        ActivityCompat.requestPermissions(this, permissions, methodReturn);
    }

    /**
     * Reports only the current granted state of WRITE_EXTERNAL_STORAGE; it never prompts the user.
     */
    boolean nCheckStoragePermission() {
        if (!permissionCheck(Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Asynchronous: the user's answer arrives later in onRequestPermissionsResult, which passes it
     * on through nRequestStoragePermissionResult.
     */
    void nRequestStoragePermission() {
        permissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
    }

    native void nRequestStoragePermissionResult(int methodReturn);

    /**
     * Maps the answer to a code for native code: 0 when granted; 2 when denied but the system
     * would show a rationale, so the user can be asked again; 1 otherwise, which covers denial
     * with don't-ask-again and an empty, cancelled result. Every request code is handled the same
     * way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] results) {

        int methodReturn = 1;

        if (arrayContainsGrantedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions, results)) {
            methodReturn = 0;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                methodReturn = 2;
        }

        log("permission request result: " + permissions.length + " " + results.length + " " + String.valueOf(requestCode));

        nRequestStoragePermissionResult(methodReturn);
    }

    /**
     * Posts the purchase to the UI thread. The flow uses pendingSkuDetails, so it depends on
     * billingList having found the SKU first.
     */
    void nRequestRemoveAdsPurchase() {
        activity.runOnUiThread(buyProductAction);
    }

    /**
     * Diagonal in inches from pixel counts and physical dpi. For example, 1080 by 1920 px at 440
     * dpi on both axes gives about 2.45 by 4.36 inches, a diagonal near 5.0.
     */
    float nScreenInches() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float widthInches = metrics.widthPixels / metrics.xdpi;
        float heightInches = metrics.heightPixels / metrics.ydpi;
        return (float) Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
    }

    /**
     * Default ad request with no extra options; used for each banner load.
     */
    AdRequest adsMakeRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Falls back in three steps: the reported output rate (for example, the property "48000" gives
     * 48000), then AudioTrack's native rate for the music stream, then 44100. A non-numeric
     * property would make parseInt throw.
     */
    int nGetNativeSampleRate() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        String sampleRateStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        int sampleRate = 0;

        if (sampleRateStr != null) {
            sampleRate = Integer.parseInt(sampleRateStr);
        }

        if (sampleRate == 0) {
            sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        }

        if (sampleRate == 0) {
            sampleRate = 44100;
        }

        return sampleRate;
    }

    /**
     * Returns the frames per buffer reported by the device, or a size derived from the minimum
     * AudioTrack buffer when none is reported.
     */
    int nGetNativeBufferSize() {
        // Holds the stereo channel mask, not a count, and is passed to getMinBufferSize as the
        // channel configuration.
        int channelCount = AudioFormat.CHANNEL_OUT_STEREO;
        int bufferSizeInFrames = 0;

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        String fpb = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

        if (fpb != null) {
            bufferSizeInFrames = Integer.parseInt(fpb);
        }

        // Fall back to the minimum AudioTrack buffer size when the device reports no frames per buffer.
        if (bufferSizeInFrames == 0) {
            // Repeats the same three-step sample rate fallback as nGetNativeSampleRate.
            int sampleRate = 0;
            String sampleRateStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);

            if (sampleRateStr != null) {
                sampleRate = Integer.parseInt(sampleRateStr);
            }

            if (sampleRate == 0) {
                sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
            }

            if (sampleRate == 0) {
                sampleRate = 44100;
            }

            // With a stereo mask, 16-bit PCM gives 4-byte frames, so a minimum of 3840 bytes
            // becomes 960 frames. An error result of -1 or -2 divides down to 0.
            int encoding = AudioFormat.ENCODING_PCM_16BIT;

            // The minimum is in bytes; a frame of 16-bit stereo is 4 bytes.
            bufferSizeInFrames = AudioTrack.getMinBufferSize(sampleRate, channelCount, encoding) / 4;
        }

        return bufferSizeInFrames;
    }

    /**
     * Window flags must change on the UI thread, hence the post; the flag keeps the display awake
     * only while this window is visible.
     */
    void nKeepScreenOnEnable() {
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Clears the flag set by nKeepScreenOnEnable, also on the UI thread.
     */
    void nKeepScreenOnDisable() {
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Absolute path of the app-private internal files directory.
     */
    String nGetInternalDir() {
        return getFilesDir().getAbsolutePath();
    }

    /**
     * Absolute path of the app cache directory, whose files the system may delete when storage
     * runs low.
     */
    String nGetCacheDir() {
        return getCacheDir().getAbsolutePath();
    }

    /**
     * Created in onCreate and attached to each interstitial when it loads.
     */
    FullScreenContentCallback interstitialCallback;
    /**
     * Holds at most one loaded ad: set by the load callback and cleared once the ad is shown, so a
     * show does nothing until the next load completes.
     */
    private InterstitialAd interstitialAd;

    /**
     * Both are assigned in nAdsInterstitialInit, which must run before the load and show methods
     * that post them.
     */
    Runnable interstitialLoadAction;
    Runnable interstitialShowAction;

    /**
     * Assigned in nAdsBannerInit; each wraps one operation on adBanner or bannerPopup and must
     * only be posted after that method.
     */
    Runnable bannerResumeAction;
    Runnable bannerPauseAction;
    Runnable bannerRequestAction;
    Runnable bannerShowAction;
    Runnable bannerHideAction;

    /**
     * Created once on the UI thread by nAdsBannerInit and shown inside bannerPopup, a popup window
     * drawn over the native surface.
     */
    AdView adBanner;
    PopupWindow bannerPopup;

    /**
     * Popup offsets in pixels from the window's top-left corner. nAdsBannerPos stores them, and
     * they take effect only at the next show.
     */
    int bannerX;
    int bannerY;

    void nAdsBannerResume() {
        activity.runOnUiThread(bannerResumeAction);
    }

    void nAdsBannerPause() {
        activity.runOnUiThread(bannerPauseAction);
    }

    void nAdsBannerRequest() {
        activity.runOnUiThread(bannerRequestAction);
    }

    /**
     * true posts the show action; false posts the hide action.
     */
    void nAdsBannerSetVisibility(boolean v) {
        if (v)
            activity.runOnUiThread(bannerShowAction);
        else
            activity.runOnUiThread(bannerHideAction);
    }

    /**
     * Does not move a banner already on screen; only bannerShowAction reads these values.
     */
    void nAdsBannerPos(int x, int y) {
        bannerX = x;
        bannerY = y;
    }

    /**
     * Works in two parts: the AdView and popup are built in a Runnable posted to the UI thread,
     * while the action Runnables are assigned at once on the calling thread. The actions reach
     * adBanner only when they run, so they must be posted after this method's build.
     */
    void nAdsBannerInit() {

        // Create the banner
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Repeat init calls keep the existing banner and popup.
                if (adBanner != null) return;

                log("nAdsBannerInit() " + adBanner);

                adBanner = new AdView(activity);

                adBanner.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

                adBanner.setAdSize(AdSize.i);
                // Hidden until bannerShowAction runs.
                adBanner.setVisibility(View.GONE);

                // The popup is sized to the banner's own content, so it can float over the native
                // activity at any coordinates.
                bannerPopup = new PopupWindow(adBanner,
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);

                // Forwards only the loaded event to native code.
                AdListener adListener = new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        nBannerLoadedCallback();
                    }

                    @Override
                    public void k() {
                    }

                    @Override
                    public void r() {
                    }
                };

                adBanner.setAdListener(adListener);
            }
        });

        // Resume the banner
        bannerResumeAction = new Runnable() {
            @Override
            public void run() {
                log("nAdsBannerResume");
                // Forwards to the AdView's own resume and pause. This class does not call them
                // from its own onResume or onPause, so native code has to post them.
                adBanner.resume();
            }
        };

        // Pause the banner
        bannerPauseAction = new Runnable() {
            @Override
            public void run() {
                log("nAdsBannerPause");
                adBanner.pause();
            }
        };

        // New request for banner
        bannerRequestAction = new Runnable() {
            @Override
            public void run() {
                log("nAdsBannerRequest");
                // Each call starts a new load; a successful one reports through
                // nBannerLoadedCallback.
                adBanner.loadAd(adsMakeRequest());
            }
        };

        // Show the banner launching the task
        bannerShowAction = new Runnable() {
            @Override
            public void run() {

                log("nAdsBannerShow " + bannerX + ", " + bannerY);

                adBanner.setVisibility(View.VISIBLE);

                // Set banner popup position.
                final View layout = activity.findViewById(android.R.id.content).getRootView();
                // Anchors to the root of the activity's content view. NO_GRAVITY makes bannerX and
                // bannerY offsets from the window's top-left corner.
                bannerPopup.showAtLocation(layout, Gravity.NO_GRAVITY, bannerX, bannerY);

            }
        };

        // Hide the banner launching the task
        bannerHideAction = new Runnable() {
            @Override
            public void run() {
                log("nAdsBannerHide");
                adBanner.setVisibility(View.GONE);
                // Dismissing removes the popup; the next show attaches it again at the stored
                // position.
                bannerPopup.dismiss();
            }
        };

    }

    /**
     * Assigns the load and show Runnables; the Runnable posted first has an empty body.
     */
    void nAdsInterstitialInit() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

        // Loads an interstitial ad
        interstitialLoadAction = new Runnable() {
            @Override
            public void run() {
                // Each run requests a new ad. A failed load does nothing, so interstitialAd keeps
                // whatever it held before.
                InterstitialAd.load(NativeActivityExt.this,
                        "ca-app-pub-0000000000000000/1111111111", new AdRequest.Builder().build(),
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                            }

                            @Override
                            public void onAdLoaded(InterstitialAd ad) {
                                // Replaces any previous unshown ad and attaches the shared
                                // callback, which clears this field once the ad is shown.
                                interstitialAd = ad;
                                interstitialAd.setFullScreenContentCallback(interstitialCallback);
                                nInterstitialLoadedCallback();
                            }
                        });
            }
        };



        // Shows the loaded interstitial ad, if any
        interstitialShowAction = new Runnable() {
            @Override
            public void run() {
                // Without a loaded ad, nothing is shown and native code gets no callback.
                if (interstitialAd != null) {
                    interstitialAd.show(NativeActivityExt.this);
                }
            }
        };
    }

    void nAdsInterstitialLoad() {
        activity.runOnUiThread(interstitialLoadAction);
    }

    void nAdsInterstitialShow() {
        activity.runOnUiThread(interstitialShowAction);
    }

    /**
     * True when any purchase in the list has the given SKU in the PURCHASED state; pending
     * purchases of it do not count. For example, [X pending, X purchased] gives true for X.
     */
    boolean billingItemOwned(String item, List<Purchase> purchases)
    {
        boolean owned = false;
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(item)) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    owned = true;
                    continue;
                }
            }
        }
        logb("billingItemOwned " + item + ", " + owned);
        return owned;
    }

    /**
     * Only the remove ads SKU maps to an entitlement; other SKUs are ignored.
     */
    void billingGrantProduct(String item)
    {
        // Grant entitlement to the user
        if (item.equals(removeAdsSkus[0])) {
            logb("grant " + item);
            nPurchaseRemoveAdsSuccess();
        }
    }

    /**
     * As with granting, only the remove ads SKU is acted on.
     */
    void billingRevokeProduct(String item)
    {
        // Revoke entitlement from the user
        if (item.equals(removeAdsSkus[0])) {
            logb("revoke " + item);
            nPurchaseRemoveAdsCheckFailed();
        }
    }

    /**
     * An OK response with a PURCHASED purchase is acknowledged if needed and then granted.
     * ITEM_ALREADY_OWNED also reaches the grant, whatever the state. Any other case revokes. For
     * example, OK with a PENDING purchase revokes, because the first branch needs PURCHASED.
     */
    void handlePurchase(Purchase purchase, int response) {
        logb("handle " + purchase.getSku() + ", " +
                "state: " + purchase.getPurchaseState() + ", " +
                "resp: " + response);

        if (response == BillingClient.BillingResponseCode.OK &&
                purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            if (!purchase.isAcknowledged()) {

                // Acknowledge the purchase if it hasn't already been acknowledged.
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();
                // Acknowledgement is asynchronous and its result goes to skuDetailsListener; the
                // grant below does not wait for it.
                billingClient.acknowledgePurchase(
                        acknowledgePurchaseParams, skuDetailsListener);
            }
        } else if (response != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            billingRevokeProduct(purchase.getSku());
            return;
        }
        billingGrantProduct(purchase.getSku());
    }



    /**
     * Starts the two history queries, which only log, then synchronously reads the in-app
     * purchases and sends them through billingUpdatePurchases.
     */
    void billingQueryPurchases() {
        clearGooglePlayStoreBillingCacheIfPossible(billingClient);

        // queryPurchases reads the Play Store app's local cache rather than making a network call.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        logb("queryPurchases");
        billingUpdatePurchases(purchasesResult.getBillingResult(), purchasesResult.getPurchasesList());

    }

    // Queries the purchase history of in-app and subscription items.
    private static void clearGooglePlayStoreBillingCacheIfPossible(BillingClient billingClient) {
        // Both responses arrive asynchronously and are only passed to logb, so their results
        // change nothing here. The strings match the INAPP and SUBS type constants.
        billingClient.queryPurchaseHistoryAsync("inapp",
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult br, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                        logb("INAPP onPurchaseHistoryResponse, " + br + ", " + purchaseHistoryRecordList);
                    }
                });

        billingClient.queryPurchaseHistoryAsync("subs",
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult br, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                        logb("SUBS onPurchaseHistoryResponse, " + br + ", " + purchaseHistoryRecordList);
                    }
                });
    }

    /**
     * Asynchronous. When setup returns OK, it clears the lost flag, fetches the SKU details and
     * re-reads purchases; a non-OK result leaves the flag unchanged and starts nothing.
     */
    void billingConnect() {

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
                // Flag the lost connection so the next purchase reconnects.
                billingServiceLost = true;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResponse) {
                if (billingResponse.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingServiceLost = false;
                    billingList();
                    billingQueryPurchases();
                }
            }
        });
    }

    /**
     * Requests details for the remove ads SKU. The later response stores the matching entry in
     * pendingSkuDetails, which the purchase flow needs; a null list or a response without the SKU
     * leaves it unchanged.
     */
    void billingList() {
        List<String> skuList = new ArrayList<>();
        skuList.add(removeAdsSkus[0]);

        SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
        paramsBuilder.setSkusList(skuList);
        paramsBuilder.setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(
            paramsBuilder.build(),
            new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    logb("onSkuDetailsResponse " + skuDetailsList);

                    if (skuDetailsList != null) {

                        for (SkuDetails skuDetails : skuDetailsList) {
                            if (skuDetails.getSku().equals(removeAdsSkus[0])) {
                                pendingSkuDetails = skuDetails;
                            }
                        }
                    }

                }
            }
        );
    }

    /**
     * Launches the purchase screen for the given details. The response code of the launch is read
     * but not used; the outcome arrives later in purchasesListener. A reconnect, if flagged, is
     * only started, not awaited, before the launch.
     */
    void billingBuyProduct(SkuDetails skuDetails) {

        logb("buy " + skuDetails.getSku());

        // refresh connection
        if (billingServiceLost) {
            billingConnect();
        }

        BillingFlowParams.Builder builder2 = BillingFlowParams.newBuilder();
        builder2.setSkuDetails(skuDetails);

        BillingFlowParams billingFlowParams = builder2.build();

        billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
    }

    // Grants or revokes the remove ads purchase from the reported purchases.
    public void billingUpdatePurchases(BillingResult responseCode,
                                          List<Purchase> purchases) {

        logb("billingUpdatePurchases " + responseCode.getResponseCode() + ", " + purchases);

        boolean skipCheck = false;

        if (purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase, responseCode.getResponseCode());
            }

            // After each purchase is handled, any remove ads SKU absent from the list goes to
            // billingItemOwned, which then finds it unowned, so it is revoked. For example, a list
            // holding only another SKU, or an empty list, revokes remove ads. A list containing it
            // skips this check and keeps handlePurchase's decision.
            for (int i = 0; i < removeAdsSkus.length; i++) {

                // Skip the check when the SKU is in the reported purchases
                skipCheck = false;

                for (Purchase purchase : purchases) {
                    if (purchase.getSku().equals(removeAdsSkus[i])) {
                        skipCheck = true;
                    }
                }

                if (skipCheck == false) {
                    if (!billingItemOwned(removeAdsSkus[i], purchases)) {
                        billingRevokeProduct(removeAdsSkus[i]);
                    }
                    else {
                        billingGrantProduct(removeAdsSkus[i]);
                    }
                }
                else {
                    logb("skipCheck " + removeAdsSkus[i]);
                }
            }
        }
        else {
            // No purchase list was reported, so query the purchases again.
            billingQueryPurchases();
        }
    }

    /**
     * enablePendingPurchases must be called before build in this billing library; the listener set
     * here receives every purchase update.
     */
    void billingSetup() {
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.setListener(purchasesListener);
        builder.enablePendingPurchases();
        billingClient = builder.build();
    }

    /**
     * Sets the fullscreen flags twice, first without and then with IMMERSIVE_STICKY. The second
     * call replaces the first, so the final state includes the sticky flag.
     */
    void setImmersiveSticky() {
        View decorView = getWindow()
            .getDecorView();

        decorView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            |   View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            |   View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            |   View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            |   View.SYSTEM_UI_FLAG_FULLSCREEN);

        decorView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            |   View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            |   View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            |   View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            |   View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            |   View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Volume keys control the music stream played by the native lib.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Window features and flags are set before super.onCreate, because requestWindowFeature
        // must come before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);


        super.onCreate(savedInstanceState);

        // billingSetup must run first, since billingConnect uses the client it builds.
        billingSetup();
        billingConnect();

        interstitialCallback = new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // Discard the interstitial ad to prevent accidental re-use.
                interstitialAd = null;
                nInterstitialOpenedCallback();
            }

        };

        setImmersiveSticky();

        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(
            new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Restore immersive mode on any system UI change.
                    setImmersiveSticky();
                }
            });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // MIDI setup happens only on API 23 and up, where MidiManager exists.
            midiManager = (MidiManager) getSystemService(Context.MIDI_SERVICE);
            // The refresh right after overwrites this list.
            midiDevices = midiManager.getDevices();

            MidiDevicesRefresh();

            // Each add or remove event rescans from scratch through MidiDevicesRefresh. The null
            // handler means these callbacks run on the main thread.
            midiManager.registerDeviceCallback(new MidiManager.DeviceCallback() {
                @Override
                public void onDeviceAdded(MidiDeviceInfo info) {
                    log("MIDI DEVICE ADDED");
                    MidiDevicesRefresh();
                }

                @Override
                public void onDeviceRemoved(MidiDeviceInfo info) {
                    log("MIDI DEVICE REMOVED");
                    MidiDevicesRefresh();
                }
            }, null);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Below API 24 there is no multi-window mode, so the frame callback always stops on pause.
        if (Build.VERSION.SDK_INT < 24 || !multiWindowActive) {
            Choreographer.getInstance().removeFrameCallback(this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // activity is first set here, after onCreate, so UI-thread posts from the native-facing
        // methods depend on the activity having resumed once.
        activity = this;

        setImmersiveSticky();

        if (Build.VERSION.SDK_INT < 24 || !multiWindowActive) {
            // Paired with the removal in onPause; once posted, doFrame re-posts the callback each
            // frame.
            Choreographer.getInstance().postFrameCallback(this);
        }
    }
}
