/*
 * Runs a service that listens for Bluetooth adapter state, bond state and UUID broadcasts while it
 * is alive, registering the receiver in onCreate and unregistering it in onDestroy. On each of
 * these broadcasts the receiver requests a HID host profile proxy if it has none yet, and the
 * proxy arrives later through a listener callback. When a UUID broadcast lists the HID UUID for a
 * device and a process named com.android.cts.verifier is running, the receiver connects that
 * device through the HID host profile.
 */
package com.android.tv.settings.accessories.hiHid;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidHost;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothUuid;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import java.util.List;

public class HidAutoConnectService extends Service {

    private static final String TAG = "HidAutoConnectService";

    private IntentFilter mBluetoothFilter;

    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        // Only the profile listener below sets or clears this field. The proxy arrives
        // asynchronously, so the broadcast that first requests it still sees null at the connect
        // check and skips connecting.
        private BluetoothHidHost mInputProxy;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(TAG,"onReceive() action=" + action);

            // A new proxy is requested on every broadcast until onServiceConnected runs, so
            // several requests can be made.
            if (mInputProxy == null) {

                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    adapter.getProfileProxy(context, mServiceConnection, BluetoothProfile.HID_HOST);
                }
            }

            if(action.equals(BluetoothDevice.ACTION_UUID) && isProcessRunning("com.android.cts.verifier")) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                if (mInputProxy != null && device != null && uuids != null) {
                    // Stops at the first HID match, so connect is called at most once per
                    // broadcast.
                    for (Parcelable uuid : uuids) {
                        if (BluetoothUuid.HID.equals(uuid)) {
                            Log.d(TAG,"auto connect hid profile");
                            mInputProxy.connect(device);
                            break;
                        }
                    }
                }
            }
        }

        private BluetoothProfile.ServiceListener mServiceConnection = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
                Log.d(TAG,"Hid Host Service disconnected");
                // Clearing the field makes the next broadcast request a fresh proxy.
                mInputProxy = null;
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                Log.d(TAG,"Hid Host Service connected");
                mInputProxy = (BluetoothHidHost) proxy;
            }
        };

        // Compares exact process names from getRunningAppProcesses and returns false when no
        // listed process matches.
        private boolean isProcessRunning(String processName){
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : procInfos) {
                if (appProcess.processName.equals(processName)){
                    return true;
                }
            }

            return false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG,"onCreate()");

        mBluetoothFilter = new IntentFilter();
        mBluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mBluetoothFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mBluetoothFilter.addAction(BluetoothDevice.ACTION_UUID);

        registerReceiver(mBluetoothReceiver,mBluetoothFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start this service.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG,"onDestroy()");

        unregisterReceiver(mBluetoothReceiver);
    }


}
