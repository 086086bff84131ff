/*
 * Qt-based host Activity that blocks screen capture, reads the device serial when it can, and
 * turns SMS OTPs into native calls. registerSMSReceiver sets the OTP pattern and registers an
 * SMSReceiver, and onOtpRecieve forwards each match through NativeBridge. The serial is cached in
 * a field that getSerial, requestSerialPermission and the permission callback all update.
 */
package it.soltaria.infocertid;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import it.soltaria.infocertid.model.SMSOtpReceiver;

import org.qtproject.qt5.android.bindings.QtActivity;

public class SoltariaIDActivity extends QtActivity implements SMSOtpReceiver {

    private SMSReceiver smsReceiverInstance;
    public static final String TAG = "SoltariaIDActivity";
    public static int PERMISSION_REQUEST = 123;
    private String android_id = "";

    /**
     * Cached result that getSerial returns: "unknown" at first, "not_provided" after a refused
     * request, otherwise the value last read.
     */
    private String SerialNumber = "unknown";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window contents out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        Log.d(TAG, "onCreate");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // parseColor expects the resource string to be a color such as "#RRGGBB", and
                // throws if it is not.
                window.setStatusBarColor(android.graphics.Color.parseColor(getString(R.string.colorPrimaryDark)));
            }
        }
        android_id = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    public String getSerial() {
        try{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        // From Q on, this returns a fixed marker and leaves the cached field
                        // unchanged.
                        return "unknown-final";
                    } else {
                        // checkSelfPermission reports either granted or denied, so "not denied"
                        // here means granted.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_DENIED){
                            SerialNumber = Build.getSerial();
                        }
                    }
                }else{
                    SerialNumber = Build.SERIAL;
                }
        }catch (Exception e) {
            // A failed read, such as a SecurityException, keeps the previously cached value.
            Log.i(TAG, "Cant get serial");
        }
        return SerialNumber;
    }

    public void requestSerialPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Request permissions");
            // Resets the cache before the asynchronous request, so getSerial gives "unknown" until
            // the result comes in.
            SerialNumber = "unknown";
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST);
        }
    }

    public boolean registerSMSReceiver(String smsRegexCatcher) {
        SMSReceiver.setSmsRegexCatcher(smsRegexCatcher);
        smsReceiverInstance = SMSReceiver.activateWithPermissionRequest(this);
        // False covers both a missing permission and a pending request, so callers should retry
        // after it is granted.
        return smsReceiverInstance != null;
    }

    public void disableSMSReceiver() {
        Log.d(TAG, "disableSMSReceiver");
        if (smsReceiverInstance != null) {
            // Clearing the field afterwards makes repeated calls harmless, since unregistering a
            // receiver twice would throw.
            unregisterReceiver(smsReceiverInstance);
            smsReceiverInstance = null;
        }
    }

    @Override
    public void onOtpRecieve(String otp) {
        NativeBridge.smsReceived(otp);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Both the SMS request and the phone-state request use 123, so either one ends up in this
        // branch, and only the first result is checked.
        if (requestCode == SMSReceiver.PERMISSION_REQUEST) {

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try{
                    // Granting RECEIVE_SMS also leads here, so a serial read can fail, and the
                    // failure is caught and logged.
                    SerialNumber = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
                } catch (Exception e){
                    Log.i(TAG, "Cant get serial");
                }
            } else {
                Log.i(TAG, "Errore nella richiesta permessi");
                SerialNumber = "not_provided";
            }
        }
    }
}
