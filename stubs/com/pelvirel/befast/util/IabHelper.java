// Stand-in for the in-app billing helper of Google's billing sample, which talks to the Play
// Store. It answers unpaid: setup succeeds, the inventory owns nothing and a purchase flow ends as
// when the buyer cancels. Only a test's own call may mark an item bought, in the set "bought".
package com.pelvirel.befast.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    // The items that the store account owns
    public static final Set<String> bought = new HashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int purchaseRequestCode = -1;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * The key is ignored, so no purchase signature is checked.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        new Inventory(bought));
            }
        });
    }

    // The flow succeeds only for an item that a test marked bought
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        purchaseRequestCode = requestCode;
        handler.post(new Runnable() {
            @Override
            public void run() {
                purchaseRequestCode = -1;
                if (bought.contains(sku)) {
                    listener.onIabPurchaseFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
                } else {
                    listener.onIabPurchaseFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."),
                            null);
                }
            }
        });
    }

    /**
     * Unlike the sample, this reads no result data and calls no listener; it only matches
     * requestCode.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == purchaseRequestCode;
    }

    public void dispose() {
        handler.removeCallbacksAndMessages(null);
    }
}
