/*
 * Checks the VoiceInput plugin, which opens the system dictation sheet for a result and resolves
 * with the transcript. The listen helper sends the call with a language and a prompt and waits for
 * the sheet to be started. It checks that both extras reached the sheet, then hands back the
 * result code and data as the sheet would.
 */
package com.mellerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceInputPluginTest {

    private Page page;

    @Before
    public void launch() {
        page = Page.launch();
    }

    /** Listens, and answers the dictation sheet that the plugin starts. */
    private JSONObject listen(int resultCode, Intent data) throws Exception {
        String call = page.send("VoiceInput", "listen", new JSONObject().put("language", "fr-FR").put("prompt", "Speak"));
        // The sheet is started asynchronously after the call is posted, so it is awaited.
        IntentForResult sheet = Page.await(() -> shadowOf(page.activity).getNextStartedActivityForResult());
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, sheet.intent.getAction());
        assertEquals("fr-FR", sheet.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("Speak", sheet.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        shadowOf(page.activity).receiveResult(sheet.intent, resultCode, data);
        return Page.answer(call);
    }

    @Test
    public void listenResolvesTheTranscript() throws Exception {
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
            new ArrayList<>(List.of(" buy milk ", "by milk")));
        // Only the first alternative is used, trimmed; by milk is ignored.
        assertEquals("buy milk", listen(Activity.RESULT_OK, heard).getJSONObject("data").getString("text"));
        // A cancelled sheet with no data resolves with empty text, not an error.
        assertEquals("", listen(Activity.RESULT_CANCELED, null).getJSONObject("data").getString("text"));
    }

    @Test
    public void availableOnlyWithASpeechApp() throws Exception {
        // With strict checking and nothing handling the recognize action, the plugin reports
        // itself unavailable and listen rejects.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        assertFalse(page.call("VoiceInput", "isAvailable").getJSONObject("data").getBoolean("available"));
        JSONObject listen = page.call("VoiceInput", "listen");
        assertEquals("UNAVAILABLE", listen.getJSONObject("error").getString("code"));

        Page.handledByAnotherApp(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), true);
        assertTrue(page.call("VoiceInput", "isAvailable").getJSONObject("data").getBoolean("available"));
    }
}
