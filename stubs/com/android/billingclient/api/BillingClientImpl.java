// Stand-in for Google Play Billing: the billing client. It answers unpaid: its catalogue and
// purchases are empty until a test fills them.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;


import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BillingClientImpl extends BillingClient {
    /** The SKUs on sale. */
    public static final List<SkuDetails> catalogue = new CopyOnWriteArrayList<>();
    /** The purchases owned and not yet consumed. */
    public static final List<Purchase> purchases = new CopyOnWriteArrayList<>();
    /** The last client created. */
    public static BillingClientImpl client;

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public final String libraryVersion = "stand-in";
    public final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    public final Context context;
    public final PurchasesUpdatedListener purchasesListener;
    public boolean subscriptionsSupported, extraParamsSupported, apiV9Supported,
            offerIdTokensSupported, packageNameSupported, multiItemSupported, pendingPurchasesEnabled;
    private boolean connected;

    public BillingClientImpl(Context context, PurchasesUpdatedListener purchasesListener) {
        this.context = context;
        this.purchasesListener = purchasesListener;
        client = this;
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails sku : catalogue) {
            if (params.skusList.contains(sku.getSku()) && sku.getType().equals(params.skuType)) {
                found.add(sku);
            }
        }
        listener.onSkuDetailsResponse(BillingResults.OK, found);
    }

    @Override
    public boolean isReady() {
        return connected;
    }

    @Override
    public void startConnection(final BillingClientStateListener listener) {
        // Always connects and enables every feature, where the library's client can fail to bind
        // to the Play service.
        connected = true;
        subscriptionsSupported = extraParamsSupported = apiV9Supported = offerIdTokensSupported =
                packageNameSupported = multiItemSupported = pendingPurchasesEnabled = true;
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResults.OK);
            }
        });
    }

    @Override
    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        for (Purchase purchase : purchases) {
            if (purchase.parsedJson.optString("purchaseToken").equals(purchaseToken)) {
                purchases.remove(purchase);
                listener.onConsumeResponse(BillingResults.OK, purchaseToken);
                return;
            }
        }
        BillingResult notOwned = new BillingResult();
        notOwned.responseCode = 8;
        notOwned.debugMessage = "Item not owned.";
        listener.onConsumeResponse(notOwned, purchaseToken);
    }

    /** Reports a failed purchase flow to the purchases listener. */
    public void reportFailure(BillingResult result) {
        purchasesListener.onPurchasesUpdated(result, null);
    }

    /** Runs callable on a background thread; the caller waits on the Future with its timeout. */
    public Future executeAsync(Callable callable, long timeoutMs, Runnable onTimeout, Handler handler) {
        return executor.submit(callable);
    }
}
