/*
 * Drives the BatteryOptimization plugin through the page bridge and checks which screen, if any,
 * its request method starts. Each test launches a fresh activity. The first two set the app's
 * exemption through the PowerManager shadow. The third makes activity starts resolve strictly, so
 * the plugin must fall back to the settings list or reject.
 */
package com.mellerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryOptimizationPluginTest {

    private Page page;

    @Before
    public void launch() {
        page = Page.launch();
    }

    private JSONObject call(String method) throws Exception {
        return page.call("BatteryOptimization", method);
    }

    @Test
    public void requestOpensThePromptForThisApp() throws Exception {
        // A fresh launch is not exempt, so request is expected to open the per-app prompt.
        assertFalse(call("isIgnoring").getJSONObject("data").getBoolean("ignoring"));
        assertTrue(call("request").getJSONObject("data").getBoolean("opened"));

        Intent prompt = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
        // The prompt names this app by a package: URI.
        assertEquals("package:com.mellerio.app", prompt.getDataString());
    }

    @Test
    public void requestOpensNothingOnceExempt() throws Exception {
        PowerManager power = (PowerManager) page.activity.getSystemService(Context.POWER_SERVICE);
        // Marks the app exempt, as if the user had already accepted the prompt.
        shadowOf(power).setIgnoringBatteryOptimizations("com.mellerio.app", true);

        assertTrue(call("isIgnoring").getJSONObject("data").getBoolean("ignoring"));
        assertFalse(call("request").getJSONObject("data").getBoolean("opened"));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void requestFallsBackToTheListOrRejects() throws Exception {
        // With strict checking, starting an activity that nothing resolves fails, so neither the
        // prompt nor the list can open and the call rejects.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        assertFalse(call("request").getBoolean("success"));

        // A handler for the list alone is enough for the fallback to open it.
        Page.handledByAnotherApp(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), true);
        assertTrue(call("request").getJSONObject("data").getBoolean("opened"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            shadowOf(page.activity).getNextStartedActivity().getAction());
    }
}
