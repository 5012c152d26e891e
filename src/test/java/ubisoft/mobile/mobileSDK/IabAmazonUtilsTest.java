package ubisoft.mobile.mobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import engine.EngineLog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.store.StoreCatalogue;
import ubisoft.mobile.mobileSDK.Iab.Amazon.IabAmazonUtils;
import ubisoft.mobile.mobileSDK.Iab.Sku;

@RunWith(RobolectricTestRunner.class)
public class IabAmazonUtilsTest {
    @After
    public void endProcess() throws Exception {
        GameActivityStart.endProcess();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void amazonBillingAnswersTheEngine() throws Exception {
        Activity activity = GameActivityStart.start();
        // Drops the calls logged while the game started, so each await sees only this test's
        // calls.
        EngineLog.clear();

        IabAmazonUtils.Iab_Initialization();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(String.valueOf(EngineLog.await("AmazonInitCallback", 0).args[0]).startsWith("amzn1.account."));

        // Of the two ids only all_tracks is returned; the purchase of coins_small, made before
        // paid is set, answers request 51 with 1.
        IabAmazonUtils.Iab_AsynchGetSkus(new ArrayList<>(Arrays.asList("all_tracks", "unknown")));
        IabAmazonUtils.Iab_PurchaseSku(51, "coins_small");
        shadowOf(Looper.getMainLooper()).idle();
        List<Sku> skus = (List<Sku>) EngineLog.await("AmazonGetSkusCallback", 0).args[1];
        assertEquals("all_tracks Managed 1.99 US$", skus.get(0).id + " " + skus.get(0).type + " " + skus.get(0).price + " " + skus.get(0).currency);
        assertEquals(1, skus.size());
        EngineLog.Call failed = EngineLog.await("AmazonBuyCallback", 0);
        assertEquals("51 1", failed.args[0] + " " + failed.args[1]);

        StoreCatalogue.setPaid(true);
        try {
            IabAmazonUtils.Iab_PurchaseSku(52, "all_tracks");
            shadowOf(Looper.getMainLooper()).idle();
            EngineLog.Call bought = EngineLog.await("AmazonBuyCallback", 0);
            assertEquals("52 0 all_tracks", bought.args[0] + " " + bought.args[1] + " " + ((Sku) bought.args[2]).id);
            // A second purchase of the same id answers 3, and the owned list holds the first
            // purchase's token.
            IabAmazonUtils.Iab_PurchaseSku(53, "all_tracks");
            IabAmazonUtils.Iab_purchasedSkus();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, EngineLog.await("AmazonBuyCallback", 0).args[1]);
            EngineLog.Call owned = EngineLog.await("AmazonPurchasedSkusCallback", 0);
            assertEquals(0, owned.args[0]);
            assertEquals(((Sku) bought.args[2]).purchaseToken, ((List<Sku>) owned.args[1]).get(0).purchaseToken);
        } finally {
            StoreCatalogue.setPaid(false);
        }
    }
}
