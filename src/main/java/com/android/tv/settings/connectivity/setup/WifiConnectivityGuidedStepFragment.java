package com.android.tv.settings.connectivity.setup;

import androidx.leanback.app.GuidedStepSupportFragment;

/** Base of the guided steps of the connectivity flows. */
public abstract class WifiConnectivityGuidedStepFragment extends GuidedStepSupportFragment {
}
