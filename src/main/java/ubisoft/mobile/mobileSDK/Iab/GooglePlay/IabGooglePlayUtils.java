/*
 * Connects a game's native code to the Google Play in-app billing service, bound through AIDL, and
 * reports every result back through the native callbacks declared at the end. Iab_Initialization
 * binds the service and keeps the interface in the static mService, which all later calls read
 * without checking, so the connection must exist before any other call. SKU detail queries,
 * consumption and owned-item listing each run on a new thread and answer through a callback. A
 * purchase starts Google Play's buy screen, and its result arrives later through
 * Iab_onActivityResult, which the game activity must forward. IabOnQuit or OnDestroy unbind the
 * service and clear mService.
 */
package ubisoft.mobile.mobileSDK.Iab.GooglePlay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ubisoft.mobile.mobileSDK.Iab.IabUtils;
import ubisoft.mobile.mobileSDK.Iab.Sku;
import ubisoft.mobile.mobileSDK.Utils;

/**
 * Holds only static members, so the process has a single billing connection and a single pending
 * purchase id.
 */
public class IabGooglePlayUtils {

    /**
     * Prefix passed to Utils.LogT on every log line from this class.
     */
    private static final String TAG = "[MSDK IAB]";

    /**
     * Set when the service connects and reset to null on disconnect or unbind; null means not
     * connected. The worker threads read it directly.
     */
    static IInAppBillingService mService = null;
    /**
     * Kept so that unbindService receives the same connection object that bindService used; it is
     * not cleared after unbinding.
     */
    static ServiceConnection mServiceConn = null;
    /**
     * Holds only the id of the latest Iab_PurchaseSku call; a second purchase started before the
     * first result arrives overwrites it, and every buy callback reports this value.
     */
    static int mPurchaseRequestId = 0;


    /*************
     * Initialization
     *************/
    public static void Iab_Initialization() throws Exception {
        Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "->Iab_Initialization()");


        // Once connected, a repeated call only logs; while the bind is still pending, mService is
        // still null.
        if (mService == null) {
            mServiceConn = new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Clearing mService lets a later Iab_Initialization bind again; the game gets
                    // -1 through the init callback.
                    mService = null;
                    Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "onServiceConnected fail");

                    // Notify the Game
                    GooglePlayInitCallback(-1);
                }

                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    // Wraps the raw binder in the typed billing interface that every other method
                    // calls.
                    mService = IInAppBillingService.Stub.asInterface(service);
                    Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "onServiceConnected success");

                    // Notify the Game
                    GooglePlayInitCallback(0);
                }
            };

            // Binding by action alone is not enough: setting the Play Store package makes the
            // service intent explicit, which newer Android versions require for bindService.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // BIND_AUTO_CREATE starts the service if needed; the connection is reported later on
            // the main thread, so this method returns before mService is set.
            Utils.GetGameActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } else {
            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "IabInitialization already called, no need to call it again");
        }

        Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "<-Iab_Initialization()");
    }


    /*************
     * Get SKUs
     *************/
    public static int Iab_AsynchGetSkus( final ArrayList<String> p_skuList ) {
        // Returns at once; the SKU list or an error code reaches the game only through
        // GooglePlayGetSkusCallback.
        Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "->Iab_AsynchGetSkus(p_skus)");

        /**
         * The SKU details are queried on a separate thread so that this method returns immediately.
         */
        new Thread( new Runnable() {
            public void run() {
                try {
                    ArrayList<Sku> skus = new ArrayList<Sku>();

                    // Query the products in batches of at most 19.
                    while ( p_skuList.size() > 0 ) {
                        // Copies up to the first 19 ids per request; for example, 45 ids give
                        // batches of 19, 19 and 7, so three service calls.
                        ArrayList<String> skuSubList = new ArrayList<String>(p_skuList.subList( 0, Math.min(19, p_skuList.size()) ));
                        // removeAll empties the caller's own list as batches are taken, and also
                        // removes any later duplicates of ids in this batch, which stops the loop
                        // from querying them again.
                        p_skuList.removeAll(skuSubList);

                        Bundle querySkus = new Bundle();
                        querySkus.putStringArrayList("ITEM_ID_LIST", skuSubList);
                        // Billing API version 3 with the "inapp" item type; each batch is a
                        // separate blocking remote call on this worker thread.
                        Bundle skuDetails = mService.getSkuDetails(3, Utils.GetGameActivity().getPackageName(), "inapp", querySkus);
                        // Bundle.getInt returns 0 when the key is missing, so a reply without
                        // RESPONSE_CODE counts as success.
                        int response = skuDetails.getInt("RESPONSE_CODE");

                        // Any nonzero code ends the whole query: SKUs gathered from earlier
                        // batches are dropped and the callback gets null.
                        if (response != 0) {
                            Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Iab_AsynchGetSkus error during request, response value: " + response );
                            GooglePlayGetSkusCallback( response, null );
                            return;
                        }

                        // A null details list makes this batch add nothing, and the loop moves on
                        // to the next batch.
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                        if ( responseList != null ) {
                            for ( String thisResponse : responseList ) {
                                try {
                                    JSONObject object = new JSONObject(thisResponse);
                                    Sku sku = new Sku();
                                    // getString throws JSONException when a key is missing, which
                                    // ends the query with code -1 below.
                                    sku.description    = object.getString("description");
                                    sku.formattedPrice = object.getString("price");
                                    sku.title          = object.getString("title");
                                    sku.id             = object.getString("productId");

                                    // Read IAP type (managed or subscription)
                                    if ( object.getString("type").equals("inapp") )
                                        sku.type = Sku.SkuType.Managed;
                                    else if ( object.getString("type").equals("subs") )
                                        sku.type = Sku.SkuType.Subscription;
                                    else {
                                        // Unknown type, report an error to the Game
                                        Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Iab_AsynchGetSkus: Unkown type of IAP item: " + object.getString("type") );
                                        // Uses -2, the same code as a RemoteException, so the game
                                        // cannot tell these two failures apart by code.
                                        GooglePlayGetSkusCallback(-2, null);
                                        return;
                                    }

                                    // The numeric price and the currency are both derived by
                                    // IabUtils from the single formatted price string returned by
                                    // the store.
                                    sku.price = IabUtils.findPrice(sku.formattedPrice);
                                    sku.currency = IabUtils.findCurrency(sku.formattedPrice);
                                    skus.add(sku);

                                    Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "Sku received: " + sku);
                                }
                                catch (JSONException e) {
                                    Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Can't parse json response in Iab_AsynchGetSkus");
                                    // One unparsable entry discards all SKUs read so far.
                                    GooglePlayGetSkusCallback(-1, null);
                                    return;
                                }
                            }
                        }
                    }

                    // Reached only when every batch succeeded; an empty input list gives a success
                    // callback with an empty list.
                    Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Number of product received = " + skus.size());

                    // Notify the Game
                    GooglePlayGetSkusCallback( 0, skus );
                } catch (RemoteException e) {
                    // Remote failures on any batch report -2 with no list.
                    Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Remote Exception in IabGetSkus: " + e.getMessage());
                    GooglePlayGetSkusCallback(-2, null);
                }
            }
        } ).start();

        // Always 0; it only means the thread was started.
        return 0;
    }


    /*************
     * Start Purchase
     *************/
    public static int Iab_PurchaseSku(int p_requestId, String p_skuId, String p_skuType) {
        // Result codes: 0 when the buy screen was launched, the store's nonzero code when it
        // refused, -1 on a remote failure, -2 when the intent could not be sent.
        int returnValue = 0;
        // Saved before the remote call so Iab_onActivityResult can tag the later result with this
        // id.
        mPurchaseRequestId = p_requestId;

        try {
            // The request id, as a decimal string, is sent as the developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(3, Utils.GetGameActivity().getPackageName(),
                    p_skuId, p_skuType, Integer.toString(p_requestId));
            int response = buyIntentBundle.getInt("RESPONSE_CODE");

            if (response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                try {
                    // Launched with REQUEST_GOOGLE_PLAY_PURCHASE so that Iab_onActivityResult can
                    // tell this result apart from other activity results. Zero flags and an empty
                    // fill-in intent are passed.
                    Utils.GetGameActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                            Utils.REQUEST_GOOGLE_PLAY_PURCHASE, new Intent(),
                            0, 0,
                            0);
                }
                catch (IntentSender.SendIntentException e) {
                    Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Iab_PurchaseSku: SendIntentException: " + e.getMessage());
                    returnValue = -2;
                }
            }
            else {
                Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Iab_PurchaseSku response is not 0: " + response);
                returnValue = response;
            }
        } catch (RemoteException e) {
            Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Iab_PurchaseSku: RemoteException: " + e.getMessage());
            returnValue = -1;
        }

        return returnValue;
    }


    /*************
     * Purchase Callback
     *************/
    public static void Iab_onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Iab_onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Other request codes are ignored, so the activity can forward every result here.
        if (requestCode == Utils.REQUEST_GOOGLE_PLAY_PURCHASE) {
            if (data != null) {
                // A missing RESPONSE_CODE extra defaults to 0 and is treated as success.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                if (Activity.RESULT_OK == resultCode) {

                    // Success path: the SKU is built from the purchase JSON and passed with code
                    // 0.
                    if (0 == responseCode) {
                        // Create JSONObject from purchaseData
                        JSONObject jo;
                        try {
                            jo = new JSONObject(purchaseData);
                            // purchaseState is only logged, not checked.
                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Purchase state: " + jo.getString("purchaseState"));

                            Sku sku = new Sku();
                            sku.id = jo.getString("productId");
                            sku.purchaseToken = jo.getString("purchaseToken");
                            sku.orderId = jo.getString("orderId");
                            sku.signature = dataSignature;
                            // The raw JSON and its signature are kept unchanged so the game can
                            // verify the receipt.
                            sku.completeReceipt = purchaseData;

                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Purchased: " + sku.id);
                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "    Token: " + sku.purchaseToken);
                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "    OrderId: " + sku.orderId);
                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "    Signature: " + sku.signature);
                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "    Complete receipt: " + sku.completeReceipt);

                            // Notify the Game
                            GooglePlayBuyCallback(mPurchaseRequestId, responseCode, sku);

                        } catch (JSONException e) {
                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Failed to parse purchase data." + e.getMessage());
                            GooglePlayBuyCallback(mPurchaseRequestId, -1, null);
                        }
                    } else if (purchaseData == null) {
                        Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Purchase fail: response code: " + responseCode);
                        GooglePlayBuyCallback(mPurchaseRequestId, responseCode, null);
                    } else {
                        // Create JSONObject from purchaseData
                        JSONObject jo = null;
                        // Nonzero code with purchase data: the SKU is still built and passed along
                        // with the nonzero code, so the game gets both.
                        try {
                            jo = new JSONObject(purchaseData);

                            Sku sku = new Sku();
                            sku.id = jo.getString("productId");
                            sku.purchaseToken = jo.getString("purchaseToken");
                            sku.orderId = jo.getString("orderId");
                            sku.signature = dataSignature;
                            sku.completeReceipt = purchaseData;

                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Purchased: " + sku.id);
                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "    Token: " + sku.purchaseToken);
                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "    OrderId: " + sku.orderId);
                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "    Signature: " + sku.signature);
                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "    Complete receipt: " + sku.completeReceipt);

                            // Logged as a failure because the code is nonzero, even though the SKU
                            // was parsed.
                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Purchase fail: response code: " + responseCode);
                            GooglePlayBuyCallback(mPurchaseRequestId, responseCode, sku);

                        } catch (JSONException e) {
                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "ResponseCode[" + responseCode + "] Failed to parse purchase data." + e.getMessage());
                            // A parse failure replaces the store's code with -1.
                            GooglePlayBuyCallback(mPurchaseRequestId, -1, null);
                        }
                    }
                } else {
                    // Any result other than RESULT_OK, such as RESULT_CANCELED, becomes -2 with no
                    // SKU.
                    Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Purchase fail: resultCode: " + resultCode);
                    GooglePlayBuyCallback(mPurchaseRequestId, -2, null);
                }
            } else {
                Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Purchase fail: data == null");
                // No result intent also gives -2, the same as a non-OK result.
                GooglePlayBuyCallback(mPurchaseRequestId, -2, null);
            }
        }
    }


    /*************
     * Consume Sku
     *************/
    public static void Iab_consumeSku( final int p_requestId, final String p_skuToken ) {
        // Consumption runs on a new thread; the outcome arrives only through
        // GooglePlayConsumeCallback.
        Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Enter Iab_consumeSku("+p_requestId+", " + p_skuToken + ")");
        new Thread( new Runnable() {
            public void run() {
                try {
                    // The store's response code is passed on unchanged, and the token is echoed
                    // back so the game can match the callback to its item.
                    int response = mService.consumePurchase(3, Utils.GetGameActivity().getPackageName(), p_skuToken);
                    GooglePlayConsumeCallback(p_requestId, response, p_skuToken);
                } catch (RemoteException e) {
                    Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Iab_consumeSku: RemoteException: " + e.getMessage());
                    // A remote failure reports -1 with the same token.
                    GooglePlayConsumeCallback( p_requestId, -1, p_skuToken );
                }
            }
        } ).start();
    }


    /*************
     * Get Purchased Skus
     *************/
    public static int Iab_purchasedSkus() {

        // Returns 0 at once; the owned list arrives through GooglePlayPurchasedSkusCallback.
        new Thread( new Runnable() {
            public void run() {
                try {
                    // Passing null as the continuation token asks for the list from its start; no
                    // later token is read or requested here.
                    Bundle ownedItems = mService.getPurchases(3, Utils.GetGameActivity().getPackageName(), "inapp", null);

                    int response = ownedItems.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        ArrayList<Sku> purchasedSkus = new ArrayList<Sku>();
                        // The item, data and signature lists are parallel and indexed together by
                        // i.
                        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                        Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Already owned product number = " + purchaseDataList.size());

                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            String purchaseData = purchaseDataList.get(i);
                            String signature = null;
                            // When the signature list is absent, each SKU gets a null signature.
                            if (signatureList != null)
                            {
                                signature = signatureList.get(i);
                            }
                            // The id from the item list is only logged; sku.id comes from the
                            // purchase JSON.
                            String skuId = ownedSkus.get(i);

                            // A JSONException on any entry aborts the whole listing and reports -2
                            // through the catch below.
                            JSONObject jo = new JSONObject(purchaseData);
                            Sku sku = new Sku();
                            sku.id = jo.getString("productId");
                            String skuPackageName = jo.getString("packageName");
                            sku.orderId = jo.getString("orderId");
                            sku.purchaseToken = jo.getString("purchaseToken");
                            sku.completeReceipt = purchaseData;
                            // Same fields as a completed purchase, so the game can consume or
                            // verify owned items the same way.
                            sku.signature = signature;

                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Owned product: " + skuId);
                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "    json sku:" + sku.id);
                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "    signature: " + sku.signature);
                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "    skuPackageName: " + skuPackageName);
                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "    skuOrderId: " + sku.orderId);
                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "    skuPurchaseToken: " + sku.purchaseToken);
                            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "data: " + purchaseData);

                            purchasedSkus.add(sku);
                        }

                        // Notify the Game
                        GooglePlayPurchasedSkusCallback(0, purchasedSkus);
                    } else {
                        // Notify the Game
                        GooglePlayPurchasedSkusCallback(response, null);
                    }
                } catch (RemoteException e) {
                    Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Iab_purchasedSkus: RemoteException: " + e.getMessage());
                    GooglePlayPurchasedSkusCallback(-1, null);
                } catch (JSONException e) {
                    Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Iab_purchasedSkus: JSONException: " + e.getMessage());
                    GooglePlayPurchasedSkusCallback(-2, null);
                }
            }
        } ).start();

        // Always 0; only the thread start is reported.
        return 0;
    }


    /*************
     * Activity OnDestroy
     *************/
    public static void IabOnQuit() {
        // Unbinds whenever a connection object exists, even if the service never connected.
        if( mServiceConn != null )
        {
            Utils.GetGameActivity().unbindService(mServiceConn);
            mService = null;
        }
    }

    public static void OnDestroy() {
        // Unlike IabOnQuit, unbinds only when the service is also currently connected.
        if( (mServiceConn != null) && (mService != null) )
        {
            Utils.GetGameActivity().unbindService(mServiceConn);
            mService = null;
        }
    }


    /*************
     * Native callbacks
     *************/
    static native void GooglePlayBuyCallback( int p_requestId, int response, Sku sku );
    /**
     * Implemented in native code. The init callback runs on the main thread from the connection
     * callbacks; the consume, SKU and owned-item callbacks run on worker threads; the buy callback
     * runs on whichever thread forwards the activity result.
     */
    static native void GooglePlayConsumeCallback( int p_requestId, int response, String skuToken );
    static native void GooglePlayGetSkusCallback( int response, ArrayList<Sku> skuList );
    static native void GooglePlayInitCallback( int response );
    static native void GooglePlayPurchasedSkusCallback( int response, ArrayList<Sku> purchasedSkuList );
}
