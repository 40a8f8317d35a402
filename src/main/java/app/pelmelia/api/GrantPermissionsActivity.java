/*
 * Obtains the user's VPN consent through VpnService.prepare, then starts OpenVpnService with the
 * UUID extra this activity was launched with. It finishes itself whether or not consent was given.
 */
package app.pelmelia.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.pelmelia.core.OpenVpnService;

/** Asks for the VPN consent, then starts OpenVpnService with the profile's UUID. */
public class GrantPermissionsActivity extends Activity {
    private String mUUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUUID = getIntent().getStringExtra(getPackageName() + ".UUID");
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 0);
        } else {
            // prepare returns null when consent is already held, so the result path runs at once
            // with RESULT_OK and no data intent.
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused consent finishes without starting the service, so no connection attempt is
        // made.
        if (resultCode == RESULT_OK) {
            Intent start = new Intent(this, OpenVpnService.class);
            start.putExtra(getPackageName() + ".UUID", mUUID);
            startService(start);
        }
        finish();
    }
}
