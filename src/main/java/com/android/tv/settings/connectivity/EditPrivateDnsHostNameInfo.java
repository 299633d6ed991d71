package com.android.tv.settings.connectivity;

import androidx.lifecycle.ViewModel;

/** Wrapper ViewModel class for Private DNS HostName. */
public class EditPrivateDnsHostNameInfo extends ViewModel {
    /**
     * Hostname typed in the manual step. It is null until entered, and the activity resets it to
     * null each time it is created.
     */
    private String mHostName;

    /** Get the hostname */
    public String getHostName() {
        return mHostName;
    }

    /** Set the hostname */
    public void setHostName(String hostName) {
        mHostName = hostName;
    }
}
