/*
 * Formats a byte count as text with one decimal and a decimal (1000) or binary (1024) unit prefix.
 */
package com.talrovel.accuroam.core.support;

public class ByteFormat {
    public ByteFormat() {
    }

    public static String formatBytes(long bytes, boolean si) {
        int unit = si?1000:1024;
        if(bytes < (long)unit) {
            return bytes + " B";
        } else {
            // Example: 1536 with si false gives exp 1, prefix "Ki" and value 1.5, so "1.5 KiB".
            int exp = (int)(Math.log((double)bytes) / Math.log((double)unit));
            String pre = (si?"kMGTPE":"KMGTPE").charAt(exp - 1) + (si?"":"i");
            return String.format("%.1f %sB", new Object[]{Double.valueOf((double)bytes / Math.pow((double)unit, (double)exp)), pre});
        }
    }
}
