/*
 * Robolectric checks of three declared components: an overlay-permission activity, a widget
 * activity and a broadcast receiver. The open helper launches each activity through its whole
 * start-up lifecycle and checks that it set a content view. The overlay test launches twice around
 * installing the verifier package, to show that the app-op is granted only once that package is
 * known.
 */
package com.android.tv.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    /**
     * The app-op is set and checked under this package name and uid, and the installed PackageInfo
     * below uses the same pair.
     */
    private static final String VERIFIER = "com.android.cts.verifier";
    private static final int VERIFIER_UID = 12345;

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Starts the activity from its intent and checks that it shows its layout. */
    private void open(Class<? extends Activity> activityClass) {
        // setup() runs create, start, post-create, resume and visible, so the layout is in place
        // before its children are counted.
        Activity activity = Robolectric.buildActivity(activityClass,
                new Intent(mApp, activityClass)).setup().get();
        // Exactly one child under android.R.id.content shows that the activity set its content
        // view.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void drawOverlayAllowsTheVerifierOnlyOnceInstalled() {
        AppOpsManager appOps = (AppOpsManager) mApp.getSystemService(Context.APP_OPS_SERVICE);
        appOps.setMode(AppOpsManager.OP_SYSTEM_ALERT_WINDOW, VERIFIER_UID, VERIFIER,
                AppOpsManager.MODE_ERRORED);
        // The verifier is not installed yet, so this launch must leave the errored mode unchanged.
        open(DrawOverlayActivity.class);
        assertEquals(AppOpsManager.MODE_ERRORED, appOps.checkOpNoThrow(
                AppOpsManager.OP_SYSTEM_ALERT_WINDOW, VERIFIER_UID, VERIFIER));

        PackageInfo verifier = new PackageInfo();
        verifier.packageName = VERIFIER;
        verifier.applicationInfo = new ApplicationInfo();
        verifier.applicationInfo.packageName = VERIFIER;
        verifier.applicationInfo.uid = VERIFIER_UID;
        // Once the package manager knows the verifier with this uid, the same launch must switch
        // the op to allowed.
        shadowOf(mApp.getPackageManager()).installPackage(verifier);
        open(DrawOverlayActivity.class);
        assertEquals(AppOpsManager.MODE_ALLOWED, appOps.checkOpNoThrow(
                AppOpsManager.OP_SYSTEM_ALERT_WINDOW, VERIFIER_UID, VERIFIER));
    }

    @Test
    public void widgetActivityShowsItsLayout() {
        open(WidgetActivity.class);
    }

    @Test
    public void receiverIsDeclaredAndIgnoresWhatItIsSent() {
        Intent intent = new Intent(mApp, MyBroadCastReceiver.class);
        // An explicit-component query confirms that the manifest declares the receiver; an empty
        // result would throw at get(0).
        assertEquals(MyBroadCastReceiver.class.getName(), mApp.getPackageManager()
                .queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
        mApp.sendBroadcast(intent);
        // Draining the main looper delivers the broadcast, and the test passes as long as
        // onReceive throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
