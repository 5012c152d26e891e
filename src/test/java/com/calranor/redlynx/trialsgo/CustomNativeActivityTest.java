/*
 * Drives CustomNativeActivity through Robolectric and checks, through the engine log, the one-time
 * engine start-up, the splash timeout, and lifecycle, focus and activity results in order. It also
 * checks keyboard, gamepad and external controller input as engine key codes, the hidden text
 * field's hand-off, the release of listeners on finishNative, and the friends list from the
 * account callback.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bda.controller.Controller;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

import engine.EngineLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

public class CustomNativeActivityTest extends GameJobTestSupport {

    /**
     * True when the base class's receivers lookup finds any registered receiver for the action.
     */
    private static boolean hasReceiverFor(String action) {
        return !receivers(action).isEmpty();
    }

    @Test
    public void startHandsTheActivityToTheEngineOnceHidesTheSplashAndARecreatedActivityResumes() throws Exception {
        ActivityController<CustomNativeActivity> controller = startGame();
        CustomNativeActivity activity = controller.get();

        // The engine's initActiviy is called once, with this activity itself.
        assertEquals(1, EngineLog.calls("initActiviy").size());
        assertSame(activity, EngineLog.calls("initActiviy").get(0).args[0]);
        // initMSDK arrives later, so it is awaited for up to 15 s rather than read at once.
        assertNotNull(EngineLog.await("initMSDK", 15000));
        assertSame(activity, CustomNativeActivity.getNativeActivity());
        assertTrue(hasReceiverFor(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        assertTrue(hasReceiverFor(ConnectivityManager.CONNECTIVITY_ACTION));

        View splash = activity.findViewById(R.id.splashscreen);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // The splash hides after at most 2.5 s of main-looper time.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, splash.getVisibility());

        controller.pause().stop().destroy();
        EngineLog.clear();
        ActivityController<CustomNativeActivity> again = Robolectric.buildActivity(CustomNativeActivity.class).create();
        // A new activity created after the first is destroyed only resumes the engine; create
        // makes no second initActiviy or initMSDK call.
        assertEquals(List.of("onResumeHandle()"), engineCalls("initActiviy", "initMSDK", "onResumeHandle"));
        // The dialog-close receiver is registered again for the new instance.
        assertTrue(hasReceiverFor(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        again.start().resume().visible();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, again.get().findViewById(R.id.splashscreen).getVisibility());
    }

    @Test
    public void lifecycleFocusAndResultsReachTheEngineInOrder() {
        ActivityController<CustomNativeActivity> controller = startGame();
        CustomNativeActivity activity = controller.get();
        EngineLog.clear();

        controller.pause().stop();
        controller.restart().resume();
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        Intent data = new Intent().putExtra("k", "v");
        activity.startActivityForResult(new Intent("some.ACTION"), 1000);
        // The request code 1000 and the result code 10001 reach onNativeResult unchanged, together
        // with the data intent.
        shadowOf(activity).receiveResult(new Intent("some.ACTION"), 10001, data);

        // Pause then stop, restart then resume; losing focus maps to onPauseHandle and regaining
        // it to onResumeHandle.
        assertEquals(List.of("onPauseHandle()", "onNativeStop()", "onNativeRestart()", "onResumeHandle()",
                "onPauseHandle()", "onResumeHandle()", "onNativeResult(1000, 10001, " + data + ")"),
                engineCalls("onPauseHandle", "onResumeHandle", "onNativeStop", "onNativeRestart", "onNativeResult"));
    }

    @Test
    public void keysGamepadAndControllerReachTheEngineWithTheirCodes() {
        CustomNativeActivity activity = startGame().get();
        EngineLog.clear();

        int[] codes = {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_VOLUME_UP};
        // Down events in order: the second BACK down adds no call, and BUTTON_B and VOLUME_UP add
        // none on the default model.
        for (int code : codes)
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        // Among the up events, BACK and R1 (code 103) are reported and BUTTON_B is not.
        for (int code : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_B})
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // With this model string set, volume keys reach the engine as volume calls.
        ShadowBuild.setModel("KFTT");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));

        Controller moga = Controller.getInstance(activity);
        // Sent before the controller reports connected, so it adds no call.
        moga.deliver(new com.bda.controller.KeyEvent(KeyEvent.KEYCODE_DPAD_UP, com.bda.controller.KeyEvent.ACTION_DOWN));
        moga.deliver(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_CONNECTED));
        assertTrue(activity.getIsControllerConnected());
        moga.deliver(new com.bda.controller.KeyEvent(KeyEvent.KEYCODE_DPAD_UP, com.bda.controller.KeyEvent.ACTION_DOWN));
        moga.deliver(new com.bda.controller.KeyEvent(KeyEvent.KEYCODE_DPAD_UP, com.bda.controller.KeyEvent.ACTION_UP));
        // A motion with -1 as its third value is reported as releases of 19 and 20 and a press of
        // 21, the DPAD up, down and left codes.
        moga.deliver(new MotionEvent(0f, 0f, -1f, 0f));

        // The codes are Android key codes: 21 is DPAD_LEFT, 96 BUTTON_A, 102 BUTTON_L1 and 19
        // DPAD_UP.
        assertEquals(List.of("onBackKeyDown()", "onControllerDown(21)", "onControllerDown(96)", "onControllerDown(102)",
                "onBackKeyUp()", "onControllerUp(103)", "onVolumeKeyDown()", "onVolumeKeyUp()",
                "onControllerDown(19)", "onControllerUp(19)",
                "onControllerUp(19)", "onControllerUp(20)", "onControllerDown(21)"),
                engineCalls("onBackKeyDown", "onBackKeyUp", "onVolumeKeyDown", "onVolumeKeyUp", "onControllerDown", "onControllerUp"));
    }

    @Test
    public void showEditTextTakesTextAndSendsItOnTheImeActionOrEnter() {
        CustomNativeActivity activity = startGame().get();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        EditText edit = activity.findViewById(R.id.editText1);
        android.view.ViewGroup frame = (android.view.ViewGroup) edit.getParent();
        // The text field is drawn before the GL view in the same frame, so the GL view covers it.
        assertTrue(frame.indexOfChild(edit) < frame.indexOfChild(activity.findViewById(R.id.gl2View))); // out of sight

        activity.showEditText();
        assertTrue(edit.isFocusableInTouchMode());
        // The soft keyboard is shown after a delay of at most 200 ms.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        edit.setText("rider one");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The IME done action sends the text and hides the keyboard.
        assertFalse(shadowOf(imm).isSoftInputVisible());

        activity.showEditText();
        edit.setText("rider two");
        // Enter sends the text just as the IME action does.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        assertEquals(List.of("getEditableText(rider one)", "getEditableText(rider two)"), engineCalls("getEditableText"));
    }

    @Test
    public void finishNativeReleasesTheControllerAndAccountReceiversAndFinishes() {
        CustomNativeActivity activity = startGame().get();
        Controller moga = Controller.getInstance(activity);
        moga.deliver(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_CONNECTED));
        EngineLog.clear();

        activity.finishNative();

        assertTrue(activity.isFinishing());
        moga.deliver(new com.bda.controller.KeyEvent(KeyEvent.KEYCODE_DPAD_UP, com.bda.controller.KeyEvent.ACTION_DOWN));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("UplayUserDidLogout"));
        ShadowLooper.idleMainLooper();
        // finishNative also removes the observer on the auto-rotate setting.
        assertTrue(shadowOf(activity.getContentResolver())
                .getContentObservers(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)).isEmpty());
        // Controller input and the logout broadcast sent after finishNative reach no engine call.
        assertEquals(List.of(), engineCalls("onControllerDown", "onLogout"));
    }

    @Test
    public void friendsFromTheAccountSdkReachTheEngineAsNameThenId() {
        CustomNativeActivity activity = startGame().get();
        EngineLog.clear();
        HashMap<String, Object> friend = new HashMap<>();
        friend.put("UbiAccountUsernameTo", "rider");
        friend.put("UbiAccountIdTo", "id-7");
        friend.put("Relation", 3);
        HashMap<String, Object> pending = new HashMap<>(friend);
        pending.put("UbiAccountUsernameTo", "asked");
        pending.put("Relation", 1);

        // Only the entry with Relation 3 is reported, as name then id; the entry with Relation 1
        // is skipped, and one completion call follows.
        activity.onResult(new ArrayList<>(List.of(friend, pending)));

        assertEquals(List.of("friendsRetrieved(rider, id-7)", "friendsQueryCompleted()"),
                engineCalls("friendsRetrieved", "friendsQueryCompleted"));
    }
}
