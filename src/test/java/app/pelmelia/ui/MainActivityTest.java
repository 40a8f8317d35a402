/*
 * Checks MainActivity's start-up, its server list fetch with endpoint failover, the version link,
 * the PIN visibility toggle, PIN validation on Connect and the network error dialog. Each test
 * begins with the activity Host opened, whose server list fetch has already ended.
 */
package app.pelmelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.util.Random;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.pelmelia.R;
import app.pelmelia.constants.SharedPref;

public class MainActivityTest extends Host {
    @Test
    public void opensWithTheFormAndFetchesTheServerList() {
        assertEquals(activity.getString(R.string.copyright_txt) + " - 1.1", activity.txtVersion.getText().toString());
        assertEquals(View.VISIBLE, activity.lytConnectForm.getVisibility());
        assertEquals(View.INVISIBLE, activity.loadingProgress.getVisibility());
        // Both values are stored by the start-up fetch that open() waits out.
        assertNotNull(SharedPref.getMacAddressNetWifi());
        assertTrue(SharedPref.getServersJsonData().contains("\"servers\""));
    }

    @Test
    public void withoutNetworkToastsThenFailsOverToTheLiveEndpoint() {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the next open() is expected to toast and fetch nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Cleared first so a value left by the start-up fetch can't satisfy the null check below.
        SharedPref.setServersJsonData(null);
        String live = activity.getString(R.string.api_endpoint).substring(1);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("api_endpoint", "[\"http://127.0.0.1:9\"," + live).commit();
        MainActivity main = open();
        assertEquals("No Internet. please check your data or internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(SharedPref.getServersJsonData());

        shadowOf(cm).setActiveNetworkInfo(network);
        // the random endpoint picks: the dead one first, then the live one
        main.randNum = new Random() {
            int calls;

            @Override
            public int nextInt(int bound) {
                // calls++ compares before incrementing, so calls 0 and 1 get index 0 and every
                // later call gets the last index.
                return calls++ < 2 ? 0 : bound - 1;
            }
        };
        main.serverCall();
        // Only a successful answer stores the JSON, so this waits until failover has reached the
        // live endpoint.
        idleUntil(() -> SharedPref.getServersJsonData() != null);
        assertEquals(View.INVISIBLE, main.loadingProgress.getVisibility());
    }

    @Test
    public void versionLineOpensTheSite() {
        activity.txtVersion.performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(activity.getString(R.string.app_url), site.getDataString());
    }

    @Test
    public void eyeShowsAndMasksThePin() {
        ImageView eye = activity.findViewById(R.id.show_pass_btn);
        assertEquals(PasswordTransformationMethod.getInstance(), activity.txtPIN.getTransformationMethod());
        eye.performClick();
        assertEquals(HideReturnsTransformationMethod.getInstance(), activity.txtPIN.getTransformationMethod());
        assertEquals(R.drawable.hide_password, shadowOf(eye.getDrawable()).getCreatedFromResId());
        eye.performClick();
        assertEquals(PasswordTransformationMethod.getInstance(), activity.txtPIN.getTransformationMethod());
        assertEquals(R.drawable.show_password, shadowOf(eye.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void connectRefusesAShortPinThenShowsTheDurationRefusal() {
        activity.txtPIN.setText("12");
        idleFor(1000); // past the click guard
        activity.btnConnect.performClick();
        // A two-digit PIN is refused before anything is stored.
        assertEquals("Unauthorized", activity.textInfo.getText().toString());
        assertNull(SharedPref.getUserPIN());

        activity.txtPIN.setText("4321");
        idleFor(1000);
        activity.btnConnect.performClick();
        // A four-digit PIN is stored before the duration check answers.
        assertEquals("4321", SharedPref.getUserPIN());
        // The refusal arrives on another thread, so the main looper runs until the warning dialog
        // exists.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning.....!", shadowOf(warning).getTitle().toString());
        assertEquals("PIN 4321 has no active subscription", shadowOf(warning).getMessage().toString());
    }

    @Test
    public void failedCallShowsAnErrorDialog() {
        // onFailure is called directly with no call object; the dialog message ends with the
        // exception's message.
        activity.onFailure(null, new IOException("timeout"));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(error).getTitle().toString());
        assertEquals("Network error. Please try again. timeout", shadowOf(error).getMessage().toString());
    }
}
