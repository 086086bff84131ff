/*
 * Logs each OTP text it gets, then passes it unchanged to the native smsReceived function declared
 * in JNIOpener.
 */
package it.soltaria.infocertid;

import android.util.Log;

public class NativeBridge {
    public static final String TAG = "JavaNativeBridge";

    public static void smsReceived(String text) {
        Log.d(TAG, "smsReceived");
        JNIOpener.smsReceived(text);
    }
}
