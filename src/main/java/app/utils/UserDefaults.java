/*
 * Wraps the private SharedPreferences file "UserDefaults" with typed accessors. Reads go straight
 * to the file, so they do not see values given to this instance's setters until save runs. A
 * single editor is created in the constructor and collects puts across every setter call.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored settings. Getters read what is stored; setters only take effect, together, on save(),
 * which writes just what this instance's setters set. Username, password, validity, the server
 * lists, the show flags, SNI, enc server and the ad settings are stored by the provider's sign-in.
 */
public class UserDefaults
{
    private final SharedPreferences preferences;
    /**
     * One editor per instance: puts pile up here between saves, and another UserDefaults has its
     * own, unrelated editor.
     */
    private final SharedPreferences.Editor editor;

    public UserDefaults(Context context)
    {
        preferences = context.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public void save()
    {
        // apply updates the in-memory values at once, writes to disk in the background and reports
        // no success, unlike commit.
        editor.apply();
    }

    private String text(String key)
    {
        // An absent string key yields the empty default instead of null, so these getters never
        // return null for a missing key.
        return preferences.getString(key, "");
    }

    public String getUserName() { return text("username"); }

    public String getPassword() { return text("password"); }

    public String getValidity() { return text("validity"); }

    public void setValidity(String validity) { editor.putString("validity", validity); }

    public void setRemainingDays(String remainingDays) { editor.putString("remaining_days", remainingDays); }

    public void setLoggedIn(boolean loggedIn) { editor.putBoolean("logged_in", loggedIn); }

    /**
     * Booleans default to false when absent, so a fresh install reads as no auto logout, every
     * network hidden and no ads.
     */
    public boolean shouldAutoLogout() { return preferences.getBoolean("should_auto_logout", false); }

    public void setShouldAutoLogout(boolean shouldAutoLogout) { editor.putBoolean("should_auto_logout", shouldAutoLogout); }

    public boolean isShowEtisalat() { return preferences.getBoolean("show_etisalat", false); }

    public boolean isShowDu() { return preferences.getBoolean("show_du", false); }

    public boolean isShowEtisalatPro() { return preferences.getBoolean("show_etisalat_pro", false); }

    /** 0 Etisalat, 1 Du, 2 Etisalat Pro. */
    public int getNetwork() { return preferences.getInt("network", 0); }

    /**
     * No range check here: the value is stored as given, and getNetwork falls back to 0 only when
     * the key is unset.
     */
    public void setNetwork(int network) { editor.putInt("network", network); }

    /**
     * The whole list is one string; the tests store comma-separated host:port entries such as
     * "a:1,b:2".
     */
    public String getEtisalatServerList() { return text("etisalat_server_list"); }

    public void setEtisalatServerList(String list) { editor.putString("etisalat_server_list", list); }

    public String getDUServerList() { return text("du_server_list"); }

    public void setDuServerList(String list) { editor.putString("du_server_list", list); }

    public String getEtiproserverList() { return text("etipro_server_list"); }

    /** -1 until a server was taken, so that the first connect takes the list's first server. */
    public int getSelectedServerPosition() { return preferences.getInt("selected_server_position", -1); }

    /**
     * This stores the index last used: in the tests, connecting with position 1 in "a:1,b:2" wraps
     * to 0, stores 0 and takes "a:1".
     */
    public void setSelectedServerPosition(int position) { editor.putInt("selected_server_position", position); }

    /** "host:port" of the server the VPN connects to. */
    public String getAnyConnectServer() { return text("anyconnect_server"); }

    public void setAnyConnectServer(String server) { editor.putString("anyconnect_server", server); }

    public String getSni() { return text("sni"); }

    public String getEncServer() { return text("enc_server"); }

    /**
     * Defaults to false, so ads stay off until the sign-in stores true.
     */
    public boolean isShowAds() { return preferences.getBoolean("show_ads", false); }

    /** In the unit of TimeInterval.getCurrentTime(). */
    public long getNextAdTime() { return preferences.getLong("next_ad_time", 0); }
}
