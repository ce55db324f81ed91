package com.talrovel.accuroam.core.support;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcelable;

import com.talrovel.accuroam.core.dao.entity.HotspotDetails;
import com.talrovel.accuroam.core.protocol.ConnectionState;

import java.util.ArrayList;

/**
 * Static helpers for formatting log text and returning values unchanged.
 */
public class ValueHelper {

    /**
     * Indents every line after the first of the provided string by two spaces
     * @param target the string to indent
     * @return the indented string, or two spaces if target is null
     */
    public static String indent(final String target) {
        if (target == null) return "  ";
        return target.replaceAll("\n", "\n  ");
    }

    // methods in this section return their argument unchanged
    public static int identity(final int val) {
        return val;
    }
    public static Context identity(final Context context) {
        return context;
    }
    public static Bundle identity(final Bundle bundle) {
        return bundle;
    }
    public static Messenger identity(final Messenger messenger) {
        return messenger;
    }
    public static Parcelable identity(Parcelable val) {
        return val;
    }
    public static ConnectionState identity(ConnectionState val) {
        return val;
    }
    public static HotspotDetails identity(HotspotDetails val) {
        return val;
    }
    public static Long identity(Long val) {
        return val;
    }
    public static ArrayList<Uri> identity(ArrayList<Uri> val) { return val; }
    public static boolean identity(boolean val) {
        return val;
    }
    /**
     * Same as identity(int), under a different name.
     */
    public static int passThrough(final int val) {
        return val;
    }
    public static String identity(String foo) {
        return foo;
    }
}
