/*
 * Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing), which no registry serves:
 * the Amazon app store as the app sees it. It sells the products of the store catalogue
 * (standin.store.StoreCatalogue, the same file as the Google Play stand-in), knows the device's
 * store user by an id made on first use and kept in the store's preferences, and keeps the
 * entitlements bought in this process. Every request is answered later, on the main thread,
 * through the registered observer. Purchases answer FAILED (unpaid) unless a test set the store
 * to paid.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONObject;
import standin.store.StoreCatalogue;

public final class PurchasingManager {
    private static BasePurchasingObserver observer;
    private static final Set<Receipt> entitlements = new LinkedHashSet<>();

    private PurchasingManager() {
    }

    public static void registerObserver(BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        answer(() -> purchasingObserver.onSdkAvailable(true));
    }

    public static String initiateGetUserIdRequest() {
        String requestId = UUID.randomUUID().toString();
        SharedPreferences store = observer.getContext().getSharedPreferences("standin_amazon_store", Context.MODE_PRIVATE);
        if (!store.contains("userId"))
            store.edit().putString("userId", "amzn1.account." + UUID.randomUUID()).commit();
        String userId = store.getString("userId", null);
        answer(() -> observer.onGetUserIdResponse(new GetUserIdResponse(requestId, userId)));
        return requestId;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        String requestId = UUID.randomUUID().toString();
        Map<String, Item> items = new HashMap<>();
        for (String sku : skus) {
            JSONObject product = StoreCatalogue.product(sku);
            if (product != null)
                items.put(sku, new Item(sku, Item.ItemType.valueOf(product.optString("amazonType")),
                        product.optString("price"), product.optString("title"), product.optString("description")));
        }
        answer(() -> observer.onItemDataResponse(new ItemDataResponse(requestId, items)));
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        String requestId = UUID.randomUUID().toString();
        JSONObject product = StoreCatalogue.product(sku);
        PurchaseResponse.PurchaseRequestStatus status;
        Receipt receipt = null;
        synchronized (entitlements) {
            if (product == null) {
                status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
            } else if (entitled(sku)) {
                status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
            } else if (!StoreCatalogue.isPaid()) {
                status = PurchaseResponse.PurchaseRequestStatus.FAILED;
            } else {
                Item.ItemType type = Item.ItemType.valueOf(product.optString("amazonType"));
                receipt = new Receipt(sku, type, UUID.randomUUID().toString());
                if (type != Item.ItemType.CONSUMABLE)
                    entitlements.add(receipt);
                status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
            }
        }
        PurchaseResponse response = new PurchaseResponse(requestId, status, receipt);
        answer(() -> observer.onPurchaseResponse(response));
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        String requestId = UUID.randomUUID().toString();
        Set<Receipt> receipts;
        synchronized (entitlements) {
            receipts = new LinkedHashSet<>(entitlements);
        }
        answer(() -> observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts)));
        return requestId;
    }

    private static boolean entitled(String sku) {
        for (Receipt receipt : entitlements)
            if (receipt.getSku().equals(sku))
                return true;
        return false;
    }

    private static void answer(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }
}
