/*
 * Locates the app database file and a lock file beside it named with ".lock" appended; the
 * database counts as usable only while it exists and no lock file does.
 */
package com.talrovel.accuroam.core.support;

import android.content.Context;

import java.io.File;

public class DatabaseFiles {
    public DatabaseFiles() {
    }

    public static final File getDatabaseFile(Context context) {
        return context.getDatabasePath("accuredb");
    }

    public static final File getLockFile(Context context) {
        File originalDatabaseFile = getDatabaseFile(context);
        return new File(originalDatabaseFile.getParentFile(), originalDatabaseFile.getName() + ".lock");
    }

    public static boolean isDatabaseUsable(Context context) {
        return getDatabaseFile(context).exists() && !getLockFile(context).exists();
    }
}
