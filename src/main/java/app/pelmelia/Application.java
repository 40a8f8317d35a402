package app.pelmelia;

import app.pelmelia.constants.SharedPref;

/**
 * Every stored setting is read through SharedPref, so SharedPref.init must run here before any
 * other component starts.
 */
public class Application extends android.app.Application {
    // The login of the current Connect: the PIN and the fixed password.
    public static String User;
    public static String Pass;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity or service is created, so SharedPref always has its context.
        SharedPref.init(this);
    }
}
