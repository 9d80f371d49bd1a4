/*
 * Streams one HTTP resource to a file per intent on the IntentService worker. It announces
 * DOWNLOADING, then throttled PROGRESS, then exactly one of DOWNLOADED, CANCELLED or ERROR. Every
 * broadcast is built by result, so it carries all the start extras and the default category.
 * Destroying the service sets bCancelled, which ends the copy loop and deletes the partial file.
 */
package com.bramemex.lagureligiuje;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH off the main thread, one download after another, and stops itself
 * when none is left. Each broadcast carries the extras the download was started with.
 */
public class FileDownloader extends IntentService {
    private volatile boolean bCancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        bCancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.bramemex.lagureligiuje.extra.FROM_URI");
        String to_path = intent.getStringExtra("com.bramemex.lagureligiuje.extra.TO_PATH");
        broadcast(intent, "com.bramemex.lagureligiuje.FileDownloader.broadcast.DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(key).openConnection();
            String accept = intent.getStringExtra("com.bramemex.lagureligiuje.extra.ACCEPT_HEADER");
            if(accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode performs the request. Any code from 400 up becomes an IOException
            // such as HTTP 404 Not Found, and so an ERROR broadcast.
            int code = connection.getResponseCode();
            if(code >= 400)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            // An HTML page sent in place of audio is refused, not stored.
            String type = connection.getContentType();
            ArrayList<String> mimeTypes = intent.getStringArrayListExtra("com.bramemex.lagureligiuje.extra.UNACCEPTABLE_MIME_TYPES");
            // Example: text/html; charset=UTF-8 is reduced to text/html before the lookup, so list
            // entries must be lower-case bare types. A missing header or a missing list skips the
            // check.
            if(type != null && mimeTypes != null && mimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type " + type);
            // The value is -1 when the server sends no length; it is passed on unchanged as
            // TOTAL_BYTES.
            long size = connection.getContentLengthLong();
            long progress = 0L;
            // Starting at 0 means the first chunk always broadcasts; after that, a broadcast goes
            // out only once 500 ms have passed.
            long lastProgressTime = 0L;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to_path)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is tested before each read, so a cancel stops the copy within one
                // 8192-byte buffer.
                while(!bCancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // at most two progress broadcasts a second
                    long now = System.currentTimeMillis();
                    if(now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress_intent = result(intent, "com.bramemex.lagureligiuje.FileDownloader.broadcast.PROGRESS");
                        progress_intent.putExtra("com.bramemex.lagureligiuje.extra.PROGRESS_BYTES", progress);
                        progress_intent.putExtra("com.bramemex.lagureligiuje.extra.TOTAL_BYTES", size);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress_intent);
                    }
                }
            }
            // The streams are already closed here, so the partial file can be deleted.
            if(bCancelled) {
                new File(to_path).delete();
                broadcast(intent, "com.bramemex.lagureligiuje.FileDownloader.broadcast.CANCELLED");
            } else
                broadcast(intent, "com.bramemex.lagureligiuje.FileDownloader.broadcast.DOWNLOADED");
        } catch (IOException e) {
            // TO_PATH is deleted even when the failure came before the file was opened, so an
            // earlier file at that path is removed as well.
            new File(to_path).delete();
            String errormsg = e.getMessage();
            // Some IOExceptions carry no message; toString then stands in.
            if(errormsg == null)
                errormsg = e.toString();
            Intent error_intent = result(intent, "com.bramemex.lagureligiuje.FileDownloader.broadcast.ERROR");
            error_intent.putExtra("com.bramemex.lagureligiuje.extra.ERROR_MESSAGE", errormsg);
            LocalBroadcastManager.getInstance(this).sendBroadcast(error_intent);
        } finally {
            if(connection != null)
                connection.disconnect();
        }
    }

    private Intent result(Intent intent, String action) {
        // A receiver's filter must list CATEGORY_DEFAULT, since every category on the intent has
        // to be in the filter for a match.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        return result;
    }

    private void broadcast(Intent intent, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(intent, action));
    }
}
