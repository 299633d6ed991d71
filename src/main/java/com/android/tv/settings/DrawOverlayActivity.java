/*
 * Sets the overlay panel layout, then looks up the package com.android.cts.verifier and, if it is
 * installed, sets that package's system-alert-window app op to allowed for its uid, each time the
 * activity is created.
 */
package com.android.tv.settings;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class DrawOverlayActivity extends Activity {

    private AppOpsManager mAppOpsManager;

    private ApplicationInfo mInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.overlay_panel);
        mAppOpsManager = (AppOpsManager)getSystemService(
                Context.APP_OPS_SERVICE);

        try {
            // The lookup throws instead of returning null when the package is absent, so the catch
            // leaves mInfo null and the check below returns before setMode.
            mInfo = getPackageManager().getApplicationInfo("com.android.cts.verifier",
                   PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Package not installed: nothing to grant.
        if (mInfo == null) {
            return;
        }

        // setMode needs both the uid and the package name, so this step depends on the lookup
        // having succeeded.
        mAppOpsManager.setMode(AppOpsManager.OP_SYSTEM_ALERT_WINDOW,
            mInfo.uid , "com.android.cts.verifier", AppOpsManager.MODE_ALLOWED);

    }
}
