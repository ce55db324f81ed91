/*
 * Same three constants as ConnectPromptMode but a distinct type; DEFAULT_POLICY is SHOW_DONT_AUTO.
 */
package com.talrovel.accuroam.core.protocol;

public enum ConnectPromptPolicy {

    SHOW_AND_AUTO,
    SHOW_DONT_AUTO,
    DONT_SHOW_DONT_AUTO;

    public static final ConnectPromptPolicy DEFAULT_POLICY = 
        ConnectPromptPolicy.SHOW_DONT_AUTO;

}
