package com.mellerio.app;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Hands an in-memory file to Android's own open sheet.
 *
 * Files are written into cache/opened and exposed through a FileProvider.
 * The directory is wiped before every write and not cleaned up afterwards,
 * since the receiving app reads the file after the intent has been dispatched.
 */
@CapacitorPlugin(name = "FileOpener")
public class FileOpenerPlugin extends Plugin {

    @PluginMethod
    public void open(PluginCall call) {
        String data = call.getString("data");
        String name = call.getString("name", "file");
        String mimeType = call.getString("mimeType", "application/octet-stream");

        // Checked before the cache directory is touched, so an empty call leaves the previous file
        // in place.
        if (data == null || data.isEmpty()) {
            call.reject("No file to open.", "NO_FILE");
            return;
        }

        File out;
        try {
            File dir = new File(getContext().getCacheDir(), "opened");
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("can't create " + dir);
            }
            // Drop anything left from a previous open.
            File[] stale = dir.listFiles();
            if (stale != null) {
                for (File old : stale) {
                    //noinspection ResultOfMethodCallIgnored
                    old.delete();
                }
            }
            // Slashes become underscores, so no path can leave the directory: "../notes.pdf"
            // becomes ".._notes.pdf", then "file.._notes.pdf".
            out = new File(dir, safeName(name));
            try (FileOutputStream stream = new FileOutputStream(out)) {
                stream.write(Base64.decode(data, Base64.DEFAULT));
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException is what a bad Base64 string throws.
            call.reject("Couldn't prepare the file.", "WRITE_FAILED", e);
            return;
        }

        // The authority must equal the one the FileProvider is declared with, and cache/opened
        // must lie under its configured paths; otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".fileprovider",
            out
        );

        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, mimeType);
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // ClipData carries the URI, so the read grant reaches the app picked in the chooser and
        // not only the chooser itself.
        view.setClipData(ClipData.newRawUri(name, uri));

        // Let the user pick the app through a chooser.
        Intent chooser = Intent.createChooser(view, "Open with");
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            getActivity().startActivity(chooser);
            // Resolves once the chooser is started; it says nothing about whether an app was
            // picked.
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("No app on this phone can open this file.", "NO_APP");
        }
    }

    /** A file name safe on any filesystem, and one that can't escape the directory. */
    private static String safeName(String name) {
        String clean = name.replaceAll("[^A-Za-z0-9._ ()-]", "_");
        // Empty names and names starting with a dot get a "file" prefix.
        if (clean.isEmpty() || clean.startsWith(".")) clean = "file" + clean;
        return clean;
    }
}
