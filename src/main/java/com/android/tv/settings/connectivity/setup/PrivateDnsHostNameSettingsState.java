/*
 * Offers three preset Private DNS servers and a manual option, pre-selecting the row that matches
 * the current Global settings. Choosing a preset writes its hostname and the hostname mode at
 * once, with no connectivity check, and reports code 14 so the activity moves to the save-success
 * state. Choosing manual writes nothing and reports code 2, which leads to the manual-entry state.
 * The state object creates a new fragment on every forward or backward entry and hands it to the
 * activity with the matching transition direction.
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

/** Private DNS hostname settings state** */
public class PrivateDnsHostNameSettingsState implements State {

    /** Fragment displays for choosing Private DNS server options. */
    public static class PrivateDnsHostNameSettingsFragment extends
        WifiConnectivityGuidedStepFragment {
        /**
         * These ids only need to differ from one another; onGuidedActionClicked compares against
         * them to pick the hostname.
         */
        private static final long CLOUDFLARE_IDENT = 100001L;
        private static final long GOOGLE_IDENT = 100002L;
        private static final long QUAD9_IDENT = 100003L;
        private static final long MANUAL_IDENT = 100004L;

        private StateMachine mStateMachine;

        /**
         * Selects the first action whose title equals the given text; null, or a title with no
         * match, leaves the default selection.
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

        /**
         * The hostname goes in before the mode is set to hostname; on the manual path the connect
         * state writes the same pair of keys, and only after a passing check.
         */
        private void setPrivateDnsHostName(String hostName) {
            Settings.Global.putString(getActivity().getContentResolver(),
                    Settings.Global.PRIVATE_DNS_SPECIFIER, hostName);
            Settings.Global.putString(getActivity().getContentResolver(),
                    Settings.Global.PRIVATE_DNS_MODE, "hostname");
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Taken from the activity so the codes sent from onGuidedActionClicked reach the
            // transitions the activity registered.
            mStateMachine = ViewModelProviders.of(getActivity()).get(StateMachine.class);
            super.onCreate(savedInstanceState);
        }

        /**
         * The order here fixes the row positions that moveToPosition later finds by title.
         */
        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            final Context context = getActivity();
            GuidedAction action = new GuidedAction.Builder(context)
                .title(getString(R.string.private_dns_host_name_action_cloudflare))
                .id(CLOUDFLARE_IDENT)
                .build();
            actions.add(action);

            action = new GuidedAction.Builder(context)
                .title(getString(R.string.private_dns_host_name_action_google))
                .id(GOOGLE_IDENT)
                .build();
            actions.add(action);

            action = new GuidedAction.Builder(context)
                .title(getString(R.string.private_dns_host_name_action_quad9))
                .id(QUAD9_IDENT)
                .build();
            actions.add(action);

            action = new GuidedAction.Builder(context)
                .title(getString(R.string.private_dns_host_name_manual_input))
                .id(MANUAL_IDENT)
                .build();
            actions.add(action);
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.title_private_dns_host_name_settings);
            String description;
            description = getString(R.string.description_private_dns_host_name_settings);

            return new GuidanceStylist.Guidance(title, description, null /* breadcrumb */, null);
        }

        /**
         * Preset rows save at once and never pass through the connect state; the manual row only
         * advances, leaving the settings untouched until that check passes.
         */
        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            if (action.getId() == CLOUDFLARE_IDENT) {
                setPrivateDnsHostName("one.one.one.one");
                mStateMachine.getListener().onComplete(14);
            } else if (action.getId() == GOOGLE_IDENT) {
                setPrivateDnsHostName("dns.google");
                mStateMachine.getListener().onComplete(14);
            } else if (action.getId() == QUAD9_IDENT) {
                setPrivateDnsHostName("dns.quad9.net");
                mStateMachine.getListener().onComplete(14);
            } else if (action.getId() == MANUAL_IDENT) {
                mStateMachine.getListener().onComplete(2);
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Pre-selects the row for the current setting. For example, mode hostname with
            // specifier dns.google selects the Google row; mode hostname with any other non-null
            // specifier selects the manual row; any other mode, or a null specifier, sets no flag
            // and keeps the default selection.
            boolean privateDnsHostNameEnabled = "hostname".equals(Settings.Global.getString(
                        getActivity().getContentResolver(), Settings.Global.PRIVATE_DNS_MODE));
            String hostName = Settings.Global.getString(getActivity().getContentResolver(),
                    Settings.Global.PRIVATE_DNS_SPECIFIER);
            boolean bCloudflare = privateDnsHostNameEnabled
                    && "one.one.one.one".equals(hostName);
            boolean bGoogle = privateDnsHostNameEnabled
                    && "dns.google".equals(hostName);
            boolean bQuad9 = privateDnsHostNameEnabled
                    && "dns.quad9.net".equals(hostName);
            boolean bManual = privateDnsHostNameEnabled && !bCloudflare && !bGoogle
                    && !bQuad9 && hostName != null;
            CharSequence firstOptionTitle = null;
            if (bCloudflare) {
                firstOptionTitle = getString(R.string.private_dns_host_name_action_cloudflare);
            } else if (bGoogle) {
                firstOptionTitle = getString(R.string.private_dns_host_name_action_google);
            } else if (bQuad9) {
                firstOptionTitle = getString(R.string.private_dns_host_name_action_quad9);
            } else if (bManual) {
                firstOptionTitle = getString(R.string.private_dns_host_name_manual_input);
            }
            moveToPosition(firstOptionTitle);
        }
    }

    private final FragmentActivity mActivity;
    private Fragment mFragment;

    public PrivateDnsHostNameSettingsState(FragmentActivity activity) {
        mActivity = activity;
    }

    @Override
    public Fragment getFragment() {
        return mFragment;
    }

    /**
     * Each entry builds a new fragment, so onViewCreated re-reads the settings to place the
     * selection; false asks for the close transition.
     */
    @Override
    public void processBackward() {
        mFragment = new PrivateDnsHostNameSettingsFragment();
        final FragmentChangeListener listener = (FragmentChangeListener) mActivity;
        if (listener != null) {
            listener.onFragmentChange(mFragment, false);
        }
    }

    @Override
    public void processForward() {
        mFragment = new PrivateDnsHostNameSettingsFragment();
        final FragmentChangeListener listener = (FragmentChangeListener) mActivity;
        if (listener != null) {
            listener.onFragmentChange(mFragment, true);
        }
    }
}
