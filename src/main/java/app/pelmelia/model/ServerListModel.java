package app.pelmelia.model;

import com.google.gson.annotations.SerializedName;

/** One entry of the API's "servers" list. */
public class ServerListModel {
    /**
     * Gson fills this from the "ip" key; it is null if an entry lacks the key.
     */
    @SerializedName("ip")
    private String mIp;

    public String getmIp() {
        return mIp;
    }
}
