/*
 * Streams one HTTP response body to disk. It checks the status and the content type, reports the
 * length and progress to an optional callback, and writes to a .part file that is renamed onto the
 * target only after success. The connection is always disconnected in the outer finally.
 */
package com.ixdato.roqya.Sheikhs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP. The body goes to a temporary file beside the target, which
 * replaces the target only when the whole body has arrived, so a failed or stopped transfer leaves
 * no partial file.
 */
public final class DownloadUtils {

    public interface ProgressCallback {
        /** How many bytes pass between two onProgress calls. */
        int getProgressStep();

        /** Returns true to stop the transfer. */
        boolean onProgress(long progressBytes);

        /** The content length, 0 when unknown; called before the body is read. */
        void setTotalBytes(long bytes);
    }

    /** The server sent a content type that the caller refuses. */
    public static class UnacceptableContentException extends IOException {
        UnacceptableContentException(String message) {
            super(message);
        }
    }

    private DownloadUtils() {
    }

    public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // With a null accept header, no Accept request property is set.
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            // getResponseCode sends the request. A status outside 200 to 299, such as 304 or 404,
            // ends the download with an IOException before any file is made.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // The content type is cut to its lower-case media type before the lookup:
                // "Text/HTML; charset=UTF-8" becomes "text/html", so the collection must hold
                // lower-case types without parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new UnacceptableContentException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // An unknown length comes back as -1 and is reported as 0.
            if (callback != null) callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));

            File partFile = new File(file.getPath() + ".part");
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                // A step of 0 or less is raised to 1.
                int step = callback != null ? Math.max(callback.getProgressStep(), 1) : Integer.MAX_VALUE;
                byte[] buffer = new byte[8192];
                long total = 0;
                long nextReport = step;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // A report comes once at least step bytes have passed since the last one, not
                    // at exact multiples. With step 10000 and full 8192-byte reads, the first
                    // report is at 16384 bytes and the next at 32768, the first total reaching
                    // 26384.
                    if (total >= nextReport) {
                        nextReport = total + step;
                        // A true here returns with complete still false, so the streams close, the
                        // finally deletes the part file and the target stays as it was.
                        if (callback.onProgress(total)) return;
                    }
                }
                // One last report with the full total runs after the body ends, and the caller can
                // still stop here.
                if (callback != null && callback.onProgress(total)) return;
                complete = true;
            } finally {
                if (complete) {
                    // If the rename fails, the part file is removed and the failure is thrown.
                    if (!partFile.renameTo(file)) {
                        partFile.delete();
                        throw new IOException("Unable to write " + file);
                    }
                } else {
                    // Reached after a stop from the callback and after any exception while reading
                    // or writing.
                    partFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
