/*
 * Mutable static ints; UNSET_LEVEL takes Java's default of zero.
 */
package com.talrovel.accuroam.core.protocol;

public class SettingsDefaults {

    public static int UNSET_LEVEL;

    public static int DEFAULT_LEVEL = 1;

}
