package app.pelmelia.constants;

/** API paths, joined to each endpoint of SharedPref.getApiEndpoint(). */
public class Constant {
    public static String apiGetServersList() {
        // The path starts with a slash, so an endpoint that ends in one gives a double slash.
        return "/api/servers";
    }

    public static String apiGetUserDuration() {
        return "/api/duration";
    }
}
