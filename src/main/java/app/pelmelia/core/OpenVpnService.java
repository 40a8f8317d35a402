package app.pelmelia.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.text.format.DateUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import app.pelmelia.R;
import app.pelmelia.VpnProfile;

/**
 * The VPN service. It logs in to a profile's server over TCP (the user line, the password line,
 * then "OK <tunnel address>" or "ERR <reason>"), opens the tunnel and relays its packets both
 * ways, each framed as a 2-byte big-endian length and the bytes.
 */
public class OpenVpnService extends VpnService {
    // 1 authenticating, 2 waiting for the user's login, 3 authenticated, 4 connecting,
    // 5 connected, 6 disconnected; set on the main thread only, as is responseVPNServerString
    private int mState = 6;
    /**
     * Set when the tunnel is established. It keeps its value after a disconnect until the next
     * connection.
     */
    public Date startTime;
    /**
     * Why the last connection ended: null after a stop by the user, "_newServerConnect" when the
     * server can't be reached or the link breaks, else the server's reason.
     */
    public String responseVPNServerString;
    // bytes written to and read from the link since the last connect
    volatile long txBytes, rxBytes;

    private final IBinder mBinder = new LocalBinder();
    private final List<Runnable> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private Socket mLink;
    private ParcelFileDescriptor mTun;
    private VpnProfile mPendingProfile;
    private AlertDialog mDialog;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and must get VpnService's own binder. The app's
        // bindings get LocalBinder.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing or unknown UUID starts nothing; profiles exist only for this run of the app.
        VpnProfile profile = ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        if (profile != null) {
            connect(profile);
        }
        // After the process is killed, the system does not recreate the service.
        return START_NOT_STICKY;
    }

    public int getConnectionState() {
        return mState;
    }

    void addStateListener(Runnable listener) {
        mListeners.add(listener);
    }

    void removeStateListener(Runnable listener) {
        mListeners.remove(listener);
    }

    /** Each change reaches the state, the reason and the listeners in order, on the main thread. */
    private void setState(int state, String reason) {
        // The change is posted rather than run here, because run and sendPackets report from their
        // own threads and the listeners expect the main thread.
        mMain.post(() -> {
            mState = state;
            responseVPNServerString = reason;
            for (Runnable listener : mListeners) {
                listener.run();
            }
        });
    }

    /** Connects with the stored login, or waits in state 2 for the login dialog. */
    private synchronized void connect(VpnProfile profile) {
        // Drops any earlier link first. That link's threads then fail report's mLink check, so
        // their late reports are ignored.
        closeLink();
        // The counters restart with each connection. VPNConnector clamps the resulting negative
        // delta to 0.
        txBytes = 0;
        rxBytes = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String user = prefs.getString(getString(R.string.un_key), null);
        String pass = prefs.getString(getString(R.string.p_key), null);
        // If either value is missing, the dialog asks for both. An empty string counts as given
        // and goes to the server.
        if (user == null || pass == null) {
            mPendingProfile = profile;
            setState(2, null);
        } else {
            login(profile.mName, user, pass);
        }
    }

    private synchronized void login(String server, String user, String pass) {
        // Each attempt gets a new socket. Its identity is what report uses to tell this attempt
        // from older ones.
        Socket link = new Socket();
        mLink = link;
        setState(4, null);
        // The socket work runs on its own thread, because connect and the dialog's OK both call in
        // on the main thread.
        new Thread(() -> run(link, server, user, pass)).start();
    }

    private void run(Socket link, String server, String user, String pass) {
        try {
            // Times out after 5 s. An unreachable server ends in state 6 with the reason
            // "_newServerConnect".
            link.connect(new InetSocketAddress(server, getResources().getInteger(R.integer.vpn_port)), 5000);
            // Keeps the link's own traffic out of the tunnel that it will carry. It runs before
            // establish.
            protect(link);
            OutputStream out = link.getOutputStream();
            InputStream in = link.getInputStream();
            report(link, 1, null);
            // Each value is sent as a line. For example, "12345" and "Accept" give 5+1+6+1 = 13
            // bytes.
            byte[] login = (user + "\n" + pass + "\n").getBytes(StandardCharsets.UTF_8);
            out.write(login);
            txBytes += login.length;
            // Blocks until a newline arrives. End of stream before it throws, which ends as
            // "_newServerConnect".
            String answer = readLine(in);
            // Any answer that does not start with "ERR " is taken as OK.
            if (answer.startsWith("ERR ")) {
                report(link, 6, answer.substring(4));
                return;
            }
            report(link, 3, null);
            ParcelFileDescriptor tun = new Builder()
                    .addAddress(InetAddress.getByName(answer.substring(3)), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .establish();
            // The user may have stopped or reconnected while establish ran. In that case no one
            // holds this tunnel, so it is closed here.
            synchronized (this) {
                if (mLink != link) {
                    tun.close();
                    return;
                }
                mTun = tun;
                startTime = new Date();
            }
            report(link, 5, null);
            // The outbound direction gets its own thread; this thread keeps the inbound side.
            new Thread(() -> sendPackets(link, new FileInputStream(tun.getFileDescriptor()), out)).start();
            OutputStream toTun = new FileOutputStream(tun.getFileDescriptor());
            DataInputStream frames = new DataInputStream(in);
            // 65535 is the largest length that a 2-byte unsigned header can give.
            byte[] packet = new byte[65535];
            while (true) {
                // The loop never ends normally. End of stream or a closed link leaves it through
                // IOException.
                int length = frames.readUnsignedShort();
                frames.readFully(packet, 0, length);
                // Counted with the 2 header bytes, the same way sendPackets counts its frames.
                rxBytes += 2 + length;
                toTun.write(packet, 0, length);
            }
        } catch (IOException e) {
            // Also reached when closeLink closes the socket. report then drops it, because mLink
            // no longer matches.
            report(link, 6, "_newServerConnect");
        }
    }

    /** Frames each packet read from the tunnel onto the link. */
    private void sendPackets(Socket link, InputStream fromTun, OutputStream out) {
        byte[] frame = new byte[2 + 65535];
        try {
            int length;
            // Reading at offset 2 leaves room for the header, so each frame goes out in a single
            // write. A read of 0 or -1 ends the loop without a report.
            while ((length = fromTun.read(frame, 2, 65535)) > 0) {
                // For example, a length of 1500 gives the bytes 0x05, 0xDC.
                frame[0] = (byte) (length >> 8);
                frame[1] = (byte) length;
                out.write(frame, 0, 2 + length);
                txBytes += 2 + length;
            }
        } catch (IOException e) {
            report(link, 6, "_newServerConnect");
        }
    }

    private String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reads byte by byte so that nothing past the newline is consumed; the frames that follow
        // come from the same stream.
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new EOFException();
            }
            line.write(b);
        }
        rxBytes += line.size() + 1;
        // trim also drops a carriage return that comes before the newline.
        return line.toString(StandardCharsets.UTF_8.name()).trim();
    }

    /** A state from the connection on link; ignored once the user stopped it or a new one began. */
    private synchronized void report(Socket link, int state, String reason) {
        if (mLink != link) {
            return;
        }
        if (state == 6) {
            // Closing the socket here also ends the other direction's thread. That thread's own
            // report is then ignored.
            closeLink();
        }
        setState(state, reason);
    }

    private synchronized void closeLink() {
        try {
            if (mLink != null) {
                mLink.close();
            }
            if (mTun != null) {
                mTun.close();
            }
        } catch (IOException e) {
            // already closed
        }
        // Always cleared, so any later reports from the old threads are dropped.
        mLink = null;
        mTun = null;
    }

    public synchronized void stopVPN() {
        // Clears the pending login, so a later startActiveDialog shows nothing.
        mPendingProfile = null;
        stopActiveDialog(this);
        closeLink();
        // A null reason marks a stop by the user.
        setState(6, null);
    }

    /** Shows the pending login dialog, if any, in activity. */
    public synchronized void startActiveDialog(Activity activity) {
        // Shows at most one dialog, and only while a login is pending.
        if (mPendingProfile == null || mDialog != null) {
            return;
        }
        String server = mPendingProfile.mName;
        EditText user = new EditText(activity);
        EditText pass = new EditText(activity);
        user.setHint("User");
        pass.setHint("Password");
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(user);
        form.addView(pass);
        // Not cancelable: the only way out is OK, or stopActiveDialog and stopVPN.
        mDialog = new AlertDialog.Builder(activity)
                .setTitle(server)
                .setView(form)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> {
                    synchronized (this) {
                        mDialog = null;
                        mPendingProfile = null;
                        // The entered values are used for this login only; nothing here stores
                        // them. Empty fields are sent as they are.
                        login(server, user.getText().toString(), pass.getText().toString());
                    }
                })
                .show();
    }

    /** Dismisses the login dialog; the login stays pending. */
    public synchronized void stopActiveDialog(Context context) {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /** "512 B", "1.5 KB", ...; with rate, per second. */
    public static String humanReadableByteCount(long bytes, boolean rate) {
        String suffix = rate ? "/s" : "";
        if (bytes < 1024) {
            return bytes + " B" + suffix;
        }
        // exp is floor(log base 1024 of bytes). For example, 1536 gives 1, and so "1.5 KB". A long
        // stays below 8 EiB, so exp is at most 6.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %cB%s", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1), suffix);
    }

    /** The time since start (epoch milliseconds) as "MM:SS" or "H:MM:SS". */
    public static String formatElapsedTime(long start) {
        // Counts whole seconds, truncated. For example, 65 000 ms ago gives "01:05".
        return DateUtils.formatElapsedTime((System.currentTimeMillis() - start) / 1000);
    }
}
