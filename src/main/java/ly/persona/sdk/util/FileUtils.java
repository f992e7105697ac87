/*
 * Maps the SDK's storage onto two roots, a persona folder in the app's cache dir and another in
 * its files dir. Every path is built from Personaly's stored context. The ensure methods create
 * these folders and can be called again at no harm, since mkdirs does nothing when a folder
 * already exists. The index helpers point at each folder's index.html, and readFile and writeFile
 * move whole files as UTF-8 text.
 */
package ly.persona.sdk.util;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ly.persona.sdk.Personaly;

/**
 * The SDK's folders and file helpers. Videos and their end cards live in the cache folder, one
 * folder per campaign hash; playables, native assets and popup offers in the data folder.
 */
public final class FileUtils {

    private static final String INDEX_FILE = "index.html";

    private FileUtils() {
    }

    private static Context context() {
        return Personaly.getContext();
    }

    public static File getCacheDir() {
        // The system may remove files here when storage runs low, unlike those in the data folder.
        return new File(context().getCacheDir(), "persona");
    }

    private static File getDataDir() {
        return new File(context().getFilesDir(), "persona");
    }

    public static File getCampaignsDir() {
        return new File(getDataDir(), "campaigns");
    }

    public static File getNativeDir() {
        return new File(getDataDir(), "native");
    }

    public static File getOffersDir() {
        return new File(getDataDir(), "offers");
    }

    public static void ensureCacheDirectory() {
        // The result of mkdirs is ignored, so a failure only shows up when files are later
        // written.
        getCacheDir().mkdirs();
    }

    /**
     * The log folder is the external cache folder that PersonaLog writes to, when there is one.
     */
    public static void ensureLogDirectory() {
        File logDir = context().getExternalCacheDir();
        if (logDir != null) {
            logDir.mkdirs();
        }
    }

    public static void ensureDataDirectory() {
        getCampaignsDir().mkdirs();
        getNativeDir().mkdirs();
        getOffersDir().mkdirs();
    }

    /**
     * The downloaded video of a campaign: the file named by its hash in the folder of that hash.
     */
    public static Uri getFileUri(String hash) {
        // Example: hash abc gives the file cache/persona/abc/abc inside the app's cache dir.
        return Uri.fromFile(new File(new File(getCacheDir(), hash), hash));
    }

    public static File getIndexFile(File folder) {
        return new File(folder, INDEX_FILE);
    }

    /**
     * The file url of the folder's index.html, ready for WebView.loadUrl.
     */
    public static String getIndexPath(File folder) {
        return Uri.fromFile(getIndexFile(folder)).toString();
    }

    /**
     * The last segment of the url's path, with its query if it has one.
     */
    public static String getFileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Loops until read returns -1 at end of file; with a non-empty buffer, a read never
            // returns 0.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            // Closed in finally so the stream is released even when reading or decoding throws.
            in.close();
        }
    }

    /**
     * False when the folder can't be made or the write fails.
     */
    public static boolean writeFile(String content, File folder, String fileName) {
        try {
            // mkdirs fails quietly; a missing folder then makes the FileOutputStream throw, and
            // the catch turns that into false.
            folder.mkdirs();
            OutputStream out = new FileOutputStream(new File(folder, fileName));
            try {
                // Replaces any existing file of that name rather than appending to it.
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
