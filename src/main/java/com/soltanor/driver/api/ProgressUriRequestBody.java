/*
 * Streams the bytes behind a Uri as an upload body and reports progress on the main thread while
 * OkHttp writes it. Uris starting with content are opened through the app's ContentResolver, and
 * any other Uri through java.net.URL. contentLength reads the whole stream once to count its bytes
 * and caches the count. writeTo then opens the stream again, copies it in 2048-byte chunks and
 * posts a ProgressUpdater for each chunk.
 */
package com.soltanor.driver.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.soltanor.driver.App;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import xyz.truenight.utils.Utils;

public class ProgressUriRequestBody extends RequestBody {
    private static final int DEFAULT_BUFFER_SIZE = 2048;

    private Uri mUri;
    private UploadProgressListener mListener;

    public ProgressUriRequestBody(Uri uri, UploadProgressListener listener) {
        this.mUri = uri;
        this.mListener = listener;
    }

    /**
     * Opens a new stream on each call, so every caller must close its own stream. Any failure
     * becomes an IOException naming the Uri.
     */
    private InputStream getInputStream() throws IOException {
        try {
            return !Utils.startsWith(mUri.toString(), "content") ?  (InputStream) new URL(mUri.toString()).getContent() : App.getInstance().getContentResolver().openInputStream(mUri);
        } catch (Exception e) {
            throw new IOException("File not found; Uri: " + mUri, e);
        }
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("multipart/form-data");
    }

    /**
     * The stream's full size, read once: OkHttp and each writeTo ask for it.
     */
    private long length = -1;

    @Override
    public long contentLength() throws IOException {
        if (length >= 0) {
            return length;
        }
        InputStream inputStream = getInputStream();
        // A null stream gives 0 and leaves the cache at -1, so the next call opens the stream
        // again.
        if (inputStream == null) {
            return 0;
        }
        // available() is only what can be read without blocking, so the stream is read to its end.
        try {
            long length = 0;
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                length += read;
            }
            return this.length = length;
        } finally {
            inputStream.close();
        }
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        InputStream inputStream = getInputStream();
        long totalLength = contentLength();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

        try {
            // Listener calls go through the main looper, off the thread that writes to the sink.
            Handler handler = new Handler(Looper.getMainLooper());
            long uploaded = 0;

            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                // Each post carries the bytes written before this chunk. For a 5000-byte file the
                // updates report 0, 2048 and 4096 bytes.
                handler.post(new ProgressUpdater(uploaded, totalLength));
                uploaded += read;
                sink.write(buffer, 0, read);
            }
        } finally {
            try {
                inputStream.close();
            } catch (Exception ignore) {
            }
        }
    }

    private class ProgressUpdater implements Runnable {
        private long mUploaded;
        private long mTotal;

        public ProgressUpdater(long uploaded, long total) {
            mUploaded = uploaded;
            mTotal = total;
        }

        @Override
        public void run() {
            if (mListener != null) {
                int precision = 100;
                // The multiplication and division use long arithmetic and truncate before
                // rounding: 100 * 2048 / 5000 gives 40, and 100 * 4096 / 5000 gives 81.
                mListener.onProgressUpdate(mUploaded, mTotal, Math.round(precision * mUploaded / mTotal));
            }
        }
    }

}
