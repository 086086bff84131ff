// Stand-in for the Qt application's native library, which implements JNIOpener.smsReceived in C++.
// Robolectric puts it in place of the native method (robolectric.properties, shadows=); it logs
// each code that it gets under its own tag.
package it.soltaria.infocertid;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "it.soltaria.infocertid.JNIOpener")
public class ShadowJNIOpener {
    public static final String TAG = "NativeSmsReceived";

    @Implementation
    public static int smsReceived(String smsText) {
        Log.i(TAG, smsText);
        return 0;
    }
}
