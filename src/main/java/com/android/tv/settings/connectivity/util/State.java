package com.android.tv.settings.connectivity.util;

import androidx.fragment.app.Fragment;

/** A step of a flow run by the {@link StateMachine}. */
public interface State {

    /** Enters the state moving forward. */
    void processForward();

    /** Enters the state moving back. */
    void processBackward();

    /** The fragment this state shows, or null. */
    Fragment getFragment();

    /** Shows the fragment of the current state; implemented by the activity. */
    interface FragmentChangeListener {
        void onFragmentChange(Fragment newFragment, boolean movingForward);
    }

    /** Told the event with which the current state is complete. */
    interface StateCompleteListener {
        void onComplete(int event);
    }
}
