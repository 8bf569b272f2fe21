/*
 * Robolectric tests of the debug Custom and Push plug-ins: when the Custom result reaches the
 * listener, and that Push toasts wait for the main thread.
 */
package com.cocos.sdkhub.framework.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cocos.sdkhub.framework.wrapper.CustomWrapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void customDebugDeliversItsResultOnceOneSecondLater() {
        List<String> results = new ArrayList<>();
        CustomWrapper.setOnCustomResultListener((plugin, code, msg) -> results.add(code + " " + msg));
        CustomDebug plugin = new CustomDebug(app);

        // 999 ms gives nothing and one more gives exactly one result, so it fires at 1 s and only
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("80000 CUSTOMRESULT_CUSTOMREXTENSION"), results);

        // CustomResult is supported; a Push-only name such as closePush is not.
        assertTrue(plugin.isFunctionSupported("CustomResult"));
        assertFalse(plugin.isFunctionSupported("closePush"));
    }

    @Test
    public void pushDebugShowsItsToastsOnTheMainThread() {
        PushDebug push = new PushDebug(app);
        push.startPush();
        push.setTags(new ArrayList<>(Arrays.asList("a", "b")));
        // No toast yet: the calls post their work to the main looper.
        assertEquals(0, ShadowToast.shownToastCount());

        // Idling the looper runs the posted work, and both toasts appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("startPush() invoked!"));
        assertTrue(ShadowToast.showedToast("setTags([a, b]) invoked!"));
        assertEquals("PushDebug", push.getPluginId());
    }
}
