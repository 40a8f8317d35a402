/*
 * Runs the VPN app's single screen: it signs a user in by PIN, checks their remaining time with an
 * API, and starts or stops a VPN on a server picked at random. At creation it parses a JSON array
 * of API base URLs, then fetches the server list from a randomly chosen endpoint and caches the
 * raw reply in SharedPref. A connect tap validates the PIN and posts it with the stored MAC
 * address to a duration endpoint. Only a non-error reply leads vpnConHandler to pick a cached
 * server and hand a matching VpnProfile to GrantPermissionsActivity. Between onResume and onPause
 * a VPNConnector feeds service updates into updateUI, which redraws traffic figures and swaps the
 * connect and connected layouts when the state changes. The counters totalServers,
 * totalGetCountedServer and mConnectionState tie these steps together.
 */
package app.pelmelia.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.pelmelia.Application;
import app.pelmelia.R;
import app.pelmelia.VpnProfile;
import app.pelmelia.api.GrantPermissionsActivity;
import app.pelmelia.constants.CallbackAPI;
import app.pelmelia.constants.Constant;
import app.pelmelia.constants.SharedPref;
import app.pelmelia.core.OpenVpnService;
import app.pelmelia.core.ProfileManager;
import app.pelmelia.core.VPNConnector;
import app.pelmelia.model.DevicesData;
import app.pelmelia.model.ServerListModel;

import com.dx.dxloadingbutton.lib.LoadingButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements retrofit2.Callback<String> {
    private static String TAG = MainActivity.class.getSimpleName();

    private ProgressDialog dialogProcess;
    /**
     * Latest parsed server list; both serverCall and vpnConHandler overwrite it from JSON, so its
     * contents reflect whichever of them ran last.
     */
    List<ServerListModel> serversLists;
    LoadingButton btnConnect, btnDisconnect;
    LinearLayout lytConnectForm, lytConnected;

    private ActionBar mBar;

    private boolean mTabsActive;
    private int mLastTab;

    /**
     * Replaced in each onResume and unbound in onPause; it is null until the first onResume, and
     * the click handlers catch the exceptions that follow from a missing or unbound service.
     */
    private VPNConnector mConn;
    // 6 = disconnected
    private int mConnectionState = 6;

    ProgressBar loadingProgress;
    TextView rxInfo, txInfo, uptime, textInfo, textDuration;
    TextView txtVersion;
    EditText txtPIN;

    /**
     * Base URLs for the API, parsed once in onCreate; it stays null if the stored string is not a
     * valid JSON array. Its length is the number of attempts both request chains make before
     * giving up.
     */
    JSONArray multiURLAPIArray;
    private SharedPreferences prefs;
    /**
     * Servers tried through handleNewVPNEntry since the last reset in updateUI; compared with
     * totalServers to decide whether a dropped connection triggers another automatic connect.
     */
    private int totalGetCountedServer = 0;
    /**
     * Size of the last non-empty server list, set by serverCall and vpnConHandler.
     */
    private int totalServers = 0;
    /**
     * Time of the last accepted connect tap on the elapsedRealtime clock, which keeps counting
     * through sleep and ignores wall-clock changes, so the one-second guard cannot be thrown off
     * by a clock adjustment.
     */
    private long mLastClickTimeConButton = 0;

    /**
     * Shared generator for endpoint choice in getServersListConnection; server picks create a
     * fresh Random each time instead.
     */
    Random randNum;

    /**
     * Registered for connectivity broadcasts in onResume and unregistered in onPause, so it only
     * listens while the activity is in the foreground.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Avoids repeating the maker when the model already starts with it; the check is
     * case-sensitive. Example: maker "acme", model "acme x1" gives "Acme X1"; model "X1" gives
     * "Acme X1" with the model left as is.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter of each whitespace-separated word and leaves all other
     * characters alone; null or empty input is returned unchanged. Example: "3d view" gives "3D
     * View", since the flag stays set past the digit until a letter arrives.
     */
    private static String capitalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picks the alternate layout only for a display reporting exactly 720 by 1192; every other
        // size, including the same panel rotated to 1192 by 720, gets the default layout.
        final Display display = getWindowManager().getDefaultDisplay();
        Integer width = display.getWidth();  // deprecated
        Integer height = display.getHeight();
        if(width == 720 && height== 1192)
            setContentView(R.layout.activity_main_720);
        else
            setContentView(R.layout.activity_main);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Touching outside does not dismiss it; the only use in this activity is serverCall's
        // outer catch, which checks whether it is showing before reporting an error.
        dialogProcess = new ProgressDialog(this, R.style.MyPopupStyle);
        dialogProcess.setCanceledOnTouchOutside(false);
        randNum= new Random();

        try {
            // A parse failure is only logged and leaves the array null.
            multiURLAPIArray = new JSONArray(SharedPref.getApiEndpoint());
        }catch (JSONException e){
            Log.i(TAG, "multiURLAPIArray: "+e.getMessage());
        }

        loadingProgress = findViewById(R.id.loadingProgress);

        rxInfo = findViewById(R.id.rx);
        txInfo = findViewById(R.id.tx);
        uptime = findViewById(R.id.uptime);
        textInfo = findViewById(R.id.textInfo);
        txtVersion = findViewById(R.id.txtVersion);
        txtPIN = findViewById(R.id.txtPIN);
        lytConnectForm = findViewById(R.id.lytConnectForm);
        lytConnected = findViewById(R.id.lytConnected);

        textDuration = findViewById(R.id.textDuration);

        // Stores the device MAC only when none is saved yet and one can be read; the duration and
        // server requests both send this value and return early without it.
        if (SharedPref.getMacAddressNetWifi() == null) {
            if (DevicesData.getMacAddress() != null) {
                SharedPref.setMacAddressNetWifi(DevicesData.getMacAddress());
            }
        }

        // Shows the expiry text saved by the last duration reply, so it appears before any network
        // call completes.
        textDuration.setText(SharedPref.getUserExpiryDate());
        txtVersion.setText(getString(R.string.copyright_txt) +" - 1.1");
        // Tapping the version label opens the app URL from resources in whatever activity handles
        // ACTION_VIEW.
        txtVersion.setOnClickListener(view -> {
            Intent openLinkSite = new Intent(Intent.ACTION_VIEW);
            openLinkSite.setData(Uri.parse(getString(R.string.app_url)));
            MainActivity.this.startActivity(openLinkSite);
        });


        // Restores the last PIN that passed the length check.
        if (SharedPref.getUserPIN() != null)
            txtPIN.setText(SharedPref.getUserPIN());

        btnConnect = findViewById(R.id.btnConnect);
        btnDisconnect = findViewById(R.id.btnDisconnect);

        btnConnect.setOnClickListener(view -> {
            // Runs at once, because click listeners already run on the UI thread; the disconnect
            // button is reset even for taps the guard below then ignores.
            runOnUiThread(()-> {
                btnDisconnect.cancelLoading();
                btnDisconnect.reset();
            });
                // quick prevention solution.
            if (SystemClock.elapsedRealtime() - mLastClickTimeConButton < 1000){
                return;
            }
            mLastClickTimeConButton = SystemClock.elapsedRealtime();

            btnConnect.startLoading();
            textInfo.setText("");
            textInfo.setTextColor(Color.parseColor("#FFFFFF"));

            String iPin =  txtPIN.getText().toString().trim();
            // A PIN of two characters or fewer after trimming, such as "ab", is rejected before
            // any network or VPN call; longer PINs are saved before the connectivity check.
            if (iPin.length() <= 2) {
                textInfo.setText("Unauthorized");
                txtPIN.setError("Unauthorized");
                textInfo.setTextColor(Color.parseColor("#FFFFFF"));
                btnConnect.loadingFailed();
                btnConnect.reset();
                return;
            }else {
                    SharedPref.setUserPIN(iPin.trim());
            }

            // Wi-Fi or mobile data is required, as judged by isNetworkConnected; otherwise the
            // button is reset and the user is told.
            if (!isNetworkConnected()) {
                btnConnect.loadingFailed();
                btnConnect.reset();
                textInfo.setText("check internet connection");
                textInfo.setTextColor(Color.parseColor("#FFFFFF"));
                Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
                return;
            }

            try {
                // State 6 starts a fresh connection; every other state, including one still
                // connecting, is treated as a request to stop the tunnel.
                if (mConn.service.getConnectionState()  == 6) { // disconnected
                    textInfo.setText("Prepared..");
                    textInfo.setTextColor(Color.parseColor("#FFFFFF"));

                    // The PIN becomes the user name and the password is a fixed literal; both go
                    // to Application and to preferences, and commit writes synchronously before
                    // the duration request starts.
                    Application.User = iPin;
                    Application.Pass = "Accept";
                    prefs.edit().putString(getString(R.string.un_key), Application.User).commit();
                    prefs.edit().putString(getString(R.string.p_key), Application.Pass).commit();

                    // duration check api call
                    userDurationCall(Application.User, Application.Pass);
                } else {

                    textInfo.setText("DISCONNECT");
                    btnConnect.loadingFailed();
                    btnConnect.reset();

                    // The stop path resets the connect button and shows the connect form at once,
                    // without waiting for updateUI to report state 6.
                    mConn.service.stopVPN();
                    btnDisconnect.reset();
                    btnDisconnect.startLoading();
                    textInfo.setTextColor(Color.parseColor("#FFFFFF"));
                    btnDisconnect.setVisibility(View.GONE);
                    btnConnect.setVisibility(View.VISIBLE);
                    lytConnected.setVisibility(View.GONE);
                    lytConnectForm.setVisibility(View.VISIBLE);
                }
            } catch (Exception e){
                // Reached when mConn or its service is null, for example before the connector has
                // bound, and on any service error; the button is simply reset.
                Log.i(TAG, "onCreate: null Exception");
                btnConnect.loadingFailed();
                btnConnect.reset();
            }
        });

        // Switches back to the connect form before touching the service, so the screen changes
        // even if the stop calls below throw.
        btnDisconnect.setOnClickListener(view -> {
            runOnUiThread(()-> {
                btnConnect.cancelLoading();
                btnConnect.reset();
            });
            btnDisconnect.startLoading();
            textInfo.setText("DISCONNECT");
            textInfo.setTextColor(Color.parseColor("#FFFFFF"));
            // The info text ends up empty; the DISCONNECT text set just above is overwritten in
            // the same pass.
            textInfo.setText("");
            btnDisconnect.cancelLoading();
            btnDisconnect.reset();
            btnDisconnect.setVisibility(View.GONE);
            btnConnect.setVisibility(View.VISIBLE);
            lytConnected.setVisibility(View.GONE);
            lytConnectForm.setVisibility(View.VISIBLE);
            try {
                // Closes the service dialog, stops the tunnel, then stops the connector, in that
                // order; any exception is only logged.
                mConn.service.stopActiveDialog(getApplicationContext());
                mConn.service.stopVPN();
                mConn.stop();
            } catch (Exception e) {
                Log.i(TAG, "btnConCancel: "+e.getMessage());
            }
        });

        // The server list is fetched once per creation, so vpnConHandler depends on this cache or
        // one left by an earlier launch.
        serverCall();

    }

    /**
     * Checks the user's time with the API and, on a non-error reply, starts a VPN attempt.
     * Endpoints are tried in order from index 0, moving on after each failure other than 302.
     */
    public void userDurationCall(String userName, String password) {
        SharedPref.setUserDurationCheckStatus(true);
        // Returns only when both values are null; the connect handler always passes a non-null
        // PIN.
        if (userName == null && password == null) return;
        if (SharedPref.getMacAddressNetWifi() == null) {
            Toast.makeText(getApplicationContext(), "MAC address is not define. please try again",Toast.LENGTH_LONG).show();
            return;
        }
        try {
            getUserDurationCall(0, userName, password, new CallbackAPI() {
                @Override
                public void onSuccess(String result, int statusCode, int index) {
                    Log.i(TAG, "onSuccess: "+result);
                    try {
                        // The message is saved as the expiry text before the type is checked, so
                        // textDuration shows it at the end unless a 503 or 504 clears it.
                        JSONObject serversObj = new JSONObject(result);
                        TextView textDuration = findViewById(R.id.textDuration);
                        SharedPref.setUserExpiryDate(serversObj.get("message").toString());
                        Log.i(TAG, "onSuccess: "+serversObj.get("message").toString());

                        if (serversObj.get("type").equals("error")) {
                            // JSONObject.get returns the parsed value, so status matches 503 only
                            // when the reply holds it as a JSON number; a quoted "503" fails
                            // equals against the Integer and falls to the generic error branch.
                            if (serversObj.get("status").equals(503)) {
                                SharedPref.setUserExpiryDate("");
                                showDialogs("Warning.....!",serversObj.get("message").toString(), false);
                            }else  if (serversObj.get("status").equals(504)) { // MAC is DUP
                                SharedPref.setUserExpiryDate("");
                                showDialogs("Warning.....!",serversObj.get("message").toString(), true);
                            }else {
                                textDuration.setTextColor(Color.parseColor("#23497F"));
                                textInfo.setText(serversObj.get("message").toString());
                            }
                            btnConnect.loadingFailed();
                            btnConnect.reset();

                        } else {
                            // vpnConHandler works from the server JSON cached by serverCall, not
                            // from this reply.
                            vpnConHandler();

                            textDuration.setTextColor(Color.parseColor("#23497F"));
                            // Status 202 schedules one follow-up check 3000 ms later on the
                            // current thread's looper; the connection attempt above has already
                            // started by then.
                            if (serversObj.get("status").equals(202)) {
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        reCallUserDuration(userName, password);
                                    }
                                }, 3000);
                            }
                        }
                        textDuration.setText(SharedPref.getUserExpiryDate());
                    } catch (Exception ex) {
                        // A reply that is not JSON or lacks message, type or status ends here with
                        // the button reset and no further endpoint tried.
                        Log.i(TAG, "onSuccess: getUserDurationCall "+ex.getMessage());
                        btnConnect.loadingFailed();
                        btnConnect.reset();
                    }
                }

                @Override
                public void onFailure(int index, int statusCode, String result, Throwable error) {
                    Log.i(TAG, "onFailure: "+statusCode);
                    // A 302 stops the fallback at once; any other failure moves to the next
                    // endpoint. Example with three endpoints: failures at indexes 0, 1 and 2 end
                    // in the retry message, because 3 is not below the length 3.
                    if (statusCode != 302) {
                        if ((index + 1) < multiURLAPIArray.length()) {
                            try {
                                // Passes this same callback so each further failure keeps
                                // advancing the index.
                                getUserDurationCall(index + 1, userName, password, this);
                            } catch (JSONException e) {
                                Log.i(TAG, "onFailure: JSONException " + e.getMessage());
                                btnConnect.loadingFailed();
                                btnConnect.reset();
                            }
                        } else {
                            textInfo.setText("TRY AGAIN AFTER SOMETIME");
                            btnConnect.loadingFailed();
                            btnConnect.reset();
                        }
                    } else {
                        Log.i(TAG, "onFailure: Check your internet connection");
                        btnConnect.loadingFailed();
                        btnConnect.reset();
                    }
                }
            });
        }catch (JSONException ex) {
            Log.i(TAG, "userDurationCall: "+ex.getMessage());
            btnConnect.loadingFailed();
            btnConnect.reset();
        }
    }

    /**
     * Repeats the duration request from endpoint 0 only to refresh the stored expiry text; it
     * never changes the buttons or starts a VPN, and a failure is only logged with no fallback
     * endpoint.
     */
    public void reCallUserDuration(String userName, String password) {
        SharedPref.setUserDurationCheckStatus(true);
        if (userName == null && password == null) return;
        if (SharedPref.getMacAddressNetWifi() == null) {
            Toast.makeText(getApplicationContext(), "MAC address is not define. please try again",Toast.LENGTH_LONG).show();
            return;
        }
        try {
            getUserDurationCall(0, userName, password, new CallbackAPI() {
                @Override
                public void onSuccess(String result, int statusCode, int index) {

                    try {
                        JSONObject serversObj = new JSONObject(result);
                        TextView textDuration = findViewById(R.id.textDuration);
                        SharedPref.setUserExpiryDate(serversObj.get("message").toString());

                        // Each 202 reply issues another request right away, with no delay, so
                        // polling continues for as long as the server keeps answering 202.
                        if (serversObj.get("status").equals(202)) {
                            reCallUserDuration(userName, password);
                        }
                        textDuration.setText(SharedPref.getUserExpiryDate());
                    } catch (Exception ex) {
                        Log.i(TAG, "onSuccess: getUserDurationCall "+ex.getMessage());
                    }
                }
                @Override
                public void onFailure(int index, int statusCode, String result, Throwable error) {
                    Log.i(TAG, "onFailure: "+ error.getMessage() +" ==== "+statusCode);
                }
            });
        }catch (JSONException ex) {
            Log.i(TAG, "userDurationCall: "+ex.getMessage());
        }
    }

    /**
     * Reads the raw server list saved by serverCall, picks one server uniformly at random and
     * passes its address to handleNewVPNEntry. With nothing cached it shows an unavailable
     * message; a cached reply whose message is not success, or an empty list, changes neither the
     * text nor the button.
     */
    private void vpnConHandler() {

        try {
            Gson gson = new Gson();
            if (SharedPref.getServersJsonData() != null) {
                JSONObject serversObj = new JSONObject(SharedPref.getServersJsonData());
                if (serversObj.getString("message").equals("success")) {
                    Type listUserType = new TypeToken<ArrayList<ServerListModel>>() {}.getType();
                    serversLists = gson.fromJson(serversObj.getString("servers"), listUserType);
                    if (serversLists.size() > 0) {
                        totalServers = serversLists.size();
                        // Example: with 4 servers the index is 0 to 3, drawn independently of the
                        // index serverCall stored.
                        int currentSelectServerID = new Random().nextInt(serversLists.size());
                        String iServerString = serversLists.get(currentSelectServerID).getmIp();
                        // Addresses of three characters or fewer count as unavailable.
                        if (iServerString.length() > 3) {
                            handleNewVPNEntry(iServerString);
                        } else {
                            textInfo.setText("server is not available at this time");
                            textInfo.setTextColor(Color.parseColor("#FF0000"));
                            btnConnect.loadingFailed();
                            btnConnect.reset();
                        }
                    }
                }
            } else {
                textInfo.setText("server is not available at this time");
                textInfo.setTextColor(Color.parseColor("#FF0000"));
                btnConnect.loadingFailed();
                btnConnect.reset();
            }
        } catch (Exception jErr) {
            // Any parse or lookup error shows DISCONNECT in red but leaves the button in its
            // current loading state.
            textInfo.setText("DISCONNECT");
            textInfo.setTextColor(Color.parseColor("#FF0000"));
        }
    }

    /**
     * Here index picks the endpoint directly, so callers walk the list in order; JSONArray.get
     * throws JSONException when index is past the end.
     */
    private void getUserDurationCall(final int index, String userName, String password, final CallbackAPI callback) throws JSONException {
        String auth_url = multiURLAPIArray.get(index)+Constant.apiGetUserDuration();
        AsyncHttpClient client = new AsyncHttpClient();

        // 3000 ms for both connect and socket timeouts with zero retries, so an unreachable
        // endpoint fails quickly and the caller moves on.
        int MY_SOCKET_TIMEOUT_MS = 3000;
        client.setTimeout(MY_SOCKET_TIMEOUT_MS);
        client.setConnectTimeout(MY_SOCKET_TIMEOUT_MS);
        client.setMaxRetriesAndTimeout(0, MY_SOCKET_TIMEOUT_MS);

        // Sent as form fields in a POST, with the stored MAC alongside the credentials.
        RequestParams paramsAuth = new RequestParams();
        paramsAuth.put("username", userName);
        paramsAuth.put("password", password);
        paramsAuth.put("mac_address", SharedPref.getMacAddressNetWifi());

        client.addHeader("Cache-Control", "no-cache");
        // Both callbacks hand index back so the caller knows which endpoint answered or failed.
        client.post(auth_url, paramsAuth, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String result) {
                callback.onSuccess(result, statusCode, index);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String result, Throwable error) {
                callback.onFailure(index, statusCode, result, error);
            }
        });

    }

    /**
     * Counts only an active Wi-Fi or mobile network; no active network, or one of any other type,
     * gives false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI)
                return true;
            if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
                return true;
        }
        return false;
    }

    /**
     * Endpoint index used by the last server-list request; getServersListConnection compares each
     * new draw against it.
     */
    private int currentNumber = 0;

    /**
     * Fetches the server list at startup, caches the raw reply for vpnConHandler and hides the
     * progress bar when done. Failures and unparsable replies trigger another attempt until the
     * attempt count reaches the number of endpoints.
     */
    public void serverCall() {
        if (!isNetworkConnected()) {

            loadingProgress.setVisibility(View.INVISIBLE);
            Log.i(TAG, "serverCall: networkLocationInfoAPI: No Internet");
            Toast.makeText(getApplicationContext(), "No Internet. please check your data or internet connection", Toast.LENGTH_LONG).show();
            return;
        }
        // With no stored MAC it stores whatever DevicesData returns and stops; the list is not
        // fetched in this call.
        if (SharedPref.getMacAddressNetWifi() == null) {
            SharedPref.setMacAddressNetWifi(DevicesData.getMacAddress());
            loadingProgress.setVisibility(View.INVISIBLE);
            Toast.makeText(getApplicationContext(), "MAC address is not define. Please wait...",Toast.LENGTH_LONG).show();

            return;
        }
        try {
            getServersListConnection(0, new CallbackAPI() {
                @Override
                public void onSuccess(String result, int statusCode, int index) {
                    Gson gson = new Gson();
                    try {
                        JSONObject serversObj = new JSONObject(result);
                        // The whole reply, not only the servers array, is cached, and only when it
                        // reports success with at least one server, so an earlier cache survives a
                        // bad reply.
                        if (serversObj.getString("message").equals("success")) {
                            Type listUserType = new TypeToken<ArrayList<ServerListModel>>() {
                            }.getType();
                            serversLists = gson.fromJson(serversObj.getString("servers"), listUserType);
                            if (serversLists.size() > 0) {
                                SharedPref.setServersJsonData(result);
                                totalServers = serversLists.size();
                                int currentSelectServerID = new Random().nextInt(serversLists.size());
                                // Stores a random index into the list in SharedPref.
                                SharedPref.setCurrentSelectServerID(currentSelectServerID);


                            } else {
                                Toast.makeText(getApplicationContext(), "unable to servers: contact your services provider.",Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "unable to servers: contact your services provider.",Toast.LENGTH_LONG).show();
                        }
                        loadingProgress.setVisibility(View.INVISIBLE);
                    } catch (JSONException ex) {
                        if ((index + 1) < multiURLAPIArray.length()) {
                            try {
                                getServersListConnection(index + 1, this);
                            } catch (JSONException e) {
                                Log.i(TAG, "onSuccess: JSONException" + e.getMessage());
                                Toast.makeText(MainActivity.this, "onFailure[1]: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                loadingProgress.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int index, int statusCode, String result, Throwable error) {

                    // A connection reset with no status and no body is treated as a local network
                    // problem and ends the attempts; every other failure moves on to another
                    // attempt.
                    if (statusCode == 0 && result == null && error.getMessage().equals("Connection reset")) {
                        loadingProgress.setVisibility(View.INVISIBLE);
                        Toast.makeText(MainActivity.this, "Check Internet Connection", Toast.LENGTH_LONG).show();
                    } else {
                        if ((index + 1) < multiURLAPIArray.length()) {
                            try {
                                getServersListConnection(index + 1, this);
                            } catch (JSONException e) {
                                loadingProgress.setVisibility(View.INVISIBLE);
                                Toast.makeText(MainActivity.this, "onFailure[0]: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });
        } catch (JSONException ex) {
            // Reached when the first endpoint lookup throws; the toast appears only while
            // dialogProcess is on screen.
            Log.i(TAG, "serverCall: "+ex.getMessage());
            if (dialogProcess.isShowing()) {
                Toast.makeText(this, "serverFetch: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                loadingProgress.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * index only numbers attempts for the caller's retry limit; the URL comes from a random draw
     * over the endpoint list.
     */
    public void getServersListConnection(final int index, final CallbackAPI callback) throws JSONException {
        // the endpoint is picked at random; index only counts the attempts
        int selectServerURL = randNum.nextInt(multiURLAPIArray.length());
        // Example with 3 endpoints and currentNumber 0: a draw of 2 differs, so a fresh draw from
        // 0 to 2 becomes currentNumber; a draw of 0 matches, so currentNumber becomes a draw from
        // 0 to 1. Math.max keeps the bound at 1 for a single endpoint, so that case yields 0
        // instead of throwing.
        if (currentNumber != selectServerURL) {
            currentNumber = randNum.nextInt(multiURLAPIArray.length());
        } else {
            currentNumber = randNum.nextInt(Math.max(1, multiURLAPIArray.length() - 1));
        }
        String auth_url = multiURLAPIArray.get(currentNumber)+Constant.apiGetServersList();
        AsyncHttpClient client = new AsyncHttpClient();

        // 2000 ms timeouts with one library-level retry, so one attempt may be tried twice before
        // onFailure fires.
        int MY_SOCKET_TIMEOUT_MS = 2000;
        client.setTimeout(MY_SOCKET_TIMEOUT_MS);
        client.setConnectTimeout(MY_SOCKET_TIMEOUT_MS);
        client.setMaxRetriesAndTimeout(1, MY_SOCKET_TIMEOUT_MS);

        RequestParams params = new RequestParams();
        // Sent as a query parameter on the GET.
        params.put("mac_address", SharedPref.getMacAddressNetWifi());

        client.addHeader("Cache-Control", "no-cache");
        client.get(auth_url, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String result) {
                callback.onSuccess(result, statusCode, index);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String result, Throwable error) {
                callback.onFailure(index, statusCode, result, error);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores mLastTab under active_tab on every state save.
        outState.putInt("active_tab", mLastTab);
    }

    /**
     * Called from the connector's onUpdate, possibly several times per state. Traffic and uptime
     * are redrawn on every call in state 5, while the block keyed on mConnectionState runs each
     * transition's actions once.
     */
    private void updateUI(OpenVpnService service) {
        int state = service.getConnectionState();
        // startActiveDialog is called on every update, whatever the state.
        service.startActiveDialog(this);

        if(state == 5 ) { // connected
            // Each direction shows mConn.deltaStats beside mConn.newStats, formatted through the
            // oneway_bytecount string and rendered as HTML.
            writeStatusField(txInfo,R.string.tx, getString(R.string.oneway_bytecount,
                    OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true),
                    OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false)));

            writeStatusField(rxInfo, R.string.rx, getString(R.string.oneway_bytecount,
                    OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true),
                    OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false)));

            // Uptime is measured from the service's startTime.
            writeStatusField(uptime,R.string.uptime, OpenVpnService.formatElapsedTime(service.startTime.getTime()));
        }

        /*
         * Simple state machine to ensure actions only get performed once
         * even though this function MIGHT be called multiple times for
         * every state change
         */

        if(mConnectionState != state) {

            if(state == 6 ) { // disconnected

                btnConnect.loadingFailed();
                btnConnect.reset();

                textInfo.setText("DISCONNECT");
                textInfo.setTextColor(Color.parseColor("#FFFFFF"));
                if (service.responseVPNServerString != null) {
                    Log.i(TAG, "updateUI: "+service.responseVPNServerString);
                    if (service.responseVPNServerString.equals("_newServerConnect")) {
                        // With _newServerConnect, automatic retries continue while totalServers +
                        // 1 is at least the attempt count. Example: with 4 servers, counts up to 5
                        // retry; at 6 the counter resets to 0 and the form is left idle.
                        if (totalServers+1 >= totalGetCountedServer) {
                            textInfo.setText("DISCONNECT TRY OTHERS SERVER");
                            textInfo.setTextColor(Color.parseColor("#FF0000"));
                            btnConnect.loadingFailed();
                            btnConnect.reset();

                            // After 5000 ms a simulated tap reruns the whole connect flow: PIN
                            // check, duration call and a new random server. The delay is well
                            // beyond the one-second tap guard, so that guard drops it only if the
                            // user tapped in between. From API 23 a context click is also sent.
                            new Handler().postDelayed(() -> {
                                btnConnect.performClick();
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                    btnConnect.performContextClick();
                                }
                            }, 5000);
                        } else {
                            textInfo.setText("DISCONNECT");
                            btnConnect.loadingFailed();
                            btnConnect.reset();
                            totalGetCountedServer = 0;
                        }
                    } else {
                        // Any other server message is shown in red and as a toast, and no retry is
                        // scheduled.
                        btnConnect.reset();
                        textInfo.setText(service.responseVPNServerString);
                        textInfo.setTextColor(Color.parseColor("#FF0000"));
                        Toast.makeText(this, service.responseVPNServerString,Toast.LENGTH_LONG).show();
                    }

                }
                // Every state-6 transition ends on the connect form, whichever message branch ran.
                btnConnect.setVisibility(View.VISIBLE);
                btnDisconnect.setVisibility(View.GONE);
                lytConnected.setVisibility(View.GONE);
                lytConnectForm.setVisibility(View.VISIBLE);

            } else if(state == 5) {
                // Only state 5 shows the connected layout and the disconnect button; the button
                // updates are posted through runOnUiThread.
                textInfo.setText("CONNECTED");
                textInfo.setTextColor(Color.parseColor("#FFFFFF"));
                runOnUiThread(()->{
                    btnConnect.loadingSuccessful();
                    btnConnect.reset();
                    btnDisconnect.loadingFailed();
                    btnDisconnect.reset();
                });
                btnConnect.setVisibility(View.GONE);
                btnDisconnect.setVisibility(View.VISIBLE);
                lytConnected.setVisibility(View.VISIBLE);
                lytConnectForm.setVisibility(View.GONE);
            } else if(state == 1) {
                // States 1 to 4 keep the connect form visible and differ only in the status text;
                // only state 3 also finishes the button's loading animation.
                textInfo.setText("AUTHENTICATING");
                textInfo.setTextColor(Color.parseColor("#FFFFFF"));
                btnConnect.setVisibility(View.VISIBLE);
                btnDisconnect.setVisibility(View.GONE);
                lytConnected.setVisibility(View.GONE);
                lytConnectForm.setVisibility(View.VISIBLE);
            } else if(state == 3) {
                textInfo.setText("AUTHENTICATED");
                btnConnect.loadingSuccessful();
                btnConnect.reset();
                textInfo.setTextColor(Color.parseColor("#FFFFFF"));
                btnConnect.setVisibility(View.VISIBLE);
                btnDisconnect.setVisibility(View.GONE);
                lytConnected.setVisibility(View.GONE);
                lytConnectForm.setVisibility(View.VISIBLE);

            } else if(state == 4) {
                textInfo.setText("CONNECTING");
                textInfo.setTextColor(Color.parseColor("#FFFFFF"));
                btnConnect.setVisibility(View.VISIBLE);
                btnDisconnect.setVisibility(View.GONE);
                lytConnected.setVisibility(View.GONE);
                lytConnectForm.setVisibility(View.VISIBLE);
            } else if(state == 2) {
                textInfo.setText("CONNECTING");
                textInfo.setTextColor(Color.parseColor("#FFFFFF"));
                btnConnect.setVisibility(View.VISIBLE);
                btnDisconnect.setVisibility(View.GONE);
                lytConnected.setVisibility(View.GONE);
                lytConnectForm.setVisibility(View.VISIBLE);
            } else {
                // Any state outside 1 to 6 resets the button and shows DISCONNECT.
                textInfo.setText("DISCONNECT");
                btnConnect.loadingFailed();
                btnConnect.reset();
            }
            // Recording the state last makes repeated updates with the same state skip the
            // transition block.
            mConnectionState = state;
        }

        // Runs on every call, not only on transitions, so while disconnected with no server
        // message the button is kept reset.
        if (service.responseVPNServerString == null){
            if (state == 6) {
                btnConnect.loadingFailed();
                btnConnect.reset();
                textInfo.setText("DISCONNECT");
            }
        }
    }

    /**
     * Each resume builds a new connector that routes updates to updateUI and registers the
     * connectivity receiver; onPause undoes both, so the two methods must stay paired.
     */
    @Override
    protected void onResume() {
        super.onResume();
        btnDisconnect.reset();
        btnConnect.reset();

        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(OpenVpnService service) { updateUI(service); }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, filter);


    }

    @Override
    protected void onStart() {
        super.onStart();

        // Repeats the MAC fill from onCreate, so a MAC that becomes readable later is stored on
        // the next start.
        if (SharedPref.getMacAddressNetWifi() == null) {
            if (DevicesData.getMacAddress() != null) {
                SharedPref.setMacAddressNetWifi(DevicesData.getMacAddress());
            }
        }
    }

    @Override
    protected void onPause() {
        // Closes the connector's dialog and unbinds before the superclass call; the receiver
        // registered in onResume is unregistered last.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
        unregisterReceiver(networkChangeReceiver);
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // A failed status or empty body shows the error dialog; a successful non-empty body is
        // only logged.
        Log.d(TAG, "onResponse: " + response.body());
        if (!response.isSuccessful() || TextUtils.isEmpty(response.body())){
            Log.d(TAG, "Response incorrect: " + call.request().toString());
            onError("Response error. Please try again.");
            return;
        }
    }
    @Override
    public void onFailure(Call<String> call, Throwable t) {
        // Retrofit reports transport failures here; the throwable's message is appended to the
        // dialog text.
        onError("Network error. Please try again. "+t.getMessage());
    }

    public void handleNewVPNEntry(String iServer) {
        // The attempt counter rises before the name check, so even an empty address counts toward
        // the retry limit in updateUI.
        totalGetCountedServer = totalGetCountedServer+1;
        // All whitespace is removed to form the profile name, for example "a b" becomes "ab"; a
        // name left empty stops here.
        String profName = iServer.replaceAll("\\s","");
        if ("".equals(profName))
            return;

        boolean profExists = false;

        // Matching is by exact name; an existing profile is reused, otherwise
        // ProfileManager.create makes a new one under that name.
        for (VpnProfile prof : ProfileManager.getProfiles()) {
            if (prof.mName.equals(profName)) {
                profExists = true;
                break;
            }
        }


        if (profExists) { // is already exist
            VpnProfile prof = null;
            for (VpnProfile tProf : ProfileManager.getProfiles()) {
                if (tProf.mName.equals(profName)) {
                    prof = tProf;
                    break;
                }
            }
            startVPN(prof);
        } else {
            VpnProfile p = ProfileManager.create(profName);
            startVPN(p);
        }
    }

    private void startVPN(VpnProfile profile) {
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        // The profile UUID travels as a string extra keyed by the package name plus ".UUID", with
        // ACTION_MAIN set on the intent.
        intent.putExtra((getPackageName() + ".UUID"), profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    private void onError(String message) {
        // A titled alert with only a message and no buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle("Error");
        AlertDialog d = builder.create();
        d.show();
    }

    private void onSuccessAleart(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle("Success");
        AlertDialog d = builder.create();
        d.show();
    }

    private void  writeStatusField(View v, int field_id, String status) {
        ((TextView)v).setText(Html.fromHtml(status));
    }

    public void ShowHidePass(View v) {
        // Acts only for the show_pass_btn view. The check compares against the shared
        // PasswordTransformationMethod instance, so a masked PIN is revealed with the
        // hide_password icon, and any other transformation is masked again with the show_password
        // icon.
        if(v.getId() == R.id.show_pass_btn){
            if(txtPIN.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())){
                ((ImageView)(v)).setImageResource(R.drawable.hide_password);
                txtPIN.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            else{
                ((ImageView)(v)).setImageResource(R.drawable.show_password);
                txtPIN.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    }

    /**
     * When isDuplicateMac is true, the info text shows the stored MAC address instead of msg. The
     * dialog always shows msg.
     */
    private void showDialogs(String title, String msg, boolean isDuplicateMac) {
        // Resets the connect button first so every warning ends the loading state; the OK button
        // has no listener and only dismisses the dialog.
        btnConnect.loadingFailed();
        btnConnect.reset();
        if (isDuplicateMac)
            textInfo.setText("Duplicate mac address: "+SharedPref.getMacAddressNetWifi());
        else
            textInfo.setText(msg);
        textInfo.setTextColor(Color.parseColor("#FFFFFF"));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);

        builder.setPositiveButton("OK", null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

}
