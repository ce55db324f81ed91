/*
 * Stand-in for the iPass SmartConnect plug-in, which is not part of this project. IPassSmartConnectManager
 * loads this class by name and drives it only through ConnectionController: connect with the SIM
 * credentials, pause (reset), resume (start), disconnect, stop (log export) and status reports.
 * There is no SmartConnect engine behind it, so it never reports itself active: the app then keeps
 * doing its own WISPr logins, as it does when the plug-in is absent.
 */
package com.talrovel.accuipasssmartconnectservice;

import android.content.Context;

import com.talrovel.accuroam.vpn.ConnectionController;

public class AccuIPassSmartConnectServiceImplementation implements ConnectionController {

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean connect(String profile, Context context, String userName, String password, String pskKey,
                           String accuServer, ConnectionCallback callback) {
        // The callback is never called in this stub, whatever profile, credentials or server are
        // passed, and the connection state stays inactive.
        return false;
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void setStatus(int status) {
    }
}
