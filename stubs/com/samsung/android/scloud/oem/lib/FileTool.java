package com.samsung.android.scloud.oem.lib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the file helper of Samsung's cloud sync library, which the app calls while it
 * writes a downloaded attachment into its own store.
 */
public class FileTool {

    /** Told after each block is written. */
    public interface PDMProgressListener {
        void transferred(long currentPos, long totalLength);
    }

    private FileTool() {
    }

    /**
     * Copies the stream to its end into the file and syncs it to the disk. totalLength is the
     * length the caller expects (0 when it does not know) and is handed to the listener as it is.
     */
    public static void writeToFile(InputStream in, long totalLength, FileOutputStream out,
            PDMProgressListener listener) throws IOException {
        byte[] buffer = new byte[8192];
        long written = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            written += read;
            if (listener != null) {
                listener.transferred(written, totalLength);
            }
        }
        out.flush();
        out.getFD().sync();
    }
}
