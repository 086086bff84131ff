/*
 * Catches incoming SMS messages, pulls an OTP out of them with a configurable regex, and hands the
 * OTP to a registered SMSOtpReceiver. An Activity that implements the interface first calls
 * setSmsRegexCatcher, then activateWithPermissionRequest, which either asks for RECEIVE_SMS or
 * registers a new receiver. The pattern and the callback are static, so every instance shares
 * them, and the latest values win.
 */
package it.soltaria.infocertid;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsMessage;
import android.util.Log;

import it.soltaria.infocertid.model.SMSOtpReceiver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * Classe che implementa la logica di sms Receiver, l'inizializzazione prevede questa chiamata
 *
 *  SMSReceiver.activateWithPermissionRequest ( SMSOtpReceiver x);// dove x sara' la reference all'oggetto che cattura gli sms
 *
 *  **/

public class SMSReceiver extends BroadcastReceiver {

    /**
     * Request code passed with the RECEIVE_SMS request, and checked again in the activity's
     * permission callback.
     */
    public static int PERMISSION_REQUEST = 123;

    final static public String LOG_TAG = "SMSReceiver";
    final static public String TEXT_SEQUENCE = "codice di autenticazione: ";

    /**
     * Static, so each new instance built with a callback replaces the one before it, while the
     * no-argument constructor leaves it as it is.
     */
    private static SMSOtpReceiver callBack;
    /**
     * Group 1 of this pattern is the OTP: for example, "codice di autenticazione: (\\d+)" applied
     * to "... codice di autenticazione: 482913" gives "482913".
     */
    private static String smsRegexCatcher = "";

    public static void setSmsRegexCatcher(String regexCatcher) {
        smsRegexCatcher = regexCatcher;
    }

    public SMSReceiver(SMSOtpReceiver activityReciever) {
        callBack = activityReciever;
    }

    public SMSReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Retrieves a map of extended data from the intent.
        final Bundle bundle = intent.getExtras();

        try {

            if (bundle != null) {

                // Each PDU is parsed and matched on its own, so a code split across parts of a
                // multi-part SMS is not joined back together.
                final Object[] pdusObj = (Object[]) bundle.get("pdus");

                if (pdusObj != null) {
                    for (int i = 0; i < pdusObj.length; i++) {

                        SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                        String phoneNumber = currentMessage.getDisplayOriginatingAddress();

                        String message = currentMessage.getDisplayMessageBody();

                        Log.i(LOG_TAG, "senderNum: " + phoneNumber);

                        Pattern pattern = Pattern.compile(smsRegexCatcher);
                        final Matcher matcher = pattern.matcher(message);
                        if (matcher.find()) {
                            // For an ordered broadcast, this stops lower-priority receivers from
                            // getting a matched SMS.
                            abortBroadcast();
                            String pin = matcher.group(1);
                            if (callBack != null) {
                                Log.i("DEBUG", "OTP received");
                                callBack.onOtpRecieve(pin);
                            }
                        }
                    } // end for loop
                }
            }
        } catch (Exception e) {
            // Any failure, including a pattern with no capturing group, is only logged, and the
            // callback is not called.
            Log.e(LOG_TAG, "Exception smsReceiver" + e);
        }
    }

    /**
     * Returns null when the argument is not an Activity, or when permission is still missing. In
     * that case the request runs asynchronously, and the caller has to call again after it is
     * granted, because nothing registers the receiver later on its own.
     */
    static public SMSReceiver activateWithPermissionRequest(SMSOtpReceiver activityReciever) {
        if (activityReciever instanceof Activity) {
            Activity act = (Activity) activityReciever;
            if (ContextCompat.checkSelfPermission(act, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                Log.i(LOG_TAG, "Request permissions");
                ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.RECEIVE_SMS}, PERMISSION_REQUEST);
            } else {
                return activateWithOUTPremissionRequest(activityReciever);
            }
        }
        return null;
    }

    static public SMSReceiver activateWithOUTPremissionRequest(SMSOtpReceiver activityReciever) {
        if (activityReciever instanceof Activity) {
            Activity act = (Activity) activityReciever;
            Log.i(LOG_TAG, "Registering SMSReceiver");
            IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            // The highest priority puts this receiver ahead of the others for the ordered SMS
            // broadcast.
            intentFilter.setPriority(Integer.MAX_VALUE);
            SMSReceiver s = new SMSReceiver(activityReciever);
            // Only senders that hold BROADCAST_SMS can deliver to this receiver, and the caller
            // keeps the returned instance so it can unregister it later.
            act.registerReceiver(s, intentFilter, Manifest.permission.BROADCAST_SMS, null);
            return s;
        }
        return null;
    }


}
