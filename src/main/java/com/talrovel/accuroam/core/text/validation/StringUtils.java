/*
 * Answers null, empty and whitespace questions about strings and moves text between strings and
 * byte streams as UTF-8. The checks stand alone, and readString and toInputStream convert in
 * opposite directions with the same encoding.
 */
package com.talrovel.accuroam.core.text.validation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static string checks and stream conversions.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    /**
     * True for null, empty or whitespace only.
     */
    public static boolean isBlank(String s) {
        // trim drops leading and trailing characters up to the space character, so a string of
        // only spaces and tabs counts as blank.
        return s == null || s.trim().length() == 0;
    }

    /**
     * The internet check URL (generate_204) answers with an empty body when the device is online,
     * so only a reply without text is valid.
     */
    public static boolean isValid(String s) {
        // For non-null text this is the same test as isBlank, but null gives false: "" and "  "
        // are true.
        return s != null && s.trim().length() == 0;
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        try {
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // Decoding once, after all chunks are joined, keeps a multi-byte character that was split
        // across two reads intact.
        return out.toString("UTF-8");
    }

    public static InputStream toInputStream(String s) throws IOException {
        return new ByteArrayInputStream(s.getBytes("UTF-8"));
    }
}
