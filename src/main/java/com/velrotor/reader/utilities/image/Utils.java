package com.velrotor.reader.utilities.image;

import com.velrotor.reader.utilities.L;

import java.io.Closeable;
import java.io.IOException;

public class Utils {

    /**
     * Closes a stream or an HTTP response; null is skipped and a failure to close only logged.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                L.debug("Utils", e.getMessage(), e);
            }
        }
    }
}
