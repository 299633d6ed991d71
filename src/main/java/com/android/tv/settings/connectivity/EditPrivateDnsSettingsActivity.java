/*
 * Hosts the Private DNS editing flow by wiring five states into a shared StateMachine and swapping
 * each state's fragment into the container when a state asks for it. Fragments report result codes
 * to the machine's listener, and the transitions registered in onCreate pick the next state for
 * each code; code 14 from the settings, hostname and connect states leads to the save-success
 * state in every case. The machine and the hostname holder are activity-scoped ViewModels, so the
 * state fragments reach the same instances through ViewModelProviders. When the machine calls back
 * with a result, the activity sets it and finishes.
 */
package com.android.tv.settings.connectivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.android.tv.settings.R;
import com.android.tv.settings.connectivity.setup.PrivateDnsConnectState;
import com.android.tv.settings.connectivity.setup.PrivateDnsHostNameSettingsState;
import com.android.tv.settings.connectivity.setup.PrivateDnsManualState;
import com.android.tv.settings.connectivity.setup.PrivateDnsSettingsState;
import com.android.tv.settings.connectivity.util.State;
import com.android.tv.settings.connectivity.util.StateMachine;
import com.android.tv.settings.core.instrumentation.InstrumentedActivity;

/** Wrapper Activity for all configuration fragments. */
public class EditPrivateDnsSettingsActivity extends InstrumentedActivity
        implements State.FragmentChangeListener {

    private StateMachine mStateMachine;
    /**
     * Called by the state machine when the flow ends; the result it passes becomes the activity
     * result just before the activity closes.
     */
    private final StateMachine.Callback mStateMachineCallback =
            (result) -> {
                setResult(result);
                finish();
            };

    /** Create the Intent required to start this activity. */
    public static Intent createIntent(Context context) {
        return new Intent(context, EditPrivateDnsSettingsActivity.class);
    }

    /**
     * Null fragments are ignored. The forward flag picks an open or a close transition, so moving
     * back looks different from moving on, and replace keeps a single state fragment in the
     * container.
     */
    private void updateView(Fragment fragment, boolean forward) {
        if (fragment != null) {
            final FragmentTransaction transaction =
                    getSupportFragmentManager().beginTransaction();

            if (forward) {
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            } else {
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            }

            transaction.replace(
                    R.id.wifi_container, fragment, "EditPrivateDnsSettings");
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation goes to the state machine rather than the fragment back stack, since
        // updateView never adds its transactions to that stack.
        mStateMachine.back();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wifi_container);

        // Activity-scoped, so the fragments built by the states get this same instance and can
        // report their codes to it.
        mStateMachine = ViewModelProviders.of(this).get(StateMachine.class);
        mStateMachine.setCallback(mStateMachineCallback);

        // Clear other configuration data
        final EditPrivateDnsHostNameInfo editPrivateDnsHostNameInfo =
                ViewModelProviders.of(this).get(EditPrivateDnsHostNameInfo.class);
        // Runs on every onCreate, so the manual-entry row starts without a title and the connect
        // state never sees a hostname left in the holder by an earlier pass.
        editPrivateDnsHostNameInfo.setHostName(null);

        SaveSuccessState saveSuccess = new SaveSuccessState(this);
        PrivateDnsSettingsState privateDnsSettingsState = new PrivateDnsSettingsState(this);
        PrivateDnsHostNameSettingsState privateDnsHostNameSettingsState =
                new PrivateDnsHostNameSettingsState(this);
        PrivateDnsManualState privateDnsManualState = new PrivateDnsManualState(this);
        PrivateDnsConnectState privateDnsConnectState = new PrivateDnsConnectState(this);

        mStateMachine.addState(
                privateDnsSettingsState,
                14,
                saveSuccess);
        mStateMachine.addState(
                privateDnsSettingsState,
                2,
                privateDnsHostNameSettingsState);
        mStateMachine.addState(
                privateDnsHostNameSettingsState,
                14,
                saveSuccess);
        mStateMachine.addState(
                privateDnsHostNameSettingsState,
                2,
                privateDnsManualState);
        // Code 5, sent after manual entry, moves on to the connectivity check; code 15, which that
        // check sends on either failure, returns to manual entry.
        mStateMachine.addState(
                privateDnsManualState,
                5,
                privateDnsConnectState);
        mStateMachine.addState(
                privateDnsConnectState,
                15,
                privateDnsManualState);
        mStateMachine.addState(
                privateDnsConnectState,
                14,
                saveSuccess);

        // start is called only after every transition above is registered.
        mStateMachine.setStartState(privateDnsSettingsState);
        mStateMachine.start(true);
    }

    @Override
    public void onFragmentChange(Fragment fragment, boolean forward) {
        updateView(fragment, forward);
    }

    @Override
    public int getMetricsCategory() {
        return 603;
    }
}
