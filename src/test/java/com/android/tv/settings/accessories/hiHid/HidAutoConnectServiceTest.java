/*
 * Robolectric checks of a service that watches Bluetooth broadcasts and asks the HID host profile
 * to connect a device. ShadowHidHost replaces the profile's connect and records each device in a
 * static list, which start clears. start also sets the running processes, gives the adapter a HID
 * host proxy, starts the service and sends a state-change broadcast so the service obtains that
 * proxy. sendUuids then delivers the device's service UUIDs. The tests expect one connect only
 * when a HID UUID arrives while the verifier process runs, and nothing after the service is
 * destroyed.
 */
package com.android.tv.settings.accessories.hiHid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidHost;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothUuid;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HidAutoConnectServiceTest.ShadowHidHost.class)
public class HidAutoConnectServiceTest {

    /** Records the devices that the HID host proxy is asked to connect. */
    @Implements(BluetoothHidHost.class)
    public static class ShadowHidHost {
        /**
         * This is static because Robolectric, not the test, creates the shadow instance. The list
         * outlives each test, which is why start clears it.
         */
        static final List<BluetoothDevice> sConnected = new ArrayList<>();

        @Implementation
        protected boolean connect(BluetoothDevice device) {
            sConnected.add(device);
            // Returns success without touching the Bluetooth stack, so the only effect is the
            // recorded device.
            return true;
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * getRemoteDevice requires a valid colon-separated hardware address; any fixed one serves as
     * the test device.
     */
    private final BluetoothDevice mDevice = mAdapter.getRemoteDevice("00:11:22:33:44:55");

    private void running(String... processNames) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (String name : processNames) {
            // Each name becomes one running process with pid 1 and no package list; the tests vary
            // only the name.
            processes.add(new ActivityManager.RunningAppProcessInfo(name, 1, null));
        }
        // This replaces the whole process list, so a later call drops the earlier names, which the
        // second test relies on.
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(processes);
    }

    private void sendUuids(ParcelUuid... uuids) {
        // The UUIDs are cast to a Parcelable array, the form in which an ACTION_UUID broadcast
        // carries them.
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice)
                .putExtra(BluetoothDevice.EXTRA_UUID, (Parcelable[]) uuids));
        // Idling runs the registered receivers before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the service with the HID host proxy at hand and the given processes running. */
    private ServiceController<HidAutoConnectService> start(String... processNames) {
        ShadowHidHost.sConnected.clear();
        running(processNames);
        // The HID host proxy is built by reflection, with the application context and the adapter
        // passed to its constructor.
        shadowOf(mAdapter).setProfileProxy(BluetoothProfile.HID_HOST, ReflectionHelpers
                .callConstructor(BluetoothHidHost.class, ClassParameter.from(Context.class, mApp),
                        ClassParameter.from(BluetoothAdapter.class, mAdapter)));
        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<HidAutoConnectService> controller = Robolectric.buildService(
                HidAutoConnectService.class, new Intent(mApp, HidAutoConnectService.class))
                .create().startCommand(0, 1);
        // The first broadcast asks for the proxy.
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Idling delivers the broadcast so the service can request the proxy.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails early if the service never asked the adapter for the HID host proxy.
        assertTrue(shadowOf(mAdapter).hasActiveProfileProxy(BluetoothProfile.HID_HOST));
        return controller;
    }

    @Test
    public void connectsHidDeviceOnceWhileVerifierRuns() {
        start("com.android.cts.verifier");
        // HID appears twice in one broadcast, next to an audio-sink UUID, yet exactly one connect
        // is expected for the device.
        sendUuids(BluetoothUuid.A2DP_SINK, BluetoothUuid.HID, BluetoothUuid.HID);
        assertEquals(List.of(mDevice), ShadowHidHost.sConnected);
    }

    @Test
    public void connectsNothingWithoutHidUuidOrVerifierProcess() {
        start("com.android.cts.verifier");
        // This broadcast has no HID UUID, so it must not connect.
        sendUuids(BluetoothUuid.A2DP_SINK);
        // The only running process now has a name that merely starts with the verifier's, so the
        // HID broadcast that follows must not connect either.
        running("com.android.cts.verifier.other");
        sendUuids(BluetoothUuid.HID);
        assertTrue(ShadowHidHost.sConnected.isEmpty());
    }

    @Test
    public void listensForBluetoothUntilDestroyedAndBindsNoInterface() {
        ServiceController<HidAutoConnectService> controller = start("com.android.cts.verifier");
        String[] actions = {BluetoothAdapter.ACTION_STATE_CHANGED,
                BluetoothDevice.ACTION_BOND_STATE_CHANGED, BluetoothDevice.ACTION_UUID};
        for (String action : actions) {
            // While the service runs, it has a receiver for each of the three actions.
            assertTrue(shadowOf(mApp).hasReceiverForIntent(new Intent(action)));
        }
        // A null binder means the service offers no interface to bind to.
        assertNull(controller.get().onBind(new Intent()));
        // After destroy, no receiver remains for any of the actions, so the HID broadcast below
        // reaches nothing.
        controller.destroy();
        for (String action : actions) {
            assertFalse(shadowOf(mApp).hasReceiverForIntent(new Intent(action)));
        }
        sendUuids(BluetoothUuid.HID);
        assertTrue(ShadowHidHost.sConnected.isEmpty());
    }
}
