/*
 * Bridges the Amazon in-app purchasing library to a native layer. Java entry points start
 * asynchronous requests on PurchasingManager, and one registered observer turns each response into
 * Sku objects and hands them to one of four native callbacks. Iab_Initialization has to run first,
 * because until then no observer exists to receive any response. Purchases share BuyRequestTable
 * with the observer: it maps the library's request id back to the caller's id, and the entry is
 * dropped once the response is reported. Native code receives status 0 for success and -1 for an
 * unhandled outcome, while purchases also use 1 to 3.
 */
package ubisoft.mobile.mobileSDK.Iab.Amazon;

import android.os.Handler;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import ubisoft.mobile.mobileSDK.Iab.IabUtils;
import ubisoft.mobile.mobileSDK.Iab.Sku;
import ubisoft.mobile.mobileSDK.Utils;

public class IabAmazonUtils
{
    /**
     * Filled by Iab_PurchaseSku and emptied one entry at a time by onPurchaseResponse. Hashtable's
     * methods are synchronized.
     */
    static Hashtable<String, Integer>  BuyRequestTable = new Hashtable<String, Integer>();
    /**
     * The observer's constructor reads Utils.GetGameActivity, so Utils.SetGameActivity must
     * already have stored the activity.
     */
    public static void Iab_Initialization()
    {
        PurchasingManager.registerObserver(new MsdkAmazonObserver());
    }

    /* Requests item data for the given skus; the result arrives in onItemDataResponse */
    public static int Iab_AsynchGetSkus(ArrayList<String> p_skuList)
    {
        // Copying into a set gives the library the Set it takes and merges duplicates. For
        // example, ["a","a","b"] requests two items.
        HashSet<String> skuSet = new HashSet<String>();

        for (String s : p_skuList)
        {
            skuSet.add(s);
        }

        Log.v("MSDK", "Iab_AsynchGetSkus: initiateItemDataRequest");

        PurchasingManager.initiateItemDataRequest(skuSet);

        // Always returns 0, because the real outcome is reported only through
        // AmazonGetSkusCallback.
        return 0;
    }

    public static int Iab_purchasedSkus()
    {
        // Offset.BEGINNING asks for every receipt from the start of the history. Results arrive in
        // onPurchaseUpdatesResponse, and this method always returns 0.
        PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);

        return 0;
    }

    public static int Iab_PurchaseSku(int p_requestId, String p_skuId)
    {
        String amazonBuyReqId = PurchasingManager.initiatePurchaseRequest(p_skuId);

        // Keyed by the library's id, so that onPurchaseResponse can recover p_requestId when the
        // result arrives.
        BuyRequestTable.put(amazonBuyReqId, p_requestId);

        return 0;
    }

    //function implemented in the native layer

    static native void AmazonInitCallback(String userId);

    static native void AmazonBuyCallback(int requestId, int status, Sku sku);

    static native void AmazonGetSkusCallback(int status, ArrayList<Sku> skus);

    static native void AmazonPurchasedSkusCallback(int status, ArrayList<Sku> skus);

    private static class MsdkAmazonObserver extends BasePurchasingObserver
    {
        /**
         * Static flag shared with the delayed timeout check. It is cleared in onSdkAvailable and
         * set when a user id response arrives.
         */
        static boolean UserIdFound = false;

        public MsdkAmazonObserver()
        {
            super(Utils.GetGameActivity());
        }

        @Override
        public void onSdkAvailable(boolean isSandboxMode)
        {
            Log.v("MSDK", "onSdkAvailable(" + isSandboxMode + ")");
            PurchasingManager.initiateGetUserIdRequest();
            UserIdFound = false;
            // Schedules a 30-second check on the calling thread's looper. If no user id response
            // has arrived by then, native code gets a null user id. If a response arrives first,
            // only that id is reported.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!UserIdFound)
                    {
                        // if userid not found in 30 seconds, callback to user.
                        IabAmazonUtils.AmazonInitCallback(null);
                    }
                }
            }, 3 * 10 * 1000); // milliseconds
        }

        @Override
        public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse)
        {
            UserIdFound = true;
            // The user id is passed through unchanged, and the flag set above suppresses the
            // timeout callback.
            IabAmazonUtils.AmazonInitCallback(getUserIdResponse.getUserId());
        }

        public void onItemDataResponse(final ItemDataResponse itemDataResponse)
        {
            Log.v("MSDK", "onItemDataResponse: " + itemDataResponse.getItemData().size());
            final ArrayList<Sku> skus = new ArrayList<Sku>();

            for (Map.Entry<String, Item> e : itemDataResponse.getItemData().entrySet())
            {
                Sku sku = new Sku();
                sku.id = e.getKey();
                sku.description = e.getValue().getDescription();
                sku.title = e.getValue().getTitle();

                Item.ItemType itemType = e.getValue().getItemType();
                // Maps library item types to SDK types: CONSUMABLE becomes Consumable, ENTITLED
                // becomes Managed, and SUBSCRIPTION becomes Subscription.
                switch (itemType)
                {
                    case CONSUMABLE:
                    {
                        sku.type = Sku.SkuType.Consumable;
                        break;
                    }
                    case ENTITLED:
                    {
                        sku.type = Sku.SkuType.Managed;
                        break;
                    }
                    case SUBSCRIPTION:
                    {
                        sku.type = Sku.SkuType.Subscription;
                        break;
                    }
                    default:
                    {
                        Log.e("MSDK", "onItemDataResponse: case not handled for item type");
                        IabAmazonUtils.AmazonGetSkusCallback(-1, null);
                    }
                }

                // The displayed price string is kept as is and also split by IabUtils into a
                // numeric price and a currency. Receipt fields stay null because item data carries
                // no purchase.
                sku.formattedPrice = e.getValue().getPrice();
                sku.price = IabUtils.findPrice(e.getValue().getPrice());
                sku.currency = IabUtils.findCurrency(e.getValue().getPrice());
                sku.completeReceipt = null;
                sku.orderId = null;
                sku.purchaseToken = null;

                skus.add(sku);
            }

            IabAmazonUtils.AmazonGetSkusCallback(0, skus);
        }

        public void onPurchaseResponse(PurchaseResponse p_purchaseResponse)
        {
            Log.v("MSDK", "onPurchaseResponse: status(" + p_purchaseResponse.getPurchaseRequestStatus().ordinal() + ")");

            final Sku purchasedSku = new Sku();

            // A response may carry no receipt, and then id and purchaseToken stay unset in the Sku
            // sent to native code.
            if (p_purchaseResponse.getReceipt() != null)
            {
                purchasedSku.id = p_purchaseResponse.getReceipt().getSku();
                purchasedSku.purchaseToken = p_purchaseResponse.getReceipt().getPurchaseToken();
            }

            Integer msdkReqId = BuyRequestTable.get(p_purchaseResponse.getRequestId());

            // An unknown request id, or a stored id of 0, is logged and reported as request id 0.
            if (msdkReqId == null || msdkReqId == 0)
            {
                Log.e("MSDK", "amazon onPurchaseResponse BuyRequestTable doesn't contain the request id: " + p_purchaseResponse.getRequestId());
                msdkReqId = 0;
            }

            // Native status codes: SUCCESSFUL gives 0, FAILED 1, INVALID_SKU 2 and
            // ALREADY_ENTITLED 3. Any other status gives -1 with a null sku.
            switch (p_purchaseResponse.getPurchaseRequestStatus())
            {
                case SUCCESSFUL:
                {
                    IabAmazonUtils.AmazonBuyCallback(msdkReqId, 0, purchasedSku);
                    break;
                }
                case FAILED:
                {
                    IabAmazonUtils.AmazonBuyCallback(msdkReqId, 1, purchasedSku);
                    break;
                }
                case INVALID_SKU:
                {
                    IabAmazonUtils.AmazonBuyCallback(msdkReqId, 2, purchasedSku);
                    break;
                }
                case ALREADY_ENTITLED:
                {
                    IabAmazonUtils.AmazonBuyCallback(msdkReqId, 3, purchasedSku);
                    break;
                }
                default:
                {
                    Log.e("MSDK", "default case reached in Amazon IAP onPurchaseResponse");
                    IabAmazonUtils.AmazonBuyCallback(msdkReqId, -1, null);
                    break;
                }
            }

            // Removed after the callback so the table holds only outstanding purchases. Removing a
            // key that is absent has no effect.
            IabAmazonUtils.BuyRequestTable.remove(p_purchaseResponse.getRequestId());
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse p_purchaseUpdatesResponse)
        {
            Log.v("MSDK", "onPurchaseUpdatesResponse: receipts(" + p_purchaseUpdatesResponse.getReceipts().size() + ")");
            // Only the SUCCESSFUL status produces a list, and each receipt becomes a Sku with just
            // id and purchaseToken set. Any other status reports -1 with a null list.
            if (p_purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL)
            {
                ArrayList<Sku> result = new ArrayList<Sku>();

                for (Receipt rcp : p_purchaseUpdatesResponse.getReceipts())
                {
                    Sku sk = new Sku();
                    sk.id = rcp.getSku();
                    sk.purchaseToken = rcp.getPurchaseToken();
                    result.add(sk);
                }

                IabAmazonUtils.AmazonPurchasedSkusCallback(0, result);
            }
            else
            {
                IabAmazonUtils.AmazonPurchasedSkusCallback(-1, null);
            }
        }
    }
}
