/*
 * Checks the FileOpener plugin, which writes base64 data from the page into the cache's opened
 * directory and offers it to other apps through a chooser. The helpers build the call's options,
 * encode text and list that directory. Each test can then compare what was started with what
 * stayed on disk.
 */
package com.mellerio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FileOpenerPluginTest {

    private Page page;

    @Before
    public void launch() {
        page = Page.launch();
    }

    private JSONObject open(String data, String name) throws Exception {
        return page.call("FileOpener", "open",
            new JSONObject().put("data", data).put("name", name).put("mimeType", "text/plain"));
    }

    private static String base64(String text) {
        // NO_WRAP keeps the encoded string free of line breaks.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private String[] opened() {
        return new File(page.activity.getCacheDir(), "opened").list();
    }

    @Test
    public void opensTheFileInTheChooser() throws Exception {
        // The first file is written only to show that opening a second leaves just the second in
        // the directory.
        assertTrue(open(base64("first"), "old.txt").getBoolean("success"));
        assertTrue(open(base64("hello"), "notes.txt").getBoolean("success"));

        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The viewer needs the read grant, since the URI points into this app's own provider.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.mellerio.app.fileprovider", uri.getAuthority());
        // Reading the URI back through the resolver proves the provider serves the bytes just
        // written.
        try (InputStream in = page.activity.getContentResolver().openInputStream(uri)) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertArrayEquals(new String[] {"notes.txt"}, opened());
    }

    @Test
    public void rejectsWhatItCannotWrite() throws Exception {
        open(base64("kept"), "kept.txt");

        // An empty payload is refused before anything is written or removed, so the earlier file
        // is still the only entry.
        JSONObject empty = open("", "empty.txt");
        assertEquals("NO_FILE", empty.getJSONObject("error").getString("code"));
        assertArrayEquals(new String[] {"kept.txt"}, opened());

        // Data that does not decode fails later, at the write step.
        assertEquals("WRITE_FAILED", open("not base64!", "bad.txt").getJSONObject("error").getString("code"));
    }

    @Test
    public void namesStayInsideTheDirectory() throws Exception {
        assertTrue(open(base64("pdf"), "../notes.pdf").getBoolean("success"));
        // The slash does not survive in the stored name, so the file lands in the directory
        // itself; the test pins the exact form.
        assertArrayEquals(new String[] {"file.._notes.pdf"}, opened());
    }
}
