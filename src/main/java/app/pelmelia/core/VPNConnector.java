package app.pelmelia.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Binds to OpenVpnService and hands it to onUpdate on the main thread on every state change,
 * and once a second while connected, with the traffic totals and the traffic since the last update.
 */
public abstract class VPNConnector {
    public static class Stats {
        public long txBytes;
        public long rxBytes;
    }

    public OpenVpnService service;
    public Stats newStats = new Stats();
    public Stats deltaStats = new Stats();

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mUpdate = this::update;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because onBind returns LocalBinder for every intent without
            // SERVICE_INTERFACE.
            service = ((OpenVpnService.LocalBinder) binder).getService();
            // setState runs this listener on the main thread, the same thread as the timer, so
            // update never runs twice at once.
            service.addStateListener(mUpdate);
            // The first update runs at once, so the UI shows the current state without waiting for
            // a change.
            update();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /** isActivity: ctx is an activity, as for the only caller; nothing here differs by it. */
    public VPNConnector(Context ctx, boolean isActivity) {
        mContext = ctx;
        ctx.bindService(new Intent(ctx, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    private void update() {
        if (service == null) {
            return;
        }
        Stats stats = new Stats();
        stats.txBytes = service.txBytes;
        stats.rxBytes = service.rxBytes;
        // Clamped at 0 because the service's counters restart on each connect. For example, 100
        // after 5000 would give -4900.
        deltaStats.txBytes = Math.max(0, stats.txBytes - newStats.txBytes);
        deltaStats.rxBytes = Math.max(0, stats.rxBytes - newStats.rxBytes);
        newStats = stats;
        onUpdate(service);
        // Drops any pending tick, so a state change does not start a second 1-second chain.
        mHandler.removeCallbacks(mUpdate);
        // service is checked again because onUpdate may have unbound.
        if (service != null && service.getConnectionState() == 5) {
            mHandler.postDelayed(mUpdate, 1000);
        }
    }

    public void stopActiveDialog() {
        if (service != null) {
            service.stopActiveDialog(mContext);
        }
    }

    public void unbind() {
        mHandler.removeCallbacks(mUpdate);
        if (service != null) {
            service.removeStateListener(mUpdate);
        }
        mContext.unbindService(mConnection);
        // Cleared here, because onServiceDisconnected does not come for a deliberate unbind.
        service = null;
    }

    /** Stops the service; the binding stays, so the next Connect reaches it again. */
    public void stop() {
        mContext.stopService(new Intent(mContext, OpenVpnService.class));
    }
}
