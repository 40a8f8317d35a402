package app.pelmelia.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.pelmelia.R;
import app.pelmelia.core.OpenVpnService;
import app.pelmelia.stubs.ApiServer;
import app.pelmelia.stubs.VpnServer;

/**
 * The host's part (the phone's): the API stand-in, OpenVpnService created and registered for
 * binding, and MainActivity opened until its server-list fetch has ended.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    protected HttpServer api;
    protected OpenVpnService service;
    protected MainActivity activity;
    private final List<VpnServer> vpnServers = new ArrayList<>();

    @Before
    public void startHost() throws IOException {
        // Started before the activity, because open() fetches the server list right away.
        api = ApiServer.start();
        service = Robolectric.buildService(OpenVpnService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // A plain Intent is not SERVICE_INTERFACE, so this yields the LocalBinder. Every
        // bindService then reaches this one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVpnService.class), service.onBind(new Intent()));
        activity = open();
    }

    @After
    public void stopHost() throws IOException {
        // 0 stops the server at once, without waiting for exchanges in progress.
        api.stop(0);
        for (VpnServer server : vpnServers) {
            server.close();
        }
    }

    MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fetch answers on another thread; the looper runs until its result has been applied.
        idleUntil(() -> main.loadingProgress.getVisibility() != View.VISIBLE);
        return main;
    }

    /** The VPN stand-in on the first two addresses of stubs/servers.json; the third stays dead. */
    void startVpnServers() throws IOException {
        int port = activity.getResources().getInteger(R.integer.vpn_port);
        vpnServers.add(new VpnServer("127.0.0.2", port));
        vpnServers.add(new VpnServer("127.0.0.3", port));
    }

    /** Runs the main looper while answers arrive on other threads, until done (15 s at most). */
    static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            // Fails the test instead of hanging when the condition never comes true.
            assertTrue("waited 15 s", System.currentTimeMillis() < end);
            // Runs whatever the other threads have posted, then sleeps so that they can progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Moves the main looper's clock on, running what falls due. */
    static void idleFor(long millis) {
        // The main looper's clock is paused, so delayed tasks run only when it is moved on here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
