/*
 * Drives the SpeechListener plugin, which keeps a SpeechRecognizer running for one hold and
 * reports the outcome on an end event. Each test registers another app's recognition service so a
 * recognizer exists. It opens the end listener before starting and answers the microphone prompt
 * by hand. It then fires recognizer callbacks through Robolectric's shadow.
 */
package com.mellerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechListenerPluginTest {

    private Page page;
    private String end;

    @Before
    public void launchWithARecognizer() throws Exception {
        page = Page.launch();
        // The handler is a service, matching the recognition service interface, not an activity.
        Page.handledByAnotherApp(new Intent(RecognitionService.SERVICE_INTERFACE), false);
        end = page.listen("SpeechListener", "end");
    }

    /** Starts a hold, answering the microphone prompt as the user would. */
    private JSONObject start(boolean allow) throws Exception {
        String call = page.send("SpeechListener", "start", new JSONObject().put("language", "en-US"));
        // The permission request is made asynchronously after the call is posted, so it is awaited
        // instead of read at once.
        PermissionsRequest prompt = Page.await(() -> shadowOf(page.activity).getLastRequestedPermission());
        if (allow) shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Granting alone does not resume the plugin; the activity must also get the result as the
        // system would deliver it.
        page.activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
            new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return Page.answer(call);
    }

    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle heard(String phrase) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(phrase)));
        return results;
    }

    private JSONObject ended() throws Exception {
        return Page.answer(end).getJSONObject("data");
    }

    @Test
    public void phrasesAcrossPausesEndAsOneText() throws Exception {
        assertTrue(start(true).getBoolean("success"));
        assertEquals("en-US", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer().triggerOnResults(heard("buy milk"));
        // NO_MATCH after a pause does not end the hold, and the phrase heard so far is kept.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        page.call("SpeechListener", "stop");
        // Results arriving after stop still count: phrases are trimmed and joined with one space,
        // giving buy milk and eggs.
        recognizer().triggerOnResults(heard(" and eggs "));
        JSONObject ended = ended();
        assertEquals("buy milk and eggs", ended.getString("text"));
        assertFalse(ended.has("error"));
    }

    @Test
    public void cancelEndsWithNoText() throws Exception {
        start(true);
        recognizer().triggerOnResults(heard("buy milk"));
        page.call("SpeechListener", "cancel");
        // Cancel throws away what was heard, so the end event carries empty text.
        assertEquals("", ended().getString("text"));
    }

    @Test
    public void aHardErrorEndsWithItsMessage() throws Exception {
        start(true);
        recognizer().triggerOnPartialResults(heard("buy"));
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        JSONObject ended = ended();
        // A hard error ends the hold at once, keeping the partial phrase and adding a message.
        assertEquals("buy", ended.getString("text"));
        assertEquals("Voice input needs the internet — check the connection and try again.", ended.getString("error"));
    }

    @Test
    public void refusedMicrophoneRejects() throws Exception {
        assertEquals("DENIED", start(false).getJSONObject("error").getString("code"));
    }

    @Test
    public void levelMapsDecibelsOntoZeroToOne() throws Exception {
        String level = page.listen("SpeechListener", "level");
        start(true);
        // -5 dB is below the scale and clamps to 0, 4 dB lands halfway, and 20 dB clamps to 1; the
        // three level events are read back in that order.
        for (float db : new float[] {-5f, 4f, 20f}) recognizer().triggerOnRmsChanged(db);
        for (double expected : new double[] {0, 0.5, 1}) {
            assertEquals(expected, Page.answer(level).getJSONObject("data").getDouble("level"), 1e-6);
        }
    }
}
