// Stand-in for the maker's push library (vcode fcm): receives the device's push token.
package com.renralia.vcode.fcm;

public interface VCFirebaseInstanceIdDelegate {
    void onCompletedGetToken(String token);
}
