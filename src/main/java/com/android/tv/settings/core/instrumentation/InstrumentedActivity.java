package com.android.tv.settings.core.instrumentation;

import androidx.fragment.app.FragmentActivity;

/** Base for activities that declare their metrics category. */
public abstract class InstrumentedActivity extends FragmentActivity {

    /** The metrics category of this screen. */
    public abstract int getMetricsCategory();
}
