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
    private static Context appContext;
    public static enum GameMode
    {
        ENDURANCE (0, 0, 5, 5, 3, "Endurance"),
        TIMED (1, 180, 5, 5, 3,"Against the clock"),
        TARGET (2, 0, 10, 10, 3,"Target");
        private final int id;
        private final int timeLimit;
        private final int columns;
        private final int rows;
        private final int minWordLength;
        private final String label;

        GameMode(int id, int timeLimitSecs, int columns, int rows, int minWordLength, String label)
        {
            this.id = id;
            this.timeLimit = timeLimitSecs * 10;
            this.columns = columns;
            this.rows = rows;
            this.minWordLength = minWordLength;
            this.label = label;
        }
        public int getTimeLimit() { return timeLimit; }
        public int getColumns() { return columns; }
        public int getRows() { return rows; }
        public int getMinWordLength() { return minWordLength; }
        public String getLabel()
        {
            return label;
        }

    }
    public boolean trialActive = false;
    public boolean adsPurchased = false;
    public boolean licensed = false;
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

    public String getString2(String key)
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
    public String getStringOrDefault(String key, String defaultValue)
    {
        String value = getDecryptedString(key);
        if(value.length() == 0)
            value = defaultValue;
        return value;
    }
    public void putString2(String key, String value)
    {
        initPreferences();
        preferences.edit().putString(key, value).apply();
    }
    public void putBoolean2(String key, boolean value)
    {
        initPreferences();
        preferences.edit().putBoolean(key, value).apply();
    }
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
