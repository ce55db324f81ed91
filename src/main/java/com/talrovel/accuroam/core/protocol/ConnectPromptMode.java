/*
 * Three show and auto combinations; DEFAULT_MODE picks SHOW_DONT_AUTO.
 */
package com.talrovel.accuroam.core.protocol;

public enum ConnectPromptMode {

    SHOW_AND_AUTO,
    SHOW_DONT_AUTO,
    DONT_SHOW_DONT_AUTO;

    public static final ConnectPromptMode DEFAULT_MODE = 
        ConnectPromptMode.SHOW_DONT_AUTO;

}
