/*
 * Shares text and files into MainActivity as another app would, then reads them back through the
 * ShareIntake plugin. shared registers a stream for a URI with the content resolver shadow, so the
 * plugin reads real bytes. The tests cover a share that starts the app, one that arrives while it
 * runs, and the limits that make the plugin drop files or cut text.
 */
package com.mellerio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ShareIntakePluginTest {

    /** A shared URI whose stream holds the given bytes; a bare name is one of another app's provider. */
    private static Uri shared(String name, InputStream bytes) {
        Uri uri = Uri.parse(name.contains(":") ? name : "content://org.example.files/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, bytes);
        return uri;
    }

    private static Uri shared(String name, String text) {
        return shared(name, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject take(Page page) throws Exception {
        return page.call("ShareIntake", "take").getJSONObject("data");
    }

    @Test
    public void takesTheShareThatLaunchedTheApp() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, " Hi ")
            .putExtra(Intent.EXTRA_TEXT, "there")
            .putExtra(Intent.EXTRA_STREAM, shared("doc.txt", "hello"));
        // The sending app's share sheet finds MainActivity by its intent filter.
        assertEquals(MainActivity.class.getName(),
            RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0).activityInfo.name);
        // The share is the launch intent, so the plugin gets it during setup, before any listener
        // exists.
        Page page = Page.launch(share);

        // The event fired before the page listened: it is kept for the first listener.
        JSONObject event = Page.answer(page.listen("ShareIntake", "shareReceived"));
        assertEquals(1, event.getJSONObject("data").getInt("files"));

        JSONObject taken = take(page);
        // The subject is trimmed and placed before the text on its own line: " Hi " and "there"
        // become Hi, a newline, there.
        assertEquals("Hi\nthere", taken.getString("text"));
        assertEquals(0, taken.getInt("skipped"));
        JSONObject file = taken.getJSONArray("files").getJSONObject(0);
        assertEquals("doc.txt", file.getString("name"));
        assertEquals("text/plain", file.getString("mimeType"));
        assertEquals("hello", new String(Base64.decode(file.getString("data"), Base64.DEFAULT), StandardCharsets.UTF_8));

        // take empties what it handed over, so a second call returns an empty object.
        assertEquals(0, take(page).length());
    }

    @Test
    public void takesAShareThatArrivesWhileRunning() throws Exception {
        Page page = Page.launch();
        String listener = page.listen("ShareIntake", "shareReceived");
        // newIntent delivers the share to the running activity, and the listener opened beforehand
        // gets the event.
        page.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "later"));

        assertEquals(0, Page.answer(listener).getJSONObject("data").getInt("files"));
        assertEquals("later", take(page).getString("text"));
    }

    @Test
    public void skipsWhatItMustNotRead() throws Exception {
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(shared("file:///sdcard/secret.txt", "secret"));
        streams.add(shared("content://com.mellerio.app.fileprovider/opened/own.txt", "own"));
        // One byte over 30 MiB.
        streams.add(shared("big.bin", new InputStream() {
            // 30 MiB is 31,457,280 bytes, so the stream yields 31,457,281 bytes.
            private long left = 30L * 1024 * 1024 + 1;
            @Override public int read() {
                return left-- > 0 ? 0 : -1;
            }
            // Reports bytes as read without writing them into the buffer; only the count matters
            // to a size limit.
            @Override public int read(byte[] b, int off, int len) {
                if (left <= 0) return -1;
                int n = (int) Math.min(len, left);
                left -= n;
                return n;
            }
        }));
        for (int i = 1; i <= 6; i++) streams.add(shared("part" + i + ".txt", "part " + i));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "x".repeat(150_000))
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        Page page = Page.launch(share);
        Page.answer(page.listen("ShareIntake", "shareReceived"));

        JSONObject taken = take(page);
        // The 150,000 characters of text are cut to their first 100,000.
        assertEquals(100_000, taken.getString("text").length());
        JSONArray files = taken.getJSONArray("files");
        // Of the nine streams only five survive, the first five parts in order.
        assertEquals(5, files.length());
        for (int i = 0; i < 5; i++) assertEquals("part" + (i + 1) + ".txt", files.getJSONObject(i).getString("name"));
        // The file: URI, the app's own authority, the large stream and the sixth part.
        assertEquals(4, taken.getInt("skipped"));
    }
}
