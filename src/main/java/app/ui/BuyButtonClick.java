/*
 * Handles a tap on one generated purchase button. onClick hides the BuyPremium view, wraps the
 * chosen SkuDetails from builder.skuDetails in a one-item list, validates it and fills a
 * BillingFlowParams with empty optional fields. launchBillingFlow takes the billing client from
 * builder.listener.loader.activity and checks that the client is ready and supports what the
 * params need. It then builds the request Bundle and runs a buy-intent callable through
 * mClient.executeAsync. On response code 0 it starts ProxyBillingActivity with the returned
 * BUY_INTENT; every other outcome goes to mClient.reportFailure. The code depends on
 * MainActivity.currentActivity being set and on the listener chain reaching a BillingClientImpl.
 */
package app.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;
import com.raltator.ffnmanager.MainActivity;
import com.raltator.ffnmanager.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.BillingResults;
import com.android.billingclient.api.BuyIntentCallable;
import com.android.billingclient.api.BuyIntentExtraParamsCallable;
import com.android.billingclient.util.BillingHelper;

/**
 * One instance is attached to each purchase button that SkuButtonBuilder creates, and it keeps
 * that builder so it can reach both the SKU list and the billing client.
 */
public class BuyButtonClick implements View.OnClickListener {
    public final SkuButtonBuilder builder;
    /**
     * Position in builder.skuDetails, not in the button layout; SkuButtonBuilder passes j, the
     * SKU's position in the queried list.
     */
    public final int index;

    public BuyButtonClick(SkuButtonBuilder builder, int index) {
        this.builder = builder;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        // The view is hidden before any check, so it is hidden even when validation throws or the
        // launch fails.
        MainActivity.currentActivity.findViewById(R.id.BuyPremium).setVisibility(View.INVISIBLE);
        final BillingFlowParams params = new BillingFlowParams();
        // An index outside builder.skuDetails throws IndexOutOfBoundsException here, before any
        // billing call is made.
        SkuDetails sku = (SkuDetails) builder.skuDetails.get(index);

        final ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
        skuDetailsList.add(sku);

        // validate the purchase list before building the flow params
        if (skuDetailsList.isEmpty()) {
            throw new IllegalArgumentException("SkuDetails must be provided.");
        }
        // A null entry throws here instead of failing later at getType() or getSkuPackageName().
        int size = skuDetailsList.size();
        for (int i = 0; i < size; i++) {
            if (skuDetailsList.get(i) == null) {
                throw new IllegalArgumentException("SKU cannot be null.");
            }
        }
        // The type and package checks run only for two or more items, so the single item built
        // above skips them.
        if (skuDetailsList.size() > 1) {
            SkuDetails first = skuDetailsList.get(0);
            String type = first.getType();
            int typeCount = skuDetailsList.size();
            for (int i = 0; i < typeCount; i++) {
                SkuDetails other = skuDetailsList.get(i);
                // If either SKU is "play_pass_subs", the pair is exempt. Every other SKU must
                // match the first SKU's type, and the same exemption applies to the package check.
                if (!type.equals("play_pass_subs") && !other.getType().equals("play_pass_subs") && !type.equals(other.getType())) {
                    throw new IllegalArgumentException("SKUs should have the same type.");
                }
            }
            String packageName = first.getSkuPackageName();
            int packageCount = skuDetailsList.size();
            for (int i = 0; i < packageCount; i++) {
                SkuDetails other = skuDetailsList.get(i);
                // Example: two "inapp" items with different package names throw here, while the
                // same pair passes when either item is "play_pass_subs".
                if (!type.equals("play_pass_subs") && !other.getType().equals("play_pass_subs") && !packageName.equals(other.getSkuPackageName())) {
                    throw new IllegalArgumentException("All SKUs must have the same package name.");
                }
            }
        }
        // hasSkuPackageName is true when the first SKU's package name is non-empty. That alone
        // makes hasExtraParams true later.
        params.hasSkuPackageName = !skuDetailsList.get(0).getSkuPackageName().isEmpty();
        // These optional fields are cleared so that launchBillingFlow adds no prorationMode,
        // accountId, profile id, old token or vr flag to the request.
        params.accountId = null;
        params.obfuscatedProfileId = null;
        params.oldSkuPurchaseToken = null;
        params.prorationMode = 0;
        // launchBillingFlow copies this list and treats element 0 as the primary SKU sent to the
        // callable.
        params.skuDetailsList = skuDetailsList;
        params.vrPurchaseFlow = false;

        // The returned result is not used here. Every failure path also passes its result to
        // mClient.reportFailure.
        launchBillingFlow(MainActivity.currentActivity, params);
    }

    /**
     * Checks run in a fixed order: mClient.isReady(), subscription support, extra params,
     * multi-item support, then offer id tokens. Only a started purchase returns BillingResults.OK;
     * every other path reports its result to mClient.reportFailure first.
     */
    private BillingResult launchBillingFlow(Activity act, BillingFlowParams params) {
        BillingResult result;
        BillingResult response;

        // The cast requires the activity's billingClient to be a BillingClientImpl; any other type
        // throws ClassCastException before the ready check.
        BillingClientImpl mClient = (BillingClientImpl) builder.listener.loader.activity.billingClient;

        // Nothing is sent when mClient.isReady() is false.
        if(!mClient.isReady()) {
            response = BillingResults.SERVICE_DISCONNECTED;
            mClient.reportFailure(response);
            result = response;
            return result;
        }

        // The list is copied locally, and firstSku's type decides the subscription check, the
        // logged item type and the type passed to the callable.
        ArrayList skuList = new ArrayList();
        skuList.addAll(params.skuDetailsList);
        SkuDetails firstSku = (SkuDetails)skuList.get(0);
        String skuType = firstSku.getType();

        // Only "subs" items need mClient.subscriptionsSupported; other types skip this check.
        if(skuType.equals("subs") && !mClient.subscriptionsSupported) {
            BillingHelper.logWarn("BillingClient", "Current client doesn\'t support subscriptions.");
            response = BillingResults.SUBSCRIPTIONS_NOT_SUPPORTED;
            mClient.reportFailure(response);
            result = response;
            return result;
        } else {
            boolean hasExtraParams;
            // Any optional field that is set needs mClient.extraParamsSupported. This includes
            // params.hasSkuPackageName, which comes from a non-empty package name.
            if(params.vrPurchaseFlow || params.accountId != null || params.obfuscatedProfileId != null || params.prorationMode != 0 || params.hasSkuPackageName) {
                // Example: the params built in onClick leave every other optional field empty, so
                // here hasExtraParams equals params.hasSkuPackageName.
                hasExtraParams = true;
            } else {
                hasExtraParams = false;
            }

            if(hasExtraParams && !mClient.extraParamsSupported) {
                BillingHelper.logWarn("BillingClient", "Current client doesn\'t support extra params for buy intent.");
                response = BillingResults.EXTRA_PARAMS_NOT_SUPPORTED;
                mClient.reportFailure(response);
                result = response;
                return result;
            } else if(skuList.size() > 1 && !mClient.multiItemSupported) {
                BillingHelper.logWarn("BillingClient", "Current client doesn\'t support multi-item purchases.");
                response = BillingResults.MULTI_ITEM_NOT_SUPPORTED;
                mClient.reportFailure(response);
                result = response;
                return result;
            } else {
                String current;
                String skuNames = current = "";

                // Builds a comma-separated text of each item's String.valueOf form for the logs,
                // with the separator added after every item except the last. Example: items A and
                // B give "A, B".
                for(int i = 0; i < skuList.size(); ++i) {
                    current = String.valueOf(skuNames);
                    String skuText = String.valueOf(skuList.get(i));
                    StringBuilder joined = new StringBuilder(current.length() + skuText.length());
                    joined.append(current);
                    joined.append(skuText);
                    current = joined.toString();
                    skuNames = current;
                    if(i < skuList.size() - 1) {
                        skuNames = String.valueOf(joined).concat(", ");
                    }
                }

                String namesText = String.valueOf(skuNames);
                // 41 is the combined length of the two fixed pieces appended below (28 and 13
                // characters), so the initial capacity fits the whole message.
                StringBuilder logMessage = new StringBuilder(namesText.length() + 41 + skuType.length());
                logMessage.append("Constructing buy intent for ");
                logMessage.append(namesText);
                logMessage.append(", item type: ");
                logMessage.append(skuType);
                BillingHelper.logVerbose("BillingClient", logMessage.toString());

                Bundle bundle;
                Callable callable;
                // With mClient.extraParamsSupported the request carries a Bundle of extras. Without
                // it, BuyIntentCallable gets only the first SKU and its type.
                if(mClient.extraParamsSupported) {
                    final String libraryVersion = mClient.libraryVersion;
                    final int prorationMode = params.prorationMode;
                    boolean apiV9Supported = mClient.apiV9Supported;
                    boolean pendingPurchasesEnabled = mClient.pendingPurchasesEnabled;
                    // playBillingLibraryVersion is always put, and every other key is added only
                    // when its value is set, so an unset field leaves the key absent instead of
                    // blank.
                    bundle = new Bundle();
                    bundle.putString("playBillingLibraryVersion", libraryVersion);
                    if (prorationMode != 0) {
                        bundle.putInt("prorationMode", prorationMode);
                    }
                    if (!TextUtils.isEmpty(params.accountId)) {
                        bundle.putString("accountId", params.accountId);
                    }
                    if (!TextUtils.isEmpty(params.obfuscatedProfileId)) {
                        bundle.putString("obfuscatedProfileId", params.obfuscatedProfileId);
                    }
                    if (params.vrPurchaseFlow) {
                        bundle.putBoolean("vr", true);
                    }
                    if (!TextUtils.isEmpty(null)) {
                        bundle.putStringArrayList("skusToReplace", new ArrayList<>(Arrays.asList(new String[]{null})));
                    }
                    if (!TextUtils.isEmpty(params.oldSkuPurchaseToken)) {
                        bundle.putString("oldSkuPurchaseToken", params.oldSkuPurchaseToken);
                    }
                    if (!TextUtils.isEmpty(null)) {
                        bundle.putString("oldSkuPurchaseId", null);
                    }
                    if (!TextUtils.isEmpty(null)) {
                        bundle.putString("paymentsPurchaseParams", null);
                    }
                    // Pending purchases are flagged only when mClient.apiV9Supported and
                    // mClient.pendingPurchasesEnabled are both true.
                    if (apiV9Supported && pendingPurchasesEnabled) {
                        bundle.putBoolean("enablePendingPurchases", true);
                    }
                    // These lists are filled in step, one entry per item in skuList order, so
                    // index k of each list refers to the same SKU; only skuDetailsTokens skips
                    // items that have no token.
                    ArrayList skuDetailsTokens = new ArrayList<String>();
                    ArrayList offerIdTokens = new ArrayList<String>();
                    ArrayList offerIds = new ArrayList<String>();
                    ArrayList offerTypes = new ArrayList<Integer>();
                    ArrayList serializedDocIds = new ArrayList<String>();
                    boolean hasOfferIdToken = false;
                    boolean hasOfferId = false;
                    // This is kept as an int that holds 0 or 1 and is ORed like the boolean flags;
                    // any non-zero offer_type sets it to 1.
                    int hasOfferType = 0;
                    boolean hasSerializedDocId = false;
                    for (int i = 0; i < skuList.size(); ++i) {
                        final SkuDetails skuDetails = (SkuDetails) skuList.get(i);
                        if (!skuDetails.parsedJson.optString("skuDetailsToken").isEmpty()) {
                            skuDetailsTokens.add(skuDetails.parsedJson.optString("skuDetailsToken"));
                        }
                        final String originalJson = skuDetails.originalJson;
                        String offerIdToken;
                        // The token is read by parsing skuDetails.originalJson again. JSON that
                        // cannot be parsed gives an empty token instead of stopping the launch.
                        try {
                            offerIdToken = new JSONObject(originalJson).optString("offer_id_token");
                        }
                        catch (JSONException ex) {
                            offerIdToken = "";
                        }
                        // Missing fields read as "" or 0 through optString and optInt, so each
                        // item still takes a slot in every list.
                        String offerId = skuDetails.parsedJson.optString("offer_id");
                        final int offerType = skuDetails.parsedJson.optInt("offer_type");
                        String serialized_doc_string = skuDetails.parsedJson.optString("serializedDocid");
                        offerIdTokens.add(offerIdToken);
                        hasOfferIdToken |= !TextUtils.isEmpty((CharSequence)offerIdToken);
                        offerIds.add(offerId);
                        hasOfferId |= !TextUtils.isEmpty((CharSequence)offerId);
                        offerTypes.add(offerType);
                        // Example: offer types 0 and 2 give hasOfferType 1, so the whole list [0,
                        // 2] is sent.
                        hasOfferType |= offerType != 0 ? 1 : 0;
                        hasSerializedDocId |= !TextUtils.isEmpty((CharSequence)serialized_doc_string);
                        serializedDocIds.add(serialized_doc_string);
                    }
                    if (!skuDetailsTokens.isEmpty()) {
                        bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                    }
                    // An offer id token without mClient.offerIdTokensSupported stops the launch
                    // with BillingResults.OFFER_ID_TOKENS_NOT_SUPPORTED; the token is not dropped.
                    if (hasOfferIdToken) {
                        if (!mClient.offerIdTokensSupported) {
                            response = BillingResults.OFFER_ID_TOKENS_NOT_SUPPORTED;
                            mClient.reportFailure(response);
                            result = response;
                            return result;
                        }
                        bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                    }
                    // Each list is sent whole, including empty entries, once any item has a value;
                    // a list whose entries are all empty is left out.
                    if (hasOfferId) {
                        bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                    }
                    if (hasOfferType != 0) {
                        bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                    }
                    if (hasSerializedDocId) {
                        bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds);
                    }
                    // hasPackageName is derived again from firstSku and only affects the api
                    // version chosen below.
                    boolean hasPackageName;
                    if (!TextUtils.isEmpty(firstSku.getSkuPackageName())) {
                        bundle.putString("skuPackageName", firstSku.getSkuPackageName());
                        hasPackageName = true;
                    }
                    else {
                        hasPackageName = false;
                    }
                    if (!TextUtils.isEmpty(null)) {
                        bundle.putString("accountName", null);
                    }
                    // Item 0 goes to the callable as firstSku, so only items 1 onward go into
                    // additionalSkus and additionalSkuTypes, in matching order.
                    if (skuList.size() > 1) {
                        final ArrayList<String> additionalSkus = new ArrayList<String>(skuList.size() - 1);
                        final ArrayList<String> additionalSkuTypes = new ArrayList<String>(skuList.size() - 1);
                        for (int i = 1; i < skuList.size(); ++i) {
                            additionalSkus.add(((SkuDetails)skuList.get(i)).getSku());
                            additionalSkuTypes.add(((SkuDetails)skuList.get(i)).getType());
                        }
                        bundle.putStringArrayList("additionalSkus", additionalSkus);
                        bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                    }
                    // The proxy package comes from the Intent of act. When the PackageManager
                    // cannot find that package, proxyPackageVersion still gets the fixed text
                    // "package not found".
                    if (!TextUtils.isEmpty((CharSequence)act.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                        final String stringExtra = act.getIntent().getStringExtra("PROXY_PACKAGE");
                        bundle.putString("proxyPackage", stringExtra);
                        try {
                            bundle.putString("proxyPackageVersion", ((mClient).context.getPackageManager().getPackageInfo(stringExtra, 0)).versionName);
                        }
                        catch (PackageManager.NameNotFoundException ex) {
                            bundle.putString("proxyPackageVersion", "package not found");
                        }
                    }
                    int apiVersion;
                    // 15 needs mClient.packageNameSupported and a package name. Otherwise
                    // mClient.apiV9Supported gives 9, and otherwise it is 7 when
                    // params.vrPurchaseFlow is set and 6 when not.
                    if (mClient.packageNameSupported && hasPackageName) {
                        apiVersion = 15;
                    }
                    else if (mClient.apiV9Supported) {
                        apiVersion = 9;
                    }
                    else {
                        apiVersion = (params.vrPurchaseFlow ? 7 : 6);
                    }
                    // The callable gets firstSku, its type, the params, the Bundle built above and
                    // the api version chosen here.
                    callable = new BuyIntentExtraParamsCallable(mClient, apiVersion, firstSku, skuType, params, bundle);
                }
                else {
                    // This branch skips all the Bundle work above, so offer id tokens are never
                    // checked on it.
                    callable = new BuyIntentCallable(mClient, firstSku, skuType);
                }

                // 5000 ms is passed to executeAsync and used again as the wait below.
                Future future = mClient.executeAsync(callable, 5000L, null, mClient.uiThreadHandler);
                // A timeout or cancellation maps to BillingResults.SERVICE_TIMEOUT. Any other
                // exception maps to BillingResults.SERVICE_DISCONNECTED, the same result as when
                // mClient.isReady() is false.
                try {
                    bundle = (Bundle)future.get(5000L, TimeUnit.MILLISECONDS);
                    // The debug message's return value is discarded, so only the response code
                    // decides success.
                    int responseCode = BillingHelper.getResponseCodeFromBundle(bundle, "BillingClient");
                    BillingHelper.getDebugMessageFromBundle(bundle, "BillingClient");
                    // Only code 0 starts ProxyBillingActivity with the returned BUY_INTENT. Any
                    // other code is wrapped in a new BillingResult and reported.
                    if (responseCode == 0) {
                        Intent intent = new Intent(act, ProxyBillingActivity.class);
                        // The BUY_INTENT parcel is passed to ProxyBillingActivity unchanged; when
                        // it is missing, getParcelable gives null and null is passed.
                        intent.putExtra("BUY_INTENT", (PendingIntent)bundle.getParcelable("BUY_INTENT"));
                        act.startActivity(intent);
                        return BillingResults.OK;
                    } else {
                        BillingHelper.logWarn("BillingClient", "Unable to buy item, Error response code: " + responseCode);
                        // The new BillingResult carries only the response code; its other fields
                        // keep their constructed values.
                        result = response = new BillingResult();
                        response.responseCode = responseCode;
                        mClient.reportFailure(response);
                        result = response;
                        return result;
                    }
                } catch (TimeoutException timeout) {
                    BillingHelper.logWarn("BillingClient", "Time out while launching billing flow: ; for sku: " + skuNames + "; try to reconnect");
                    response = BillingResults.SERVICE_TIMEOUT;
                    mClient.reportFailure(response);
                    result = response;
                    return result;
                } catch (CancellationException cancellation) {
                    BillingHelper.logWarn("BillingClient", "Time out while launching billing flow: ; for sku: " + skuNames + "; try to reconnect");
                    response = BillingResults.SERVICE_TIMEOUT;
                    mClient.reportFailure(response);
                    result = response;
                    return result;
                } catch (Exception ex) {
                    BillingHelper.logWarn("BillingClient", "Exception while launching billing flow: ; for sku: " + skuNames + "; try to reconnect");
                    response = BillingResults.SERVICE_DISCONNECTED;
                    mClient.reportFailure(response);
                    result = response;
                    return result;
                }

            }
        }
    }
}
