package it.soltaria.infocertid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command, not a test: it does Android's part (launch, the user's permission grants, SMS
 * delivery) and the Qt side's calls on the activity, with -Dregex and -Dsms (texts split at '|').
 */
@RunWith(RobolectricTestRunner.class)
public class SoltariaIDLauncher {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        SoltariaIDActivity activity = SoltariaIDActivityTest.launch();
        activity.requestSerialPermission();
        allowRequestedPermission(activity);

        String regex = System.getProperty("regex", SoltariaIDActivityTest.REGEX);
        boolean registered = activity.registerSMSReceiver(regex);
        System.out.println("registerSMSReceiver: " + registered);
        if (!registered) {
            allowRequestedPermission(activity);
            System.out.println("registerSMSReceiver after the grant: " + activity.registerSMSReceiver(regex));
        }
        System.out.println("getSerial: " + activity.getSerial());

        for (String text : System.getProperty("sms", "").split("\\|")) {
            System.out.println("SMS: " + text);
            SoltariaIDActivityTest.deliverSms(text);
        }
        activity.disableSMSReceiver();
    }

    /** As Android does once the user allows what the activity asked for: the result comes back to the activity. */
    private static void allowRequestedPermission(SoltariaIDActivity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            return;
        }
        String[] permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, request.intent.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }
}
