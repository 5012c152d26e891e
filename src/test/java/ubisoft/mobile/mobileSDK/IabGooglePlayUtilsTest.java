package ubisoft.mobile.mobileSDK;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import engine.EngineLog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import standin.store.PlayPurchaseActivity;
import standin.store.PlayStoreService;
import standin.store.StoreCatalogue;
import ubisoft.mobile.mobileSDK.Iab.GooglePlay.IabGooglePlayUtils;
import ubisoft.mobile.mobileSDK.Iab.Sku;

@RunWith(RobolectricTestRunner.class)
public class IabGooglePlayUtilsTest {
    @After
    public void endProcess() throws Exception {
        GameActivityStart.endProcess();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void playBillingAnswersTheEngineWithEachRequestsId() throws Exception {
        Activity activity = GameActivityStart.start();
        // The host's part: the Play store's billing service answers the store's bind intent.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", PlayStoreService.class.getName()),
                Robolectric.setupService(PlayStoreService.class).onBind(null));

        IabGooglePlayUtils.Iab_Initialization();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GooglePlayInitCallback(0)", EngineLog.await("GooglePlayInitCallback", 0).toString());

        // Clearing before each step lets await find this step's callback and not an older one of
        // the same name.
        EngineLog.clear();
        // Three ids ask for products and two come back; coins_large is second, with its price and
        // currency split into 4.99 and €.
        IabGooglePlayUtils.Iab_AsynchGetSkus(new ArrayList<>(Arrays.asList("coins_small", "coins_large", "season_pass")));
        EngineLog.Call products = EngineLog.await("GooglePlayGetSkusCallback", 15000);
        List<Sku> skus = (List<Sku>) products.args[1];
        assertEquals(0, products.args[0]);
        assertEquals(2, skus.size());
        assertEquals("coins_large 4.99 €", skus.get(1).id + " " + skus.get(1).price + " " + skus.get(1).currency);

        // A return of 0 only means the purchase screen was requested; the result comes later
        // through GooglePlayBuyCallback, here 6 with no Sku while purchases fail.
        assertEquals(0, IabGooglePlayUtils.Iab_PurchaseSku(41, "coins_small", "inapp"));
        buyAsTheUserWould(activity);
        assertEquals("GooglePlayBuyCallback(41, 6, null)", EngineLog.await("GooglePlayBuyCallback", 0).toString());

        StoreCatalogue.setPaid(true);
        try {
            assertEquals(0, IabGooglePlayUtils.Iab_PurchaseSku(42, "all_tracks", "inapp"));
            buyAsTheUserWould(activity);
            EngineLog.Call bought = EngineLog.await("GooglePlayBuyCallback", 0);
            Sku purchase = (Sku) bought.args[2];
            assertEquals("42 0 all_tracks", bought.args[0] + " " + bought.args[1] + " " + purchase.id);
            // Buying an id that is already owned returns 7 straight away, with no screen.
            assertEquals(7, IabGooglePlayUtils.Iab_PurchaseSku(43, "all_tracks", "inapp"));

            EngineLog.clear();
            IabGooglePlayUtils.Iab_purchasedSkus();
            List<Sku> owned = (List<Sku>) EngineLog.await("GooglePlayPurchasedSkusCallback", 15000).args[1];
            assertEquals(purchase.purchaseToken, owned.get(0).purchaseToken);

            // Consuming echoes request 44, result 0 and the token that was consumed.
            IabGooglePlayUtils.Iab_consumeSku(44, purchase.purchaseToken);
            assertEquals("GooglePlayConsumeCallback(44, 0, " + purchase.purchaseToken + ")",
                    EngineLog.await("GooglePlayConsumeCallback", 15000).toString());
        } finally {
            StoreCatalogue.setPaid(false);
        }

        // Quitting leaves exactly one unbound connection, the billing service's.
        IabGooglePlayUtils.IabOnQuit();
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    /** The store's purchase screen runs; the game hands its result to the engine, which hands it on. */
    private static void buyAsTheUserWould(Activity game) throws Exception {
        EngineLog.clear();
        // The purchase intent the game last launched for a result; sending it starts the store
        // screen, which the application then reports as its next started activity.
        ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
        request.send();
        Intent screen = shadowOf(game.getApplication()).getNextStartedActivity();
        ActivityController<PlayPurchaseActivity> store = Robolectric.buildActivity(PlayPurchaseActivity.class, screen).setup();
        // The store screen's result code and intent go back to the game under the original request
        // code.
        shadowOf(game).callOnActivityResult(request.requestCode, shadowOf(store.get()).getResultCode(),
                shadowOf(store.get()).getResultIntent());
        EngineLog.Call result = EngineLog.await("onNativeResult", 0);
        // The test plays the engine here, passing the logged request code, result and intent back
        // to the billing layer.
        IabGooglePlayUtils.Iab_onActivityResult((Integer) result.args[0], (Integer) result.args[1], (Intent) result.args[2]);
    }
}
