/*
 * Declares lifecycle calls start, stop and reset, plus connect, disconnect and setStatus; connect
 * returns a boolean and takes a ConnectionCallback, which has no methods.
 */
package com.talrovel.accuroam.vpn;

import android.content.Context;

public interface ConnectionController {


    interface ConnectionCallback {

    }

    void start();
    void stop();
    void reset();
    boolean isActive();
    boolean connect(String profile, Context context, String userName, String password, String pskKey, String accuServer, ConnectionCallback callback);
    void disconnect();
    void setStatus(int status);

}
