package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import engine.EngineLog;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeChatDialogTest {

    @Before
    public void newProcess() throws Exception {
        GameJobTestSupport.newProcess();
    }

    @After
    public void endProcess() throws Exception {
        GameJobTestSupport.endProcess();
    }

    @Test
    public void backWithTheShareDialogOpenClosesItAndReportsTheShareAsNotPosted() {
        CustomNativeActivity activity = Robolectric.buildActivity(CustomNativeActivity.class).setup().get();
        EngineLog.clear();

        WeChatPlugin.setDialogOpenStatus(true);
        assertTrue(WeChatPlugin.isDialogOpened());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(WeChatPlugin.isDialogOpened());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(List.of("onSinaWeiboPosted(false)", "onBackKeyDown()", "onBackKeyUp()", "onBackKeyDown()"),
                EngineLog.calls().stream().filter(c -> c.startsWith("onSinaWeiboPosted") || c.startsWith("onBackKey")).toList());
    }
}
