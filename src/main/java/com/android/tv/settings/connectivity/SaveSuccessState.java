/*
 * The last step of a settings flow. Entering it forward finishes the flow with RESULT_OK through
 * the activity's shared StateMachine. Going back does nothing, and it shows no fragment.
 */
package com.android.tv.settings.connectivity;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.android.tv.settings.connectivity.util.State;
import com.android.tv.settings.connectivity.util.StateMachine;

/** Reached once a setting is saved: ends the flow with RESULT_OK. */
public class SaveSuccessState implements State {
    private final FragmentActivity mActivity;

    public SaveSuccessState(FragmentActivity activity) {
        mActivity = activity;
    }

    @Override
    public void processForward() {
        // The machine comes from the activity's view-model store, so this is the same instance
        // that the activity's fragments and other states use.
        ViewModelProviders.of(mActivity).get(StateMachine.class).finish(Activity.RESULT_OK);
    }

    @Override
    public void processBackward() {
    }

    @Override
    public Fragment getFragment() {
        return null;
    }
}
