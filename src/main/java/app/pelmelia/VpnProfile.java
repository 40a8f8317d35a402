package app.pelmelia;

import java.util.UUID;

/** A VPN server the app connects to. mName is the server address. */
public class VpnProfile {
    public String mName;
    /**
     * A fresh random UUID for each profile; ProfileManager keys profiles by its string form.
     */
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
