package app.pelmelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.pelmelia.R;
import app.pelmelia.api.GrantPermissionsActivity;
import app.pelmelia.core.OpenVpnService;

/** Behind the duration check, which always refuses here: tries start at handleNewVPNEntry. */
public class VpnConnectionTest extends Host {
    @Before
    public void startVpn() throws IOException {
        startVpnServers();
        storeLogin("12345", "Accept");
    }

    private void storeLogin(String user, String pass) {
        // commit writes synchronously, so the service's next connect reads the new login; a null
        // value removes the key, which is how missingLoginIsAskedForInADialog makes connect wait
        // in state 2.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.un_key), user)
                .putString(activity.getString(R.string.p_key), pass)
                .commit();
    }

    /** handleNewVPNEntry, then the host answers the VPN consent and runs the start intent. */
    private String connect(String address) {
        activity.handleNewVPNEntry(address);
        // The activity's next started intent is expected to launch GrantPermissionsActivity.
        GrantPermissionsActivity grant = Robolectric
                .buildActivity(GrantPermissionsActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get();
        // Without this, getNextStartedService could return the bind intent instead of the start
        // intent sent after consent.
        shadowOf(grant).clearStartedServices(); // the binding's own
        // Answering the consent request with RESULT_OK makes GrantPermissionsActivity start the
        // service with the profile's UUID.
        shadowOf(grant).receiveResult(shadowOf(grant).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // The start intent is delivered by hand to the service instance Host created and
        // registered for binding.
        service.onStartCommand(shadowOf(grant).getNextStartedService(), 0, 1);
        // The UUID lets a test compare the profiles used by two connects.
        return grant.getIntent().getStringExtra(activity.getPackageName() + ".UUID");
    }

    private String info() {
        return activity.textInfo.getText().toString();
    }

    @Test
    public void connectsAndShowsTrafficThenReusesTheProfile() {
        String profile = connect("127.0.0.2");
        // The state arrives through report on the connection thread and setState's post to the
        // main thread, so the looper has to run.
        idleUntil(() -> "CONNECTED".equals(info()));
        assertEquals(View.VISIBLE, activity.lytConnected.getVisibility());
        assertEquals(View.GONE, activity.lytConnectForm.getVisibility());
        // One second lets VPNConnector's repeating update refresh the traffic lines.
        idleFor(1000);
        // sent "12345\nAccept\n", received "OK 10.8.0.2\n"
        assertTrue(activity.txInfo.getText().toString().startsWith("13 B"));
        assertTrue(activity.rxInfo.getText().toString().startsWith("12 B"));
        assertTrue(activity.uptime.getText().toString().matches("\\d\\d:\\d\\d"));

        // The same address is expected to reuse its existing profile and so its UUID.
        assertEquals(profile, connect("127.0.0.2"));
    }

    @Test
    public void disconnectBringsTheFormBackAndConnectWorksAgain() {
        connect("127.0.0.3");
        idleUntil(() -> "CONNECTED".equals(info()));
        activity.btnDisconnect.performClick();
        // stopVPN sets state 6 with a null reason, unlike a broken link's "_newServerConnect".
        idleUntil(() -> service.getConnectionState() == 6);
        assertNull(service.responseVPNServerString);
        assertEquals(View.VISIBLE, activity.lytConnectForm.getVisibility());

        // Connect while connected disconnects too
        connect("127.0.0.3");
        idleUntil(() -> "CONNECTED".equals(info()));
        activity.txtPIN.setText("12345");
        idleFor(1000); // past the click guard
        // While connected, Connect is expected to end the connection instead of starting a new
        // one.
        activity.btnConnect.performClick();
        idleUntil(() -> service.getConnectionState() == 6);
        assertEquals(View.VISIBLE, activity.lytConnectForm.getVisibility());

        idleFor(1000);
        // Once disconnected, the same click starts a new attempt, shown first as "Prepared..".
        activity.btnConnect.performClick();
        assertEquals("Prepared..", info());
    }

    @Test
    public void unreachableServerConnectsAgainAfterFiveSeconds() {
        connect("127.0.0.4");
        idleUntil(() -> "DISCONNECT TRY OTHERS SERVER".equals(info()));
        assertEquals("_newServerConnect", service.responseVPNServerString);
        activity.txtPIN.setText("12345");
        // At 4.9 s the retry hasn't fired; the 100 ms below reaches the five-second mark.
        idleFor(4900);
        assertEquals("DISCONNECT TRY OTHERS SERVER", info());
        // Connect again: the duration check runs again, and its stand-in refuses
        idleFor(100);
        idleUntil(() -> "PIN 12345 has no active subscription".equals(info()));
    }

    @Test
    public void refusedLoginShowsTheServersReason() {
        // An empty password: the server's refusal is expected to carry this reason, which run
        // passes on after the four-character "ERR " prefix.
        storeLogin("12345", "");
        connect("127.0.0.2");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("user and password are required", ShadowToast.getTextOfLatestToast());
        assertEquals("user and password are required", info());
        assertEquals(Color.RED, activity.textInfo.getCurrentTextColor());
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(activity);
        host.callActivityOnResume(activity); // a new connector's first update shows it no more
        idleFor(1000);
        // The pause and resume must not repeat the toast, so only one is counted.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void missingLoginIsAskedForInADialog() {
        storeLogin(null, null);
        connect("127.0.0.2");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // State 2: connect found no stored login and keeps the profile pending until the dialog is
        // answered.
        assertEquals(2, service.getConnectionState());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText("abc");
        ((EditText) form.getChildAt(1)).setText("secret");
        // The OK handler clears the pending profile and logs in with the typed user and password.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "CONNECTED".equals(info()));
        idleFor(1000);
        // sent "abc\nsecret\n"
        assertTrue(activity.txInfo.getText().toString().startsWith("11 B"));
    }

    @Test
    public void formatsByteCountsAndElapsedTime() {
        assertEquals("512 B", OpenVpnService.humanReadableByteCount(512, false));
        // 1536 / 1024 = 1.5 with exponent 1, which picks K; a rate adds "/s".
        assertEquals("1.5 KB/s", OpenVpnService.humanReadableByteCount(1536, true));
        // log(5242880) / log(1024) is about 2.23, truncated to 2, so 5242880 / 1024² = 5.0 with M.
        assertEquals("5.0 MB", OpenVpnService.humanReadableByteCount(5L * 1024 * 1024, false));
        assertEquals("01:05", OpenVpnService.formatElapsedTime(System.currentTimeMillis() - 65_000));
        // 3725 s is 1 h 2 min 5 s; from one hour up the hours appear, without padding.
        assertEquals("1:02:05", OpenVpnService.formatElapsedTime(System.currentTimeMillis() - 3_725_000));
    }
}
