/*
 * Fetches the 7.html status page from the host and port of the given stream url in the background
 * and turns its single comma-separated line into a MediaInfo. A non-200 reply, an IOException, a
 * line with fewer than seven fields or a non-numeric count each yields MediaInfo.empty() instead
 * of an error.
 */
package com.garvodor.kidungwahyukolosebomp3;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A live stream's SHOUTCAST status page, 7.html on the stream's host and port: "current
 * listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
class StreamInfoTask extends MediaInfoTask<String> {

    StreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected MediaInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // Only the protocol, host and port are kept; a url without a port gives -1, which
            // makes the new URL use the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends the stream itself to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return MediaInfo.empty();
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                try {
                    byte[] buffer = new byte[4096];
                    // A cancelled task stops reading and parses whatever has arrived so far.
                    for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                        page.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                return parse(page.toString("UTF-8"));
            } finally {
                // The connection is disconnected on every path once it is open, including the
                // early empty return.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return MediaInfo.empty();
        }
    }

    static MediaInfo parse(String page) {
        // fromHtml drops the page's markup; the limit of 7 keeps commas inside the song title, for
        // example "3,1,5,100,4,128,A, B" gives the title "A, B".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return MediaInfo.empty();
        }
        MediaInfo info = new MediaInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return MediaInfo.empty();
        }
        info.streamTitle = fields[6].trim();
        return info;
    }
}
