/*
 * Robolectric checks of the private DNS flow: a mode choice, a provider list and manual host-name
 * input, which end in writes to the global mode and specifier settings. Helpers drive the guided
 * steps by their visible titles. They always drain the main looper, then read the fragment tagged
 * EditPrivateDnsSettings. A typed name passes through a connection check whose result arrives
 * asynchronously, so waitForCheck alternates real sleeps with looper idling. The TLS test runs a
 * local server with a fresh certificate so that the check can succeed, while the failure tests
 * leave nothing listening.
 */
package com.android.tv.settings.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionEditText;

import com.android.tv.settings.R;
import com.android.tv.settings.connectivity.setup.PrivateDnsConnectState.ConnectToPrivateDnsHostNameFragment;
import com.android.tv.settings.connectivity.setup.PrivateDnsManualState.PrivateDnsManualFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class EditPrivateDnsSettingsActivityTest {
    private static final String MODE = Settings.Global.PRIVATE_DNS_MODE;
    private static final String SPECIFIER = Settings.Global.PRIVATE_DNS_SPECIFIER;

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * start sets this to the latest launch, so the helpers act on the newest activity in tests
     * that launch several times.
     */
    private EditPrivateDnsSettingsActivity mActivity;

    private ActivityController<EditPrivateDnsSettingsActivity> start() {
        // setup() takes the activity to resumed, so the first step is already showing.
        ActivityController<EditPrivateDnsSettingsActivity> controller = Robolectric.buildActivity(
                EditPrivateDnsSettingsActivity.class,
                EditPrivateDnsSettingsActivity.createIntent(RuntimeEnvironment.getApplication()))
                .setup();
        mActivity = controller.get();
        return controller;
    }

    private Fragment current() {
        // Idling first lets pending fragment transactions and posted results land before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return mActivity.getSupportFragmentManager().findFragmentByTag("EditPrivateDnsSettings");
    }

    private GuidedStepSupportFragment step() {
        // Throws ClassCastException when the current fragment is the plain message screen of the
        // check rather than a guided step.
        return (GuidedStepSupportFragment) current();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Titles are CharSequence, so String.valueOf turns them into strings that compare equal to
        // getString results.
        for (GuidedAction action : step().getActions()) {
            titles.add(String.valueOf(action.getTitle()));
        }
        return titles;
    }

    private String selected() {
        // Maps the selected position back to its title, so tests can assert the selection by its
        // text.
        return titles().get(step().getSelectedActionPosition());
    }

    private void click(int title) {
        GuidedStepSupportFragment step = step();
        // Finds the action by its localized title and calls the click handler directly. An absent
        // title gives index -1, and get then throws.
        step.onGuidedActionClicked(step.getActions().get(titles().indexOf(mActivity.getString(title))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the name into manual input and waits until the connection check has moved on. */
    private void check(String hostName) throws InterruptedException {
        type(hostName);
        waitForCheck();
    }

    private void type(String hostName) {
        // These two clicks reach manual input from the mode choice by way of the provider list.
        click(R.string.private_dns_action_hostname);
        click(R.string.private_dns_host_name_manual_input);
        // Manual input opens with the edit field of the first action already focused.
        assertTrue(step().getActionItemView(0).findFocus() instanceof GuidedActionEditText);
        GuidedAction action = step().getActions().get(0);
        // Setting the title plays the part of typing, and the proceed call submits it as Enter
        // would.
        action.setTitle(hostName);
        step().onGuidedActionEditedAndProceed(action);
        // Submitting moves straight to the check screen, whose text names the host being tried.
        assertTrue(current() instanceof ConnectToPrivateDnsHostNameFragment);
        assertEquals(mActivity.getString(R.string.private_dns_connecting, hostName),
                String.valueOf(((TextView) current().getView()).getText()));
    }

    private void waitForCheck() throws InterruptedException {
        // Runs at most 200 rounds, each a 50 ms real sleep plus one second of looper time, which
        // is about 10 s of wall time. It stops early once the check screen is replaced or the
        // activity finishes.
        for (int i = 0; i < 200 && current() instanceof ConnectToPrivateDnsHostNameFragment
                && !mActivity.isFinishing(); i++) {
            // The real sleep lets the asynchronous check finish; the idle then delivers its posted
            // result and any timers due within a second.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private void assertResult(int result) {
        assertTrue(mActivity.isFinishing());
        assertEquals(result, shadowOf(mActivity).getResultCode());
    }

    @Test
    public void opensOnTheModeChoice() {
        start();
        assertEquals(List.of(mActivity.getString(R.string.private_dns_action_off),
                mActivity.getString(R.string.private_dns_action_automatic),
                mActivity.getString(R.string.private_dns_action_hostname)), titles());
    }

    @Test
    public void offAndAutomaticWriteTheModeOnly() {
        // The specifier is preset so the test can show that choosing off or automatic leaves it
        // untouched.
        Settings.Global.putString(mResolver, SPECIFIER, "dns.example");
        // Each mode string pairs with the title at the same index.
        String[] modes = {"off", "opportunistic"};
        int[] titles = {R.string.private_dns_action_off, R.string.private_dns_action_automatic};
        for (int i = 0; i < modes.length; i++) {
            // Each choice finishes the activity, so every mode needs a fresh launch.
            start();
            click(titles[i]);
            assertEquals(modes[i], Settings.Global.getString(mResolver, MODE));
            assertEquals("dns.example", Settings.Global.getString(mResolver, SPECIFIER));
            assertResult(Activity.RESULT_OK);
        }
    }

    @Test
    public void presetProviderSavesItsHostName() {
        String[] names = {"one.one.one.one", "dns.google", "dns.quad9.net"};
        int[] titles = {R.string.private_dns_host_name_action_cloudflare,
                R.string.private_dns_host_name_action_google,
                R.string.private_dns_host_name_action_quad9};
        for (int i = 0; i < names.length; i++) {
            // The mode is reset to off before each launch, so the hostname mode seen afterwards
            // comes from choosing the preset.
            Settings.Global.putString(mResolver, MODE, "off");
            start();
            click(R.string.private_dns_action_hostname);
            click(titles[i]);
            assertEquals(names[i], Settings.Global.getString(mResolver, SPECIFIER));
            assertEquals("hostname", Settings.Global.getString(mResolver, MODE));
            assertResult(Activity.RESULT_OK);
        }
    }

    @Test
    public void typedHostNameIsSavedOnceItsServerAnswersTls() throws Exception {
        // A nanoTime suffix gives each run its own keystore file in the temp directory.
        File store = new File(System.getProperty("java.io.tmpdir"), "private-dns-" + System.nanoTime());
        // keytool from the running JDK makes a one-day RSA key pair for CN=localhost, which
        // matches the host name typed later. waitFor blocks until the file exists.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "dns", "-dname", "CN=localhost", "-validity", "1",
                "-storepass", "changeit", "-keystore", store.getPath()).inheritIO().start().waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        // The file is no longer needed once loaded, because the keys now live in memory.
        store.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as the trust store, so clients of this context trust the
        // self-signed certificate.
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Making this the JVM default lets code that uses the default SSL context trust the
        // certificate as well.
        SSLContext.setDefault(tls);
        // Listens on port 853 of localhost, where the check connects, with at most one pending
        // connection queued.
        try (ServerSocket server = tls.getServerSocketFactory()
                .createServerSocket(853, 1, InetAddress.getByName("localhost"))) {
            // Accepts one connection and completes the TLS handshake on its own thread while the
            // test drives the UI.
            Thread listener = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    ((SSLSocket) socket).startHandshake();
                } catch (Exception e) {
                    // The test fails on the result.
                }
            });
            listener.start();
            start();
            check("localhost");
            // Waits up to ten seconds for the handshake thread before the server socket closes.
            listener.join(10000);
        }
        assertEquals("localhost", Settings.Global.getString(mResolver, SPECIFIER));
        assertEquals("hostname", Settings.Global.getString(mResolver, MODE));
        assertResult(Activity.RESULT_OK);
    }

    @Test
    public void typedHostNameWithoutServerReturnsToManualInput() throws Exception {
        start();
        // Nothing listens on localhost here, so the check fails.
        check("localhost");
        assertEquals(mActivity.getString(R.string.private_dns_connection_failed),
                ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof PrivateDnsManualFragment);
        // Manual input comes back filled with the name that failed.
        assertEquals("localhost", titles().get(0));
        // Nothing is written on failure, so both settings stay unset.
        assertNull(Settings.Global.getString(mResolver, MODE));
        assertNull(Settings.Global.getString(mResolver, SPECIFIER));
        // Back leaves manual input for the provider list, not for the failed check.
        mActivity.onBackPressed();
        // Four actions mean the provider list: three presets plus manual input.
        assertEquals(4, titles().size());
    }

    @Test
    public void checkStoppedMidwayIsDroppedAndRunAgainOnResume() throws Exception {
        // A plain server with no TLS and a backlog of 2 takes both check attempts and closes each
        // at once, so each check ends in failure.
        try (ServerSocket server = new ServerSocket(853, 2, InetAddress.getByName("localhost"))) {
            // accept() gives up after ten seconds instead of blocking the test.
            server.setSoTimeout(10000);
            ActivityController<EditPrivateDnsSettingsActivity> controller = start();
            // type, unlike check, leaves the check running without waiting for its result.
            type("localhost");
            // The check's result arrives while the activity is stopped, and is dropped.
            controller.pause().stop();
            // Closing the first connection ends that attempt while the activity is stopped.
            server.accept().close();
            // Real time lets the failure arrive, then looper time delivers anything posted; no
            // toast may appear.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNull(ShadowToast.getLatestToast());
            // Resuming runs the check again, which makes the second connection.
            controller.start().resume();
            server.accept().close();
            waitForCheck();
            // This attempt fails while the activity is resumed, so the flow returns to manual
            // input.
            assertTrue(current() instanceof PrivateDnsManualFragment);
            // Waiting again gives any late toast from the dropped attempt a chance to show.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Exactly one toast in total proves that the stopped attempt's result was dropped.
            assertEquals(1, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void invalidHostNameReturnsToManualInput() throws Exception {
        // An empty name and a name containing a space must each end in the invalid-name toast.
        for (String name : new String[] {"", "dns example"}) {
            start();
            check(name);
            assertEquals(mActivity.getString(R.string.private_dns_host_name_invalid),
                    ShadowToast.getTextOfLatestToast());
            assertTrue(current() instanceof PrivateDnsManualFragment);
            assertNull(Settings.Global.getString(mResolver, MODE));
            assertNull(Settings.Global.getString(mResolver, SPECIFIER));
        }
    }

    @Test
    public void backReturnsStepByStepThenCancels() {
        start();
        click(R.string.private_dns_action_hostname);
        click(R.string.private_dns_host_name_manual_input);
        // Back from manual input returns to the provider list, where manual input is the fourth
        // action.
        mActivity.onBackPressed();
        assertEquals(mActivity.getString(R.string.private_dns_host_name_manual_input),
                titles().get(3));
        // Back again returns to the mode choice, whose first action is off.
        mActivity.onBackPressed();
        assertEquals(mActivity.getString(R.string.private_dns_action_off), titles().get(0));
        // Back from the first step empties the state stack, so the flow cancels without writing
        // the mode.
        mActivity.onBackPressed();
        assertResult(Activity.RESULT_CANCELED);
        assertNull(Settings.Global.getString(mResolver, MODE));
    }

    @Test
    public void modeChoiceSelectsTheSavedModeElseTheDefaultElseAutomatic() {
        start();
        // With nothing saved, automatic is selected.
        assertEquals(mActivity.getString(R.string.private_dns_action_automatic), selected());
        // A default mode of off takes over when no mode is saved.
        Settings.Global.putString(mResolver, Settings.Global.PRIVATE_DNS_DEFAULT_MODE, "off");
        start();
        assertEquals(mActivity.getString(R.string.private_dns_action_off), selected());
        // A saved mode wins over the default.
        Settings.Global.putString(mResolver, MODE, "hostname");
        start();
        assertEquals(mActivity.getString(R.string.private_dns_action_hostname), selected());
    }

    @Test
    public void providerListSelectsTheSavedPresetElseManualInput() {
        Settings.Global.putString(mResolver, MODE, "hostname");
        // A saved specifier that matches a preset selects that preset; one that matches none, as
        // below, selects manual input.
        Settings.Global.putString(mResolver, SPECIFIER, "dns.quad9.net");
        start();
        click(R.string.private_dns_action_hostname);
        assertEquals(mActivity.getString(R.string.private_dns_host_name_action_quad9), selected());
        Settings.Global.putString(mResolver, SPECIFIER, "dns.example");
        start();
        click(R.string.private_dns_action_hostname);
        assertEquals(mActivity.getString(R.string.private_dns_host_name_manual_input), selected());
    }
}
