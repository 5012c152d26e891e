package com.seldato;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.seldato.client.createAccount.AccountInfoError;
import com.seldato.general.UplayData;
import com.seldato.services.CreateAccountService;
import com.seldato.services.WinService;
import com.seldato.services.responses.CreateAccountServiceResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import standin.server.StandInServer;

/** Test helper: the account servers' stand-in, SDK set-up, sign-up, and waiting on async replies. */
final class StandIn {
    static final String GENOME = "YOUR_UPLAY_GAME_GENOME_ID";

    private StandIn() {
    }

    /** Starts the stand-in and configures the SDK as the game does (PROD, ANDROID, TFR). */
    static void setUp() throws Exception {
        StandInServer.start();
        UplayData.INSTANCE.init(RuntimeEnvironment.getApplication(), "PROD", GENOME, "ANDROID", "TFR");
        UplayData.INSTANCE.setContext(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until condition holds (async replies arrive there), 30 s at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A new account through the SDK's sign-up call (N8); returns the session fields it got. */
    static Map<String, Object> signUp(String email, String username, String password) throws InterruptedException {
        CreateAccountService service = new CreateAccountService();
        AtomicReference<Map<String, Object>> result = new AtomicReference<>();
        service.setCreateAccountServiceCallback(new CreateAccountServiceResponse() {
            @Override
            public void onValidationTaskComplete(String methodName, ArrayList<AccountInfoError> array) {
            }

            @Override
            public void onCreateAccountTaskComplete(String methodName, Map<String, Object> params) {
                result.set(params == null ? new HashMap<>() : params);
            }
        });
        service.createAccount(service.buildCreateAccountParamters(email, username, password, "US", "25",
                "legal-2014-01", "false", "false"));
        await(() -> result.get() != null);
        assertTrue("sign-up failed", result.get().containsKey("userId"));
        return result.get();
    }

    /** Whether the stand-in reports the TFR action code completed on ANDROID for the stored user (N22). */
    static boolean completed(String code) {
        List<HashMap<String, Object>> actions = new WinService("ANDROID", "TFR").getWinData("Actions",
                InGameSharedMethods.getUserGUID(), InGameSharedMethods.getUserToken(), true, false);
        for (HashMap<String, Object> action : actions)
            if (action.get("Code").equals(code))
                for (Object platform : (List<?>) action.get("Platforms"))
                    if ("ANDROID".equals(((Map<?, ?>) platform).get("PlatformCode")))
                        return "true".equals(((Map<?, ?>) platform).get("Completed"));
        throw new AssertionError("no action " + code);
    }

    static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime() % 1000000000L, 36);
    }
}
