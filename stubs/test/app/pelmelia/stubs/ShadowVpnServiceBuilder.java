/*
 * Stand-in for the tunnel device: under Robolectric VpnService.Builder.establish() returns null.
 * This shadow, named in robolectric.properties, returns a descriptor on /dev/null instead, so the
 * service's own tunnel code runs: reads end at once, writes vanish.
 */
package app.pelmelia.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Android's establish() gives null when the app is unprepared; this never does.
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
