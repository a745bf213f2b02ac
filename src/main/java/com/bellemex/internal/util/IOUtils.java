package com.bellemex.internal.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream and size helpers of the SDK.
 */
public class IOUtils {

    /**
     * The whole stream as UTF-8 text; the stream is closed.
     */
    public static String convertInputStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    /**
     * The pixels of a size such as "320", "320px" or "320.5px"; 0 for anything else ("auto").
     */
    public static int parsePixelString(String size) {
        String number = size.trim().replace("px", "");
        try {
            return (int) Double.parseDouble(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
