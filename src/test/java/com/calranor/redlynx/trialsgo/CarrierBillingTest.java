/*
 * Checks that MultiPay picks its carrier from the SIM's subscriber id and routes each pay call
 * through that carrier's billing SDK. Every outcome must reach the engine's onPaymentResult, and
 * the chosen carrier and transaction status must reach the tracking calls.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;
import cn.cmgame.billing.api.GameInterface;
import cn.com.ixnobex.tools.MultiPay;
import cn.egame.terminal.paysdk.EgamePay;
import com.unicom.dcLoader.Utils;
import engine.EngineLog;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import standin.server.TrackingHost;

public class CarrierBillingTest extends GameJobTestSupport {
    private CustomNativeActivity activity;
    private ShadowTelephonyManager sim;

    /**
     * The phone-state permission is granted before start so the carrier can be read from the SIM.
     * Tracking records are cleared so the await below sees only this test's record.
     */
    @Before
    public void startWithPhoneState() {
        TrackingHost.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity = startGame().get();
        sim = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        GITracker.init(activity);
    }

    /** The engine's payment results: "status/itemId/signature" per onPaymentResult call. */
    private static String results() {
        StringBuilder out = new StringBuilder();
        for (EngineLog.Call c : EngineLog.calls("onPaymentResult"))
            out.append(c.args[0]).append('/').append(c.args[1]).append('/').append(c.args[2]).append(' ');
        // Entries are joined by spaces and trimmed; no calls give an empty string.
        return out.toString().trim();
    }

    /** The purchase source UMeng was last given. */
    private static String purchaseSource() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UMengTracker");
        // Returns the last log under the tag; with no log at all, the get fails with an index
        // error.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void theSimsCarrierPaysThroughItsSdkAndTheEngineGetsEachOutcome() throws Exception {
        // Started with no SIM: the no-SIM toast, and the fallback carrier.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(MultiPay.CARRIER_ALIPAY, MultiPay.carrier);

        // Changing the subscriber id changes the carrier that getCarrier reports, and the tracker
        // logs it as the purchase source.
        sim.setSubscriberId("460001234567890");
        assertEquals(MultiPay.CARRIER_CMCC, MultiPay.getCarrier());
        assertEquals(purchaseSource(), "purchase source " + MultiPay.CARRIER_CMCC);
        assertEquals(6, CustomNativeActivity.getPrice(13));
        MultiPay.pay(13, "", "gems.13");
        GameInterface.nextRequestPaid = true;
        MultiPay.pay(12, "", "gems.12");
        // An unpaid request ends as 2/3 and one flagged as paid ends as 2/0, each with its product
        // string last.
        assertEquals("2/3/gems.13 2/0/gems.12", results());

        // The transaction status MultiPay sets is what the next transaction record carries.
        GITracker.setTransactionStatus(2);
        MultiPay.pay(0, "", "coins.0");
        GITracker.transaction("", 0);
        List<TrackingHost.Record> records = TrackingHost.await(1, 20000);
        // Although 2 was set first, the pay in between leaves the record with 0.
        assertTrue(records.get(0).body, records.get(0).body.contains("\"ist\":0"));

        EngineLog.clear();
        sim.setSubscriberId("460061234567890");
        assertEquals(MultiPay.CARRIER_UNICOM, MultiPay.getCarrier());
        // Item 15 costs 3 under this carrier.
        assertEquals(3, MultiPay.getPrice(15));
        MultiPay.pay(15, "", "bundle.15");
        Utils.nextPaymentPaid = true;
        MultiPay.pay(15, "", "bundle.15b");

        sim.setSubscriberId("460031234567890");
        assertEquals(MultiPay.CARRIER_TELCOM, MultiPay.getCarrier());
        assertEquals(purchaseSource(), "purchase source " + MultiPay.CARRIER_TELCOM);
        MultiPay.pay(1, "", "coins.1");
        EgamePay.nextPaymentPaid = true;
        MultiPay.pay(1, "", "coins.1b");
        // Item 17 adds no result: five pays below produce only four results.
        MultiPay.pay(17, "", "none.17");
        assertEquals("2/3/bundle.15 2/0/bundle.15b 2/3/coins.1 2/0/coins.1b", results());
        // Still only the no-SIM toast from start; no pay shows another.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
