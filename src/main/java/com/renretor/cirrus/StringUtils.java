package com.renretor.cirrus;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * commons-lang3's StringUtils plus the stream helper the app needs.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * Reads the whole stream as UTF-8 text. The stream is left open.
     */
    public static String getStreamAsString(InputStream inputStream) throws IOException {
        return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
    }
}
