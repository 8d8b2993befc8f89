package com.mellerio.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lets Mellerio ask Android to stop battery-optimizing it.
 *
 * ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS is fired from this app's own
 * process, with this app's package in the data URI.
 */
@CapacitorPlugin(name = "BatteryOptimization")
public class BatteryOptimizationPlugin extends Plugin {

    @PluginMethod
    public void isIgnoring(PluginCall call) {
        JSObject result = new JSObject();
        result.put("ignoring", isIgnoringBatteryOptimizations());
        call.resolve(result);
    }

    /**
     * Resolves { opened }: true when a settings screen was started, false when the app is already
     * exempt. It never reports whether the user actually granted the exemption.
     */
    @PluginMethod
    public void request(PluginCall call) {
        if (isIgnoringBatteryOptimizations()) {
            // Already unrestricted — no dialog wanted.
            JSObject noop = new JSObject();
            noop.put("opened", false);
            call.resolve(noop);
            return;
        }

        // The data URI names this app's own package, so the dialog can only ever exempt Mellerio.
        String packageName = getContext().getPackageName();
        Intent prompt = new Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + packageName)
        );

        if (startIfPossible(prompt)) {
            JSObject opened = new JSObject();
            opened.put("opened", true);
            call.resolve(opened);
            return;
        }

        // The direct request couldn't be started; fall back to the system
        // battery-optimization list.
        if (startIfPossible(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
            JSObject opened = new JSObject();
            opened.put("opened", true);
            call.resolve(opened);
            return;
        }

        // Reached only when neither the direct request nor the settings list could be started.
        call.reject("No battery-optimization settings screen is available on this device.");
    }

    private boolean isIgnoringBatteryOptimizations() {
        Context context = getContext();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) return true; // can't tell — don't nag
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    private boolean startIfPossible(Intent intent) {
        try {
            // Started from the activity, so no FLAG_ACTIVITY_NEW_TASK is needed. A
            // SecurityException is caught as well, so a refused launch moves on to the next screen
            // instead of failing the call.
            getActivity().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
