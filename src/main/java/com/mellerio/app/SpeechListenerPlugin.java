package com.mellerio.app;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.annotation.Nullable;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

/**
 * Continuous dictation on top of SpeechRecognizer.
 *
 *  • While a hold is live, the recognizer is reopened after each result (and after
 *    no-match / speech-timeout errors). Settled phrases are folded into one running
 *    buffer (a space is added before each new phrase), so a pause doesn't end the note.
 *  • rmsdB is mapped from -2…10 onto a 0…1 level and streamed as "level".
 *  • `stop` ends the hold and lets the recognizer deliver what it heard;
 *    `cancel` discards everything and ends with empty text.
 *  • Partial results are emitted as interim text next to the settled text.
 *
 * Emits:
 *   "level" { level: 0…1 }
 *   "heard" { final: text-so-far, interim: rest-of-current-phrase }
 *   "end"   { text, error? }
 */
@CapacitorPlugin(
    name = "SpeechListener",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class SpeechListenerPlugin extends Plugin {

    // Listener callbacks arrive on the main thread, and every plugin method posts its state
    // changes here, so the recording fields are only touched from one thread.
    private final Handler main = new Handler(Looper.getMainLooper());
    private SpeechRecognizer recognizer;

    // ── recording state (only ever touched on the main handler) ──
    private boolean holding = false;     // a hold is live: keep reopening the recognizer
    private String language = null;      // recognizer language tag, set on each start
    private final StringBuilder settled = new StringBuilder(); // fully-heard phrases this hold
    private String partial = "";         // the phrase currently being heard

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("available", SpeechRecognizer.isRecognitionAvailable(getContext()));
        call.resolve(ret);
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // The permission callback continues into `begin` once granted.
            requestPermissionForAlias("microphone", call, "onMicrophonePermission");
            return;
        }
        begin(call);
    }

    @PermissionCallback
    private void onMicrophonePermission(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("Microphone access is off — allow it for Mellerio in the phone's Settings → Apps.", "DENIED");
            return;
        }
        begin(call);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The call resolves at once, before the recognizer flushes; the text arrives later in the
        // "end" event.
        main.post(() -> {
            holding = false;             // stop the auto-restart loop
            SpeechRecognizer r = recognizer;
            if (r != null) r.stopListening(); // flush: deliver what's heard, then "end"
            else finish(null);           // no recognizer (never started)
        });
        call.resolve();
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        main.post(() -> {
            holding = false;
            // Buffers are cleared before finish, which reads them, so "end" carries empty text.
            settled.setLength(0);
            partial = "";
            SpeechRecognizer r = recognizer;
            if (r != null) r.cancel();   // drops audio; no final result
            finish(null);                // "end" delivers empty text
        });
        call.resolve();
    }

    private void begin(PluginCall call) {
        // The argument is read on the calling thread; only the recognizer work is posted.
        final String lang = call.getString("language");
        main.post(() -> {
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                call.reject("Voice input isn't available on this phone.", "UNAVAILABLE");
                return;
            }
            // A second start destroys the previous recognizer without emitting "end" for the
            // earlier hold.
            teardown();
            language = lang;
            settled.setLength(0);
            partial = "";
            holding = true;
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(listener);
            listenAgain();
            call.resolve();              // hold is live
        });
    }

    /** (Re)open the recognizer for the next phrase in the running dictation. */
    private void listenAgain() {
        // A restart posted from a callback can run after finish has torn the recognizer down; this
        // drops it.
        if (recognizer == null) return;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
        // A null or empty tag leaves the recognizer on its default language.
        if (language != null && !language.isEmpty()) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
        }
        recognizer.startListening(intent);
    }

    private final RecognitionListener listener = new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {
            JSObject lvl = new JSObject();
            // Example: rmsdB -2 gives 0, 4 gives 0.5, 10 gives 1; values outside -2…10 clamp to 0
            // or 1.
            lvl.put("level", Math.max(0f, Math.min(1f, (rmsdB + 2f) / 12f)));
            notifyListeners("level", lvl);
        }
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}

        @Override public void onPartialResults(Bundle results) {
            // Each partial result replaces the interim phrase rather than adding to it.
            partial = best(results);
            emitHeard();
        }

        @Override public void onResults(Bundle results) {
            String fin = best(results);
            if (fin.isEmpty()) fin = partial;   // fall back to the last interim guess
            if (!fin.isEmpty()) {
                // Phrases are joined by one space, e.g. "buy milk" then "and eggs" gives "buy milk
                // and eggs".
                if (settled.length() > 0) settled.append(' ');
                settled.append(fin);            // fold the settled phrase into the running buffer
            }
            partial = "";
            emitHeard();
            if (holding) {                      // the pause-gap: reopen instead of ending
                // The second check covers a stop or cancel that runs before this restart does.
                main.post(() -> { if (holding) listenAgain(); });
            } else {
                // Not holding means stop was requested, so this result closes the dictation.
                finish(null);
            }
        }

        @Override public void onError(int error) {
            boolean soft = error == SpeechRecognizer.ERROR_NO_MATCH
                    || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
            // A window with no speech while holding is not an error; the dictation keeps going.
            if (holding && soft) {              // nothing said in this window — just reopen
                main.post(() -> { if (holding) listenAgain(); });
                return;
            }
            // A soft error after stop, or ERROR_CLIENT, ends quietly with whatever text was
            // collected.
            if (soft || error == SpeechRecognizer.ERROR_CLIENT) {
                finish(null);
            } else {
                // Any other error ends the hold and reports a readable message with the collected
                // text.
                holding = false;
                finish(message(error));
            }
        }

        @Override public void onEvent(int eventType, Bundle params) {}
    };

    private void emitHeard() {
        JSObject o = new JSObject();
        o.put("final", settled.toString());
        o.put("interim", partial);
        notifyListeners("heard", o);
    }

    // Emits "end", then clears the buffers and destroys the recognizer. Example: settled "buy
    // milk" and partial "and" give text "buy milk and".
    private void finish(@Nullable String error) {
        // Anything still on screen (a partial the engine never confirmed) counts.
        String text = settled.toString();
        if (!partial.isEmpty()) text = text.isEmpty() ? partial : text + " " + partial;
        JSObject o = new JSObject();
        o.put("text", text.trim());
        if (error != null) o.put("error", error);
        notifyListeners("end", o);
        settled.setLength(0);
        partial = "";
        teardown();
    }

    private void teardown() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }

    // Top result trimmed, or "" when the bundle, list or first entry is missing.
    private static String best(Bundle results) {
        if (results == null) return "";
        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return (list == null || list.isEmpty() || list.get(0) == null) ? "" : list.get(0).trim();
    }

    // Maps recognizer error codes to user-facing text; unlisted codes get the generic message.
    private static String message(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "Couldn't use the microphone — is another app using it?";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "Microphone access is off — allow it for Mellerio in the phone's Settings → Apps.";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "The microphone is busy — try again in a moment.";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "Voice input needs the internet — check the connection and try again.";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                return "This phone can't listen in that language yet — pick the other one, or add it in the phone's voice settings.";
            default:
                return "Voice input stopped — try again.";
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Teardown is posted so the recognizer is destroyed on the thread that owns it.
        main.post(this::teardown);
    }
}
