package com.mellerio.app;

import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate().
        SplashScreen.installSplashScreen(this);

        // Register our native plugins before the bridge initializes
        registerPlugin(BatteryOptimizationPlugin.class);
        // Each name given in @CapacitorPlugin, such as "LaunchCover", is how the web side reaches
        // that plugin once it is registered here.
        registerPlugin(VoiceInputPlugin.class);
        registerPlugin(SpeechListenerPlugin.class);
        registerPlugin(ShareIntakePlugin.class);
        registerPlugin(LaunchCoverPlugin.class);
        registerPlugin(FileOpenerPlugin.class);

        super.onCreate(savedInstanceState);

        // After super.onCreate(), so the bridge's content view is already in place
        // and the cover sits on top of it.
        LaunchCoverPlugin.show(this);
    }
}
