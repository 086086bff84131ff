/*
 * Tests SoltariaIDActivity under Robolectric: launching through the launcher intent, window flags
 * and status bar colour, the serial it reports at different SDK levels and permission states, and
 * registering, feeding and disabling its SMS receiver. A shadow stands in for the native SMS
 * callback and logs each code it gets, so codesReceived shows what reached native code. Tests
 * overwrite Build.VERSION.SDK_INT by reflection, and restoreSdk puts back the level read when the
 * class loaded. The launch, deliverSms and REGEX members are also used by SoltariaIDLauncher.
 */
package it.soltaria.infocertid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.view.WindowManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoltariaIDActivityTest {
    /**
     * Group 1 captures the digits after TEXT_SEQUENCE, and only that group is handed on:
     * TEXT_SEQUENCE + "987 ok" yields "987". TEXT_SEQUENCE is joined in unquoted, so any regex
     * metacharacters in it act as regex syntax.
     */
    static final String REGEX = SMSReceiver.TEXT_SEQUENCE + "(\\d+)";
    /**
     * This is read once at class initialisation, before any test calls setSdk, so it holds the
     * runner's own level.
     */
    private static final int HOST_SDK = Build.VERSION.SDK_INT;

    /** Launches the activity as the launcher does: through the manifest's MAIN/LAUNCHER entry. */
    static SoltariaIDActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() drives the activity through create, start and resume, so window settings made in
        // those callbacks are in place before a test reads them.
        return Robolectric.buildActivity(SoltariaIDActivity.class, intent).setup().get();
    }

    /** Delivers one SMS_RECEIVED ordered broadcast whose parts are GSM SMS-DELIVER PDUs, one per text. */
    static void deliverSms(String... texts) {
        Object[] pdus = new Object[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // UTF-16BE matches the UCS-2 coding named in the header, two bytes per character, so
            // "ciao" gives a UDL of 8.
            byte[] body = texts[i].getBytes(StandardCharsets.UTF_16BE);
            // SMSC 00, SMS-DELIVER, sender 1234, PID 00, DCS UCS-2, timestamp, UDL.
            byte[] head = {0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 8, 0x62, 0x21, (byte) 0x81, 0, 0, 0, 0, (byte) body.length};
            byte[] pdu = new byte[head.length + body.length];
            System.arraycopy(head, 0, pdu, 0, head.length);
            System.arraycopy(body, 0, pdu, head.length, body.length);
            pdus[i] = pdu;
        }
        // BROADCAST_SMS is passed as the permission a receiver must hold, as for the system's own
        // SMS_RECEIVED broadcast.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(
                new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus),
                Manifest.permission.BROADCAST_SMS);
        // Idling the main looper runs the receiver before this returns, so a test can check the
        // log straight after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> codesReceived() {
        List<String> codes = new ArrayList<>();
        // Each log item under the shadow's tag is one code handed to native code, in the order the
        // parts were processed.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowJNIOpener.TAG)) {
            codes.add(item.msg);
        }
        return codes;
    }

    private static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    private static void setSdk(int sdk) {
        // SDK_INT is a static final field, and only code that reads it after this call sees the
        // new value. That is why tests set it after launch(), so that launching still runs at the
        // host level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @After
    public void restoreSdk() {
        setSdk(HOST_SDK);
    }

    @Test
    public void launchSecuresWindowAndColoursStatusBar() {
        SoltariaIDActivity activity = launch();

        assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(Color.parseColor(activity.getString(R.string.colorPrimaryDark)),
                activity.getWindow().getStatusBarColor());
    }

    @Test
    public void serialIsUnknownFinalFromApi29() {
        grant(Manifest.permission.READ_PHONE_STATE);
        ShadowBuild.setSerial("SERIAL-1");

        // At the runner's level the activity reports "unknown-final" even though the permission is
        // granted and a serial is set.
        assertEquals("unknown-final", launch().getSerial());
    }

    @Test
    public void serialBelowApi29ReadsBuildOnlyWithPermission() {
        SoltariaIDActivity activity = launch();
        ShadowBuild.setSerial("SERIAL-1");
        // Level P is 28, below 29, so getSerial takes the older path. Without READ_PHONE_STATE it
        // gives "unknown"; after the grant it gives Build's serial.
        setSdk(Build.VERSION_CODES.P);
        assertEquals("unknown", activity.getSerial());

        grant(Manifest.permission.READ_PHONE_STATE);
        assertEquals("SERIAL-1", activity.getSerial());
    }

    @Test
    public void serialPermissionRequestAndResult() {
        SoltariaIDActivity activity = launch();
        activity.requestSerialPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        ShadowBuild.setSerial("SERIAL-1");
        activity.onRequestPermissionsResult(SoltariaIDActivity.PERMISSION_REQUEST,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        setSdk(Build.VERSION_CODES.P);
        assertEquals("SERIAL-1", activity.getSerial());

        activity.onRequestPermissionsResult(SoltariaIDActivity.PERMISSION_REQUEST,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result replaces the serial stored by the earlier grant with "not_provided".
        assertEquals("not_provided", activity.getSerial());

        // Build.getSerial() is missing below API 26: a grant there stores Build.SERIAL.
        setSdk(Build.VERSION_CODES.N_MR1);
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SERIAL-25");
        activity.onRequestPermissionsResult(SoltariaIDActivity.PERMISSION_REQUEST,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        setSdk(Build.VERSION_CODES.P);
        assertEquals("SERIAL-25", activity.getSerial());
    }

    @Test
    public void registerAsksForReceiveSmsUntilGranted() {
        SoltariaIDActivity activity = launch();
        // With RECEIVE_SMS missing, registration returns false and requests that permission. After
        // the grant, the same call returns true.
        assertFalse(activity.registerSMSReceiver(REGEX));
        assertEquals(Manifest.permission.RECEIVE_SMS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        grant(Manifest.permission.RECEIVE_SMS);
        assertTrue(activity.registerSMSReceiver(REGEX));
    }

    @Test
    public void matchingPartsHandGroupOneToNativeCode() {
        grant(Manifest.permission.RECEIVE_SMS);
        launch().registerSMSReceiver(REGEX);

        // Three parts arrive in one broadcast: a match at the start, a part with no match, and a
        // match mid-text. Each part is matched on its own, giving "123456" then "987".
        deliverSms(SMSReceiver.TEXT_SEQUENCE + "123456", "ciao", "Il tuo " + SMSReceiver.TEXT_SEQUENCE + "987 ok");

        assertEquals(List.of("123456", "987"), codesReceived());
    }

    @Test
    public void regexWithoutGroupHandsNothingOn() {
        grant(Manifest.permission.RECEIVE_SMS);
        // This pattern has no group 1, so a matching text still hands nothing to native code.
        launch().registerSMSReceiver(SMSReceiver.TEXT_SEQUENCE);

        deliverSms(SMSReceiver.TEXT_SEQUENCE + "123456");

        assertTrue(codesReceived().isEmpty());
    }

    @Test
    public void disabledReceiverHandsNothingOn() {
        grant(Manifest.permission.RECEIVE_SMS);
        SoltariaIDActivity activity = launch();
        activity.registerSMSReceiver(REGEX);
        // Once disabled, a matching SMS delivered later produces no native call.
        activity.disableSMSReceiver();

        deliverSms(SMSReceiver.TEXT_SEQUENCE + "123456");

        assertTrue(codesReceived().isEmpty());
    }
}
