/*
 * Turns share intents into a single pending payload that the web app collects on request. Both the
 * launch intent (in load) and later intents (in handleOnNewIntent) go through handle, which
 * captures the intent's extras and stream URIs, then reads the files and builds the payload on a
 * new thread. That thread stores the result in pending and fires a shareReceived event carrying
 * only the file count. take then hands the payload over and clears it. pending is the one piece of
 * shared state, and every read or write of it is synchronized on the plugin instance.
 */
package com.mellerio.app;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Receives anything the user shares *to* Mellerio.
 *
 * Only SEND and SEND_MULTIPLE are read. Subject and text are merged into one
 * text field, and shared streams (from EXTRA_STREAM and ClipData) are read
 * into Base64 right away, on a background thread.
 */
@CapacitorPlugin(name = "ShareIntake")
public class ShareIntakePlugin extends Plugin {

    /**
     * 30 × 1024 × 1024 = 31,457,280 bytes per file.
     */
    private static final long MAX_FILE_BYTES = 30L * 1024 * 1024;
    private static final int MAX_FILES = 5;
    private static final int MAX_TEXT_CHARS = 100_000;

    /** The last received share; handed out once by take(). */
    private JSObject pending = null;

    @Override
    public void load() {
        Intent intent = getActivity().getIntent();
        if (isShare(intent)) {
            handle(intent);
            // Consume the launch intent so it isn't handled again.
            getActivity().setIntent(new Intent(Intent.ACTION_MAIN));
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        if (isShare(intent)) {
            handle(intent);
        }
    }

    /**
     * Hands over what was shared, if anything, and clears it.
     *
     * Resolves with an empty object when nothing is pending.
     */
    @PluginMethod
    public void take(final PluginCall call) {
        final JSObject out;
        // Locks against the background thread in handle, which writes pending under the same
        // monitor, so a payload is never returned twice or lost between the read and the clear.
        synchronized (this) {
            out = pending != null ? pending : new JSObject();
            pending = null;
        }
        call.resolve(out);
    }

    private static boolean isShare(Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
    }

    private void handle(final Intent intent) {
        // The extras and URIs are read here on the calling thread, so the worker never touches the
        // Intent itself.
        final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        final String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        final String mimeType = intent.getType();
        final List<Uri> uris = streams(intent);

        // Each share gets its own thread. If two shares overlap, whichever thread finishes last
        // decides pending.
        new Thread(new Runnable() {
            @Override public void run() {
                JSArray files = new JSArray();
                int skipped = 0;
                for (Uri uri : uris) {
                    // Once five files are read, the remaining URIs are counted as skipped without
                    // being opened. With 7 readable URIs, this gives 5 files and skipped = 2.
                    if (files.length() >= MAX_FILES) {
                        skipped += 1;
                        continue;
                    }
                    JSObject file = readFile(uri, mimeType);
                    if (file == null) {
                        skipped += 1;
                    } else {
                        files.put(file);
                    }
                }

                StringBuilder body = new StringBuilder();
                if (subject != null && !subject.trim().isEmpty()) body.append(subject.trim());
                if (text != null && !text.trim().isEmpty()) {
                    if (body.length() > 0) body.append("\n");
                    body.append(text.trim());
                }
                // Merged subject and text are cut to their first 100,000 chars.
                String merged = body.length() > MAX_TEXT_CHARS
                    ? body.substring(0, MAX_TEXT_CHARS)
                    : body.toString();

                // Only record a share that carried something.
                if (!merged.isEmpty() || files.length() > 0 || skipped > 0) {
                    // Because skipped > 0 also counts, a share whose files were all rejected is
                    // still recorded, so the web app can report it.
                    JSObject out = new JSObject();
                    out.put("text", merged);
                    out.put("files", files);
                    out.put("skipped", skipped);
                    // An untaken earlier share is overwritten here, not queued.
                    synchronized (ShareIntakePlugin.this) { pending = out; }

                    // Notify listeners; the payload itself is fetched through take().
                    JSObject evt = new JSObject();
                    evt.put("files", files.length());
                    // The final true asks Capacitor to retain the event until a listener consumes
                    // it. This covers a share that arrives before the web app has registered its
                    // listener.
                    notifyListeners("shareReceived", evt, true);
                }
            }
        }).start();
    }

    /** EXTRA_STREAM, in whichever of its two shapes the sender used, plus ClipData URIs. */
    @SuppressWarnings("deprecation")
    private static List<Uri> streams(Intent intent) {
        // The set drops a URI that appears both in EXTRA_STREAM and in ClipData, and it keeps
        // first-seen order.
        LinkedHashSet<Uri> found = new LinkedHashSet<>();

        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> streamList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streamList != null) {
                for (Uri u : streamList) {
                    if (u != null) {
                        found.add(u);
                    }
                }
            }
        } else {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) found.add(stream);
        }

        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null) {
                    found.add(u);
                }
            }
        }

        return new ArrayList<>(found);
    }

    private JSObject readFile(Uri uri, String intentMime) {
        // The whole file is skipped for a non-content scheme, for a missing authority, or for a
        // provider owned by this app.
        if (!isSharedByAnotherApp(uri)) return null;
        ContentResolver cr = getContext().getContentResolver();

        // Type lookup order: the provider's own type, then the intent's type (shared by all files
        // in a SEND_MULTIPLE), then application/octet-stream.
        String mime = cr.getType(uri);
        if (mime == null) {
            mime = intentMime != null ? intentMime : "application/octet-stream";
        }
        String name = displayName(cr, uri);

        try (InputStream in = cr.openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            long total = 0;
            // Reads in 64 KiB chunks and checks the running total before buffering. A file of
            // exactly 31,457,280 bytes is accepted, and one byte more returns null.
            for (int n; (n = in.read(buf)) != -1; ) {
                total += n;
                if (total > MAX_FILE_BYTES) return null;
                bytes.write(buf, 0, n);
            }

            JSObject out = new JSObject();
            out.put("name", name != null ? name : "shared-file");
            out.put("mimeType", mime);
            out.put("data", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /** Only content URIs served by a provider outside this app are read. */
    private boolean isSharedByAnotherApp(Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return false;
        String authority = uri.getAuthority();
        if (authority == null) return false;
        ProviderInfo info = getContext().getPackageManager().resolveContentProvider(authority, 0);
        // An authority that resolves to no provider gives null and is treated as another app's.
        return info == null || !getContext().getPackageName().equals(info.packageName);
    }

    private static String displayName(ContentResolver cr, Uri uri) {
        // The name is trimmed, and a blank name falls through to the last path segment. If that is
        // also missing, readFile uses "shared-file".
        try (Cursor c = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String name = c.getString(0);
                if (name != null && !name.trim().isEmpty()) return name.trim();
            }
        } catch (Exception ignored) {
            // Not every provider is queryable; fall back to the last path segment.
        }
        String last = uri.getLastPathSegment();
        return last != null && !last.isEmpty() ? last : null;
    }
}
