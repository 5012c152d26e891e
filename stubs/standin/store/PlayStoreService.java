/*
 * Stand-in for the Google Play store's billing service (bound with the action
 * com.android.vending.billing.InAppBillingService.BIND in package com.android.vending). It sells
 * the products of the store catalogue (StoreCatalogue) and keeps the purchases made in this
 * process; a purchase goes through PlayPurchaseActivity, which answers unpaid unless a test set
 * the store to paid. Binding it for that intent is the host's part (the tests, the start example).
 */
package standin.store;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import com.android.vending.billing.IInAppBillingService;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreService extends Service {
    static final int RESULT_OK = 0;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Purchases not consumed yet: purchase token to purchase data (JSON). */
    static final Map<String, JSONObject> owned = new LinkedHashMap<>();

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (ids == null || ids.size() > 20) {
                result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return result;
            }
            ArrayList<String> details = new ArrayList<>();
            for (String id : ids) {
                JSONObject product = StoreCatalogue.product(id);
                if (product != null && product.optString("type").equals(type))
                    details.add(put(new JSONObject(), "productId", id, "type", type, "price", product.optString("price"),
                            "title", product.optString("title"), "description", product.optString("description")).toString());
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            JSONObject product = StoreCatalogue.product(sku);
            int response = RESULT_OK;
            if (product == null || !product.optString("type").equals(type))
                response = RESULT_ITEM_UNAVAILABLE;
            synchronized (owned) {
                for (JSONObject purchase : owned.values())
                    if (purchase.optString("productId").equals(sku))
                        response = RESULT_ITEM_ALREADY_OWNED;
            }
            result.putInt("RESPONSE_CODE", response);
            if (response == RESULT_OK) {
                Intent buy = new Intent(PlayStoreService.this, PlayPurchaseActivity.class)
                        .putExtra("packageName", packageName).putExtra("productId", sku)
                        .putExtra("developerPayload", developerPayload);
                result.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayStoreService.this, 0, buy,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (owned) {
                return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
            }
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (owned) {
                for (JSONObject purchase : owned.values()) {
                    JSONObject product = StoreCatalogue.product(purchase.optString("productId"));
                    if (purchase.optString("packageName").equals(packageName) && product.optString("type").equals(type)) {
                        items.add(purchase.optString("productId"));
                        data.add(purchase.toString());
                        signatures.add("");
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    static JSONObject put(JSONObject object, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2)
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
