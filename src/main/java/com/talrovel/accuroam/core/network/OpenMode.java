/*
 * Two network open modes, each with a label; only ROAMING_OPEN reports itself as roaming.
 */
package com.talrovel.accuroam.core.network;

public enum OpenMode {


    ROAMING_OPEN("Roaming"), HOME_OPEN("Home");
    String label;

    private OpenMode(String str) {
        this.label = str;
    }

    public boolean isRoaming() {
        return equals(ROAMING_OPEN);
    }
}
