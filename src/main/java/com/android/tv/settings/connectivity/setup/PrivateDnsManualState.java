/*
 * Lets the user type a Private DNS hostname into a single editable row that opens in edit mode as
 * soon as the view exists. On proceed the text is stored in the activity-scoped hostname holder
 * and code 5 is reported, which leads to the connect state that reads it back and runs the check.
 * Nothing is written to the Global settings here.
 */
package com.android.tv.settings.connectivity.setup;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.lifecycle.ViewModelProviders;

import com.android.tv.settings.R;
import com.android.tv.settings.connectivity.EditPrivateDnsHostNameInfo;
import com.android.tv.settings.connectivity.util.State;
import com.android.tv.settings.connectivity.util.StateMachine;

import java.util.List;

/** Manual state of editing hostname configuration */
public class PrivateDnsManualState implements State {

    /** Fragment displays for manual editing of Private DNS server. */
    public static class PrivateDnsManualFragment extends WifiConnectivityGuidedStepFragment {
        private static final long EDIT_PRIVATE_DNS_HOSTNAME = 100001L;

        private StateMachine mStateMachine;
        /**
         * Kept from onCreateActions so onViewCreated can open that same row for editing.
         */
        private GuidedAction mAction;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            mStateMachine = ViewModelProviders.of(getActivity()).get(StateMachine.class);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            final Context context = getActivity();
            // The row starts from the holder's value: no title on first entry, since the activity
            // clears it, and the previously typed name when a failed check leads back here.
            final EditPrivateDnsHostNameInfo info =
                ViewModelProviders.of(getActivity()).get(EditPrivateDnsHostNameInfo.class);
            final GuidedAction action = new GuidedAction.Builder(context)
                .title(info.getHostName())
                .editable(true)
                .id(EDIT_PRIVATE_DNS_HOSTNAME)
                .build();
            actions.add(mAction = action);
        }

        @Override
        public GuidedActionsStylist onCreateActionsStylist() {
            // Swaps in a text-input item layout for the actions list.
            return new GuidedActionsStylist() {
                @Override
                public int onProvideItemLayoutId() {
                    return R.layout.setup_text_input_item;
                }
            };
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.title_private_dns_host_name_manual_input);
            String description;
            description = getString(R.string.private_dns_host_name_manual_input_edit);

            return new GuidanceStylist.Guidance(title, description, null /* breadcrumb */, null);
        }

        @Override
        public long onGuidedActionEditedAndProceed(GuidedAction action) {
            if (action.getId() == EDIT_PRIVATE_DNS_HOSTNAME) {
                String hostName = action.getTitle().toString();
                final EditPrivateDnsHostNameInfo info =
                    ViewModelProviders.of(getActivity()).get(EditPrivateDnsHostNameInfo.class);
                info.setHostName(hostName);
                mStateMachine.getListener().onComplete(5);
            }
            return action.getId();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // Opening the row in edit mode straight away lets the user type without first clicking
            // it.
            openInEditMode(mAction);
        }
    }

    private final FragmentActivity mActivity;
    private Fragment mFragment;

    public PrivateDnsManualState(FragmentActivity activity) {
        mActivity = activity;
    }

    @Override
    public Fragment getFragment() {
        return mFragment;
    }

    /**
     * Each entry builds a fresh fragment, so the row is rebuilt from the holder's current
     * hostname; false asks for the close transition.
     */
    @Override
    public void processBackward() {
        mFragment = new PrivateDnsManualFragment();
        final FragmentChangeListener listener = (FragmentChangeListener) mActivity;
        if (listener != null) {
            listener.onFragmentChange(mFragment, false);
        }
    }

    @Override
    public void processForward() {
        mFragment = new PrivateDnsManualFragment();
        final FragmentChangeListener listener = (FragmentChangeListener) mActivity;
        if (listener != null) {
            listener.onFragmentChange(mFragment, true);
        }
    }
}
