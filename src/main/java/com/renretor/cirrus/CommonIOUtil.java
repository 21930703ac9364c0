package com.renretor.cirrus;

import java.io.Closeable;

public class CommonIOUtil {

    /**
     * Closes the given resource, ignoring a null and any failure to close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
            // nothing to do
        }
    }
}
