/*
 * Shows the top-level Private DNS choice of off, automatic or hostname, with the row for the
 * current mode pre-selected. Off and automatic write the mode to the Global settings and report
 * code 14, which the activity maps to the save-success state; hostname writes nothing and reports
 * code 2 to open the hostname choice. It is the flow's start state, and its fragment is rebuilt on
 * each entry.
 */
package com.android.tv.settings.connectivity.setup;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.lifecycle.ViewModelProviders;

import com.android.tv.settings.R;
import com.android.tv.settings.connectivity.util.State;
import com.android.tv.settings.connectivity.util.StateMachine;

import java.util.List;

/** Private DNS settings state** */
public class PrivateDnsSettingsState implements State {

    /** Fragment displays for choosing Private DNS server options. */
    public static class PrivateDnsSettingsFragment extends WifiConnectivityGuidedStepFragment {
        /**
         * These ids only need to be distinct; onGuidedActionClicked matches on them.
         */
        private static final long PRIVATE_DNS_OFF = 100001L;
        private static final long PRIVATE_DNS_AUTOMATIC = 100002L;
        private static final long PRIVATE_DNS_HOST_NAME = 100003L;

        private StateMachine mStateMachine;

        /**
         * Selects the first action whose title matches; null or no match leaves the default row
         * selected.
         */
        private void moveToPosition(CharSequence firstOptionTitle) {
            if (firstOptionTitle == null) {
                return;
            }
            for (int i = 0; i < getActions().size(); i++) {
                if (TextUtils.equals(getActions().get(i).getTitle(), firstOptionTitle)) {
                    setSelectedActionPosition(i);
                    break;
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Taken from the activity so the codes sent from onGuidedActionClicked reach the
            // transitions the activity registered.
            mStateMachine = ViewModelProviders.of(getActivity()).get(StateMachine.class);
            super.onCreate(savedInstanceState);
        }

        /**
         * Row order here sets the positions that moveToPosition looks up by title.
         */
        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            final Context context = getActivity();
            GuidedAction action = new GuidedAction.Builder(context)
                .title(getString(R.string.private_dns_action_off))
                .id(PRIVATE_DNS_OFF)
                .build();
            actions.add(action);

            action = new GuidedAction.Builder(context)
                .title(getString(R.string.private_dns_action_automatic))
                .id(PRIVATE_DNS_AUTOMATIC)
                .build();
            actions.add(action);

            action = new GuidedAction.Builder(context)
                .title(getString(R.string.private_dns_action_hostname))
                .id(PRIVATE_DNS_HOST_NAME)
                .build();
            actions.add(action);
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.title_private_dns_settings);

            return new GuidanceStylist.Guidance(title, null, null /* breadcrumb */, null);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // The hostname row leaves the mode unchanged, so it becomes hostname only when a later
            // state saves a server.
            if (action.getId() == PRIVATE_DNS_OFF) {
                Settings.Global.putString(getActivity().getContentResolver(),
                        Settings.Global.PRIVATE_DNS_MODE, "off");
                mStateMachine.getListener().onComplete(14);
            } else if (action.getId() == PRIVATE_DNS_AUTOMATIC) {
                Settings.Global.putString(getActivity().getContentResolver(),
                        Settings.Global.PRIVATE_DNS_MODE, "opportunistic");
                mStateMachine.getListener().onComplete(14);
            } else if (action.getId() == PRIVATE_DNS_HOST_NAME) {
                mStateMachine.getListener().onComplete(2);
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Falls back from the stored mode to the default-mode setting and then to
            // opportunistic. For example, with neither key set the mode becomes opportunistic and
            // the automatic row is selected; a value matching none of the three leaves
            // firstOptionTitle null and the selection unchanged.
            String privateDnsMode = Settings.Global.getString(
                    getActivity().getContentResolver(), Settings.Global.PRIVATE_DNS_MODE);
            // Show default mode if private dns mode has not been initialized.
            if (privateDnsMode == null) {
                privateDnsMode = Settings.Global.getString(getActivity().getContentResolver(),
                        Settings.Global.PRIVATE_DNS_DEFAULT_MODE);
            }
            if (privateDnsMode == null) {
                privateDnsMode = "opportunistic";
            }

            boolean bOff = "off".equals(privateDnsMode);
            boolean bAutomatic = "opportunistic".equals(privateDnsMode);
            boolean bHostName  = "hostname".equals(privateDnsMode);
            CharSequence firstOptionTitle = null;
            if (bOff) {
                firstOptionTitle = getString(R.string.private_dns_action_off);
            } else if (bAutomatic) {
                firstOptionTitle = getString(R.string.private_dns_action_automatic);
            } else if (bHostName) {
                firstOptionTitle = getString(R.string.private_dns_action_hostname);
            }
            moveToPosition(firstOptionTitle);
        }
    }

    private final FragmentActivity mActivity;
    private Fragment mFragment;

    public PrivateDnsSettingsState(FragmentActivity activity) {
        mActivity = activity;
    }

    @Override
    public Fragment getFragment() {
        return mFragment;
    }

    /**
     * Each entry builds a new fragment, so onViewCreated re-reads the mode to place the selection;
     * false asks for the close transition.
     */
    @Override
    public void processBackward() {
        mFragment = new PrivateDnsSettingsFragment();
        final FragmentChangeListener listener = (FragmentChangeListener) mActivity;
        if (listener != null) {
            listener.onFragmentChange(mFragment, false);
        }
    }

    @Override
    public void processForward() {
        mFragment = new PrivateDnsSettingsFragment();
        final FragmentChangeListener listener = (FragmentChangeListener) mActivity;
        if (listener != null) {
            listener.onFragmentChange(mFragment, true);
        }
    }
}
