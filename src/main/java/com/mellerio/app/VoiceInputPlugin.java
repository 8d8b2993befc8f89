/*
 * Launches the system speech-recognition activity and turns its answer into one transcript for the
 * web layer. listen builds the request with speechIntent, starts it for result, and names
 * onSpeechResult as the callback by string, so renaming that method breaks the link. isAvailable
 * reuses the same builder, so it checks for a handler of the same action listen launches. No state
 * is kept between calls.
 */
package com.mellerio.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;

import androidx.activity.result.ActivityResult;
import androidx.annotation.Nullable;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

/**
 * Hands recording to the system speech recognizer (RecognizerIntent).
 *
 * listen({language, prompt}) launches the dictation sheet; the result comes
 * back through the activity-result callback.
 *
 * Resolves:
 *   { text: string } — the top transcript, or "" when nothing was heard
 *                      (cancelled dictation also resolves "").
 */
@CapacitorPlugin(name = "VoiceInput")
public class VoiceInputPlugin extends Plugin {

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        // With both arguments null the intent holds only the action and model extras; a null from
        // resolveActivity means no installed app handles it.
        ret.put("available", speechIntent(null, null).resolveActivity(getContext().getPackageManager()) != null);
        call.resolve(ret);
    }

    @PluginMethod
    public void listen(PluginCall call) {
        Intent intent = speechIntent(call.getString("language"), call.getString("prompt"));
        try {
            startActivityForResult(call, intent, "onSpeechResult");
        } catch (ActivityNotFoundException e) {
            // No RecognizerIntent handler on this phone.
            call.reject("Voice input isn't available on this phone.", "UNAVAILABLE");
        }
    }

    @ActivityCallback
    private void onSpeechResult(PluginCall call, ActivityResult result) {
        // Without a pending call there is nothing to resolve, so the result is dropped.
        if (call == null) return;
        Intent data = result.getData();
        String text = "";
        // Any other result code, or missing data, leaves text as "" and still resolves instead of
        // rejecting.
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            ArrayList<String> utterances = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first entry is read, matching EXTRA_MAX_RESULTS of 1; a null first entry is
            // handled like an empty list.
            if (utterances != null && !utterances.isEmpty() && utterances.get(0) != null) {
                text = utterances.get(0).trim();
            }
        }
        JSObject ret = new JSObject();
        ret.put("text", text);
        call.resolve(ret);
    }

    private Intent speechIntent(@Nullable String language, @Nullable String prompt) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // Empty strings count as absent, so no language or prompt extra is sent.
        if (language != null && !language.isEmpty()) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
        }
        if (prompt != null && !prompt.isEmpty()) {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        }
        return intent;
    }
}
