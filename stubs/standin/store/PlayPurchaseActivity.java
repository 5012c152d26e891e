/*
 * Stand-in for the Google Play store's purchase screen, started through the BUY_INTENT that
 * PlayStoreService hands out. It shows nothing: unpaid (the default) it answers RESULT_OK with
 * response 6 (error: payment declined) and no purchase; when a test set the store to paid, it
 * records the purchase and answers it as the store does (INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE).
 */
package standin.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import java.util.UUID;
import org.json.JSONObject;

public class PlayPurchaseActivity extends Activity {
    static final int RESULT_ERROR = 6;
    private static int orders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        if (!StoreCatalogue.isPaid()) {
            result.putExtra("RESPONSE_CODE", RESULT_ERROR);
        } else {
            Intent buy = getIntent();
            JSONObject purchase;
            synchronized (PlayStoreService.owned) {
                purchase = PlayStoreService.put(new JSONObject(), "orderId", "standin." + (++orders),
                        "packageName", buy.getStringExtra("packageName"), "productId", buy.getStringExtra("productId"),
                        "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                        "developerPayload", buy.getStringExtra("developerPayload"),
                        "purchaseToken", UUID.randomUUID().toString());
                PlayStoreService.owned.put(purchase.optString("purchaseToken"), purchase);
            }
            result.putExtra("RESPONSE_CODE", PlayStoreService.RESULT_OK);
            result.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
            result.putExtra("INAPP_DATA_SIGNATURE", "");
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
