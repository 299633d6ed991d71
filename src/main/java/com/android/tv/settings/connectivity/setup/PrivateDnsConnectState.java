/*
 * Checks a typed Private DNS hostname on a background thread and saves it only when the check
 * passes. processForward builds the fragment with a connecting message that includes the hostname
 * from the shared holder; the fragment's onResume starts a thread running run(), which posts a
 * delayed result message to a main-looper handler. The handler saves the setting and reports code
 * 14 on success, or shows a toast and reports code 15 on either failure. onStop cancels the check
 * and clears pending messages, and each onResume starts a fresh check.
 */
package com.android.tv.settings.connectivity.setup;

import android.net.PrivateDnsConnectivityChecker;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.android.internal.net.NetworkUtilsInternal;
import com.android.tv.settings.R;
import com.android.tv.settings.connectivity.EditPrivateDnsHostNameInfo;
import com.android.tv.settings.connectivity.util.State;
import com.android.tv.settings.connectivity.util.StateMachine;

/** Connect state of hostname configuration */
public class PrivateDnsConnectState implements State {

    /** Fragment displays connecting to Private DNS Server. */
    public static class ConnectToPrivateDnsHostNameFragment
            extends MessageFragment implements Runnable {
        /**
         * Message codes sent from the check thread to the main-thread handler. Each message carries
         * its thread; only the one of the running check is acted on.
         */
        private static final int SUCCESSFUL = 0x01;
        private static final int INTERNET_FAILED = 0x02;
        private static final int HOSTNAME_INVALID = 0x03;

        private StateMachine mStateMachine;
        /**
         * Set in onResume and cleared in onStop, both on the main thread, so the handler, also on
         * the main looper, compares against a value that cannot change mid-message.
         */
        private Thread mConnectCheckThread;
        private String mHostName;

        /**
         * Bound to the main looper so the toast, the settings writes and the state change run on
         * the UI thread even though results are posted from the check thread.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The comparison is by reference, so once onStop nulls the field or onResume
                // replaces it, messages posted by the old thread fall through here.
                if (msg.obj != mConnectCheckThread) {
                    return;
                }
                switch (msg.what) {
                    case SUCCESSFUL:
                        // Only a passing check writes the Global settings; both failure codes
                        // leave the stored mode and hostname as they were.
                        setPrivateDnsHostName(mHostName); // Save setting
                        mStateMachine
                            .getListener().onComplete(14);
                        break;
                    case INTERNET_FAILED:
                        Toast.makeText(getActivity(), R.string.private_dns_connection_failed,
                            Toast.LENGTH_SHORT).show();
                        // Both failures report 15, which the activity maps back to the
                        // manual-entry state so the name can be edited again.
                        mStateMachine.getListener().onComplete(15);
                        break;
                    case HOSTNAME_INVALID:
                        Toast.makeText(getActivity(), R.string.private_dns_host_name_invalid,
                            Toast.LENGTH_SHORT).show();
                        mStateMachine.getListener().onComplete(15);
                        break;
                }
            }
        };

        public static ConnectToPrivateDnsHostNameFragment newInstance(
            String description, boolean isFullWidth) {
            final ConnectToPrivateDnsHostNameFragment fragment =
                    new ConnectToPrivateDnsHostNameFragment();

            final Bundle args = new Bundle();
            addArguments(args, description, isFullWidth);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The specifier is written before the mode, so this method never leaves the mode set to
         * hostname while the old specifier is still stored.
         */
        private void setPrivateDnsHostName(String hostName) {
            Settings.Global.putString(getActivity().getContentResolver(),
                    Settings.Global.PRIVATE_DNS_SPECIFIER, hostName);
            Settings.Global.putString(getActivity().getContentResolver(),
                    Settings.Global.PRIVATE_DNS_MODE, "hostname");
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mStateMachine = ViewModelProviders.of(getActivity()).get(StateMachine.class);
            final EditPrivateDnsHostNameInfo editPrivateDnsHostNameInfo =
                    ViewModelProviders.of(getActivity()).get(
                        EditPrivateDnsHostNameInfo.class);
            // Read once here; Thread.start in onResume makes this value visible to the check
            // thread without further synchronization.
            mHostName = editPrivateDnsHostNameInfo.getHostName();
            Log.i("PrivateDnsConnectState", "HostName : " + mHostName);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Start connectivity check for Private DNS
            mConnectCheckThread = new Thread(this);
            mConnectCheckThread.start();
        }

        @Override
        public void onStop() {
            super.onStop();
            // Interrupts the check and drops its result, queued or still to come, so a stopped
            // fragment does not advance the state machine; onResume starts a new check.
            mConnectCheckThread.interrupt();
            mConnectCheckThread = null;
            mHandler.removeCallbacksAndMessages(null);
        }

        @Override
        public void run() {
            // Three outcomes: a null name and a name failing the hostname check both give
            // HOSTNAME_INVALID, a valid name whose server check fails gives INTERNET_FAILED, and
            // only a passing server check gives SUCCESSFUL.
            if (mHostName != null) {
                boolean isWeaklyValidatedHostname = NetworkUtilsInternal.isWeaklyValidatedHostname(
                    mHostName);
                if (!isWeaklyValidatedHostname) {
                    // 1 second time out to see the prompt
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(
                        HOSTNAME_INVALID, Thread.currentThread()), 1 * 1000);
                } else {
                    // Runs on the check thread, so a slow server check does not hold up the UI.
                    boolean canConnect
                        = PrivateDnsConnectivityChecker.canConnectToPrivateDnsServer(mHostName);
                    if (canConnect) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                            SUCCESSFUL, Thread.currentThread()), 1 * 1000);
                    } else {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                            INTERNET_FAILED, Thread.currentThread()), 1 * 1000);
                    }
                }
            } else {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(
                    HOSTNAME_INVALID, Thread.currentThread()), 1 * 1000);
            }
        }
    }

    private final FragmentActivity mActivity;
    private Fragment mFragment;

    public PrivateDnsConnectState(FragmentActivity activity) {
        mActivity = activity;
    }

    @Override
    public Fragment getFragment() {
        return mFragment;
    }

    /**
     * Rather than rebuilding its own fragment, this state asks the shared machine to step back
     * once more.
     */
    @Override
    public void processBackward() {
        final StateMachine stateMachine =
                ViewModelProviders.of(mActivity).get(StateMachine.class);
        stateMachine.back();
    }

    @Override
    public void processForward() {
        final EditPrivateDnsHostNameInfo editPrivateDnsHostNameInfo =
                ViewModelProviders.of(mActivity).get(EditPrivateDnsHostNameInfo.class);
        // The hostname is formatted into the connecting text, so it is read from the holder here
        // as well as in the fragment's onCreate; true is passed as isFullWidth.
        mFragment = ConnectToPrivateDnsHostNameFragment
            .newInstance(mActivity.getString(R.string.private_dns_connecting,
                editPrivateDnsHostNameInfo.getHostName()), true);
        final FragmentChangeListener listener = (FragmentChangeListener) mActivity;
        if (listener != null) {
            listener.onFragmentChange(mFragment, true);
        }
    }
}
