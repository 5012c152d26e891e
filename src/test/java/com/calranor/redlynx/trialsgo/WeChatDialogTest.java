/*
 * Checks that pressing back while WeChatPlugin's share dialog is marked open closes the dialog and
 * reports onSinaWeiboPosted(false) to the engine. It also checks that every back key event still
 * reaches the engine, both before and after the dialog is closed.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import engine.EngineLog;
import java.util.List;
import org.junit.Test;

public class WeChatDialogTest extends GameJobTestSupport {

    @Test
    public void backWithTheShareDialogOpenClosesItAndReportsTheShareAsNotPosted() {
        CustomNativeActivity activity = startGame().get();
        // Clearing the engine log after start leaves only the calls made by the key presses below.
        EngineLog.clear();

        WeChatPlugin.setDialogOpenStatus(true);
        assertTrue(WeChatPlugin.isDialogOpened());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(WeChatPlugin.isDialogOpened());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        // The failed-post report comes before the first onBackKeyDown, and all three key events
        // are forwarded to the engine.
        assertEquals(List.of("onSinaWeiboPosted(false)", "onBackKeyDown()", "onBackKeyUp()", "onBackKeyDown()"),
                engineCalls("onSinaWeiboPosted", "onBackKeyDown", "onBackKeyUp"));
    }
}
