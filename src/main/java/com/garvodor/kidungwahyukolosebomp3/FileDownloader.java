/*
 * Download requests run one at a time on the IntentService worker thread, while cancels are
 * recorded at once in onStartCommand into a static map that the worker polls. Each request streams
 * the body into a .part file beside the target and renames it only after a complete, uncancelled
 * read. Every outcome is sent as a local broadcast that carries the request's extras.
 */
package com.garvodor.kidungwahyukolosebomp3;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR or CANCELLED with the request's extras. CANCEL drops the downloads of FROM_URI
 * queued before its TIMESTAMP, the running one included.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.garvodor.kidungwahyukolosebomp3.";
    /**
     * Progress is broadcast about once per 64 KiB read, plus once when the body ends.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /** The latest cancel time of each URL, for every instance of the service. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acted on here, so a cancel does not wait behind the download it stops.
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            // TIMESTAMP defaults to now, so an unstamped cancel drops every request of that URL
            // sent before it; a newer cancel for the same URL replaces the older time.
            cancelTimes.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"),
                    intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(PREFIX + "extra.FROM_URI"));
        // A request without TIMESTAMP counts as 0, so any recorded cancel of its URL drops it.
        // Example: a cancel at 2000 drops requests stamped 1500 or 2000, but not one stamped 2500.
        return cancelTime != null && request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0) <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(PREFIX + "extra.FROM_URI");
        File target = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        // A request cancelled while still queued reports CANCELLED without opening a connection.
        if (isCancelled(request)) {
            broadcast("CANCELLED", request, null);
            return;
        }
        // Without OVERWRITE, an existing target counts as done and nothing is fetched.
        if (!request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", request, null);
            return;
        }
        broadcast("DOWNLOADING", request, null);
        // Until the rename below, bytes land only in this .part file and never at the target path.
        File part = new File(target.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Any status other than 200 goes to the catch and ends as ERROR.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
                }
                String contentType = connection.getContentType();
                // Parameters are cut off, so 'audio/mpeg; charset=x' is checked as 'audio/mpeg';
                // when there is no Content-Type, the empty string is checked.
                String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
                ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable type " + mimeType + " for " + fromUri);
                }
                long total = connection.getContentLength();
                target.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                long bytes = 0;
                long reported = 0;
                try {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        // Checked for each 8 KiB buffer, so a cancel stops the copy within one
                        // read.
                        if (isCancelled(request)) {
                            break;
                        }
                        out.write(buffer, 0, count);
                        bytes += count;
                        // Example: with full 8192-byte reads, reports fall at 65536, 131072 and so
                        // on.
                        if (bytes - reported >= PROGRESS_STEP) {
                            reported = bytes;
                            broadcastProgress(request, bytes, total);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // Checked again after the streams close, so a cancelled .part file is deleted and
                // never renamed.
                if (isCancelled(request)) {
                    part.delete();
                    broadcast("CANCELLED", request, null);
                    return;
                }
                // A final report with the whole count, even when the last step was under 64 KiB.
                broadcastProgress(request, bytes, total);
                if (!part.renameTo(target)) {
                    throw new IOException("Unable to write " + target);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any failure here, including a bad status, a rejected type or a failed rename,
            // removes the .part file before ERROR is sent with the exception message.
            part.delete();
            broadcast("ERROR", request, e.getMessage());
            return;
        }
        broadcast("DOWNLOADED", request, null);
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        // Copying the request keeps its extras and adds the byte counts only to this broadcast.
        Intent progress = new Intent(request);
        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes);
        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        broadcast("PROGRESS", progress, null);
    }

    private void broadcast(String name, Intent request, String errorMessage) {
        Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras, FROM_URI and TO_PATH among them, travel with the outcome.
        broadcast.putExtras(request);
        if (errorMessage != null) {
            broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
