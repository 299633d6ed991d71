/*
 * Shows the activity_widget layout when created; the activity holds no state and does nothing
 * else.
 */
package com.android.tv.settings;

import android.app.Activity;
import android.os.Bundle;

public class WidgetActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget);
    }
}
