package com.quabetia.broadcastme.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the screens: input checks, the keyboard, and recording file names.
 */
public class Util {

    private static final String TAG = "Util";

    /**
     * Folder name used for recordings, under the movies folder.
     */
    private static final String APP_FOLDER = "BroadcastMe";

    /**
     * rtmp:// or rtmps://, an optional user[:password]@, a host name or IPv4 address, an optional
     * port, and a path of at least one character after the slash (the RTMP application).
     */
    private static final Pattern RTMP_URL = Pattern.compile(
            "^rtmps?://"
                    + "([^\\s:@/]+(:[^\\s@/]*)?@)?"
                    + "[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*"
                    + "(:\\d{1,5})?"
                    + "/\\S+$",
            Pattern.CASE_INSENSITIVE);

    private Util() {
    }

    /**
     * False for null, "" and text made only of white space.
     */
    public static boolean isNotEmpty(String text) {
        // trim() drops every character up to and including the space, so tabs and newlines count
        // as empty.
        return text != null && text.trim().length() > 0;
    }

    public static boolean isEmailValid(String email) {
        // matches() needs the whole string to match, so surrounding spaces make the address
        // invalid.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidRtmpUrl(String url) {
        return url != null && RTMP_URL.matcher(url).matches();
    }

    /**
     * Hides the keyboard from the focused view, or from the window when nothing has focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // The decor view still carries the window token, so the keyboard can be hidden with
            // nothing focused.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A new .mp4 path in the public movies folder (before Android Q). The folder is created; the
     * file is not.
     */
    public static String getVideoFileName() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), APP_FOLDER);
        return newVideoFile(folder).getAbsolutePath();
    }

    /**
     * A new .mp4 path in the app's own movies folder (Android Q and later), where no storage
     * permission is needed. moveRecordingToPublic later copies the finished file to public storage.
     */
    public static String getAppVideoFileName(Context context) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (folder == null) {
            // No external storage mounted: fall back to internal app storage.
            folder = new File(context.getFilesDir(), Environment.DIRECTORY_MOVIES);
        }
        return newVideoFile(folder).getAbsolutePath();
    }

    /**
     * Names the file after the current time; a number is added when that name is taken.
     */
    private static File newVideoFile(File folder) {
        // A failed mkdirs is only logged, and the returned path then points into a folder that
        // does not exist.
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e(TAG, "Could not create " + folder);
        }
        // Locale.US keeps the digits ASCII on every device. The name has the form
        // BroadcastMe_yyyyMMdd_HHmmss.mp4.
        String name = APP_FOLDER + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(folder, name + ".mp4");
        // Two recordings in the same second get _1, _2 and so on. The file is not created here, so
        // two calls made before either one writes can return the same path.
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, name + "_" + i + ".mp4");
        }
        return file;
    }

    /**
     * Copies a finished recording into the shared Movies/BroadcastMe collection and deletes the
     * original. Only for Android Q and later; returns the new item's Uri, or null when nothing was
     * moved (older Android, missing file or a failed copy, in which case the original is kept).
     */
    public static Uri moveRecordingToPublic(Context context, String path) {
        // RELATIVE_PATH, IS_PENDING and VOLUME_EXTERNAL_PRIMARY only exist from Android Q on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || path == null) {
            return null;
        }
        File source = new File(path);
        if (!source.isFile()) {
            Log.e(TAG, "Recording not found: " + path);
            return null;
        }

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, source.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + APP_FOLDER);
        // Pending until the copy is complete, so other apps do not see a half-written file.
        values.put(MediaStore.Video.Media.IS_PENDING, 1);

        Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            Log.e(TAG, "Could not create a media item for " + path);
            return null;
        }

        try (InputStream in = new FileInputStream(source);
             OutputStream out = resolver.openOutputStream(uri)) {
            // openOutputStream may return null; throwing sends that case through the catch, so the
            // pending item is deleted.
            if (out == null) {
                throw new IOException("No output stream for " + uri);
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not copy " + path, e);
            // Removes the half-written pending item; the source file stays for another try.
            resolver.delete(uri, null, null);
            return null;
        }

        // Clearing first means the update only sets IS_PENDING and leaves the name and path alone.
        values.clear();
        values.put(MediaStore.Video.Media.IS_PENDING, 0);
        resolver.update(uri, values, null, null);

        // The source is only deleted once the item is published. If the delete fails, both copies
        // remain and the Uri is still returned.
        if (!source.delete()) {
            Log.e(TAG, "Could not delete " + path);
        }
        return uri;
    }
}
