/*
 * Reads a stream to its end into a byte array in 1024-byte chunks and closes the stream on every
 * path.
 */
package com.talrovel.accuroam.core.support;

import com.talrovel.accuroam.core.AccuRoamPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {
    private static final String TAG = AccuRoamPreferences.getTag(StreamUtil.class);

    public StreamUtil() {
    }

    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n = -1;

        // Read errors are logged and swallowed, returning whatever bytes arrived before them; only
        // an exception from close in finally reaches the caller.
        try {
            do {
                if ((n = inputStream.read(buf)) == -1) {
                    break;
                }

                bos.write(buf, 0, n);
            } while (n != -1);
        } catch (Exception e) {
            if (AppLog.errorEnabled) {
                AppLog.logError(TAG, "Exception reading bytes", e);
            }
        } finally {
            inputStream.close();
        }

        byte[] bytes = bos.toByteArray();
        return bytes;
    }
}
