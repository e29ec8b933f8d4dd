package com.zalmedex.games.popword;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.ValidationException;

/*
PopWordApplication is the base application object.
 */
public class PopWordApplication extends Application
{
    /**
     * Set in onCreate and null before it. getAppContext lets code without a Context reach the
     * application.
     */
    private static Context appContext;
    /**
     * Starting counts and limits for each mode. Only TIMED has a time limit; the others pass 0.
     */
    public static enum GameMode
    {
        ENDURANCE (0, 0, 5, 5, 3, "Endurance"),
        TIMED (1, 180, 5, 5, 3,"Against the clock"),
        TARGET (2, 0, 10, 10, 3,"Target");
        private final int id;
        private final int timeLimit;
        private final int startPops;
        private final int startSwaps;
        private final int startLives;
        private final String label;

        GameMode(int id, int timeLimitSecs, int startPops, int startSwaps, int startLives, String label)
        {
            this.id = id;
            // Stored multiplied by 10: TIMED's 180 becomes 1800, while 0 stays 0.
            this.timeLimit = timeLimitSecs * 10;
            this.startPops = startPops;
            this.startSwaps = startSwaps;
            this.startLives = startLives;
            this.label = label;
        }
        public int timeLimit() { return timeLimit; }
        public int startPops() { return startPops; }
        public int startSwaps() { return startSwaps; }
        public int startLives() { return startLives; }
        public String label()
        {
            return label;
        }

    }
    public boolean trialActive = false;
    /**
     * OptionsActivity treats this flag as proof of purchase, whatever is stored in preferences.
     */
    public boolean adsPurchased = false;
    public boolean licensed = false;
    public boolean testAds = false;
    private GameMode gameMode;
    private SharedPreferences preferences;
    public static Context getAppContext()
    {
        return appContext;
    }
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }
    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }
    public GameMode getGameMode() { return this.gameMode; }
    public String getLicenseKey()
    {
        return getString(R.string.license1) +
                getString(R.string.license2) +
            getString(R.string.license3) +
                getString(R.string.license4);
    }

    /**
     * Overloads Context.getString(int) with a preference lookup; a missing key gives an empty
     * string.
     */
    public String getString(String key)
    {
        initPreferences();
        return preferences.getString(key, "");
    }
    public boolean getBoolean(String key, boolean defaultValue)
    {
        initPreferences();
        boolean result = preferences.getBoolean(key, defaultValue);
        return result;
    }
    /**
     * An empty or missing value is returned as empty without decrypting. A value that fails
     * validation, such as one written under another package or device id, also becomes empty.
     */
    public String getDecryptedString(String key)
    {
        String result = "";
        try
        {
            initPreferences();
            result = preferences.getString(key, "");
            if(result.length() > 0)
                result = licenseObfuscator.unobfuscate(result, "PLACEHOLDER_OBFUSCATION_KEY");
        }
        catch(ValidationException e){result = "";}
        return result;

    }
    /**
     * Falls back whenever the decrypted value is empty, so a missing key, a failed decryption and
     * a stored empty string all give defaultValue.
     */
    public String getStringOrDefault(String key, String defaultValue)
    {
        String value = getDecryptedString(key);
        if(value.length() == 0)
            value = defaultValue;
        return value;
    }
    public void putString(String key, String value)
    {
        initPreferences();
        preferences.edit().putString(key, value).apply();
    }
    public void putBoolean(String key, boolean value)
    {
        initPreferences();
        preferences.edit().putBoolean(key, value).apply();
    }
    /**
     * apply writes to disk asynchronously, but later reads in the same process see the new value
     * at once.
     */
    public void putEncryptedString(String key, String value)
    {
        initPreferences();
        preferences.edit().putString(key, licenseObfuscator.obfuscate(value, "PLACEHOLDER_OBFUSCATION_KEY")).apply();
    }
    private String androidId;
    private AESObfuscator licenseObfuscator;
    // Salt for the preference obfuscator; replace with the app's own random bytes
    public final static byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private void initPreferences()
    {
        if(preferences == null)
        {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            licenseObfuscator = new AESObfuscator (salt, this.getPackageName(), androidId);
        }
    }
    public String encrypt(String value)
    {
        return licenseObfuscator.obfuscate(value, "PLACEHOLDER_OBFUSCATION_KEY");
    }
}
