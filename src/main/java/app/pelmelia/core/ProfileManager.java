/*
 * Keeps the VPN profiles created in this process in memory, keyed by the string form of each
 * profile's random UUID, so OpenVpnService can look one up from an intent extra.
 */
package app.pelmelia.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import app.pelmelia.VpnProfile;

/** The VPN profiles of this run of the app, by UUID. */
public class ProfileManager {
    private static final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized Collection<VpnProfile> getProfiles() {
        // A copy in creation order, so callers can iterate while other threads add profiles.
        return new ArrayList<>(profiles.values());
    }

    public static synchronized VpnProfile create(String name) {
        VpnProfile profile = new VpnProfile(name);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }
}
