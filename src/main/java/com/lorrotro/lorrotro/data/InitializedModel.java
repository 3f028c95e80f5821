/*
 * Acts both as the Android Application class and as a model of token state. onCreate saves the
 * running instance in a static context, and every preference-backed method goes through that
 * context and through this object's own string resources for key names. Those methods therefore
 * need onCreate to have run and must be called on the instance the system created. The stored
 * token set changes only through registerToken and deleteToken, which copy the stored set, edit
 * the copy and commit it; existToken and getTokenList read it back.
 */
package com.lorrotro.lorrotro.data;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lorrotro.lorrotro.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Only the initialized flag, the token set and the password flag are stored in the "lorrotro"
 * preferences and read back on every get. All other fields live in memory only.
 */
public class InitializedModel extends Application {
    private static String PREFERENCES = "lorrotro";
    /**
     * Static and null until onCreate runs; it is shared by every instance, including ones built
     * with the constructors.
     */
    private static Context mContext;
    private Boolean initialized;
    private String tokenName;
    private Set<String> tokenList;
    private String tokenConfig;
    private String tokenTimeServer;
    private String tokenGradient;
    private Long TimeOffset;
    private String index;
    private String token_URL;
    private String require_password;
    private Boolean isLogin;
    private Boolean inScanImage;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Fills the in-memory fields only; nothing is written to preferences, and the persisted
     * getters still read stored values rather than the ones passed here.
     */
    public InitializedModel(Boolean initialized,
                            String tokenName,
                            Set<String> tokenList,
                            String tokenConfig,
                            String tokenTimeServer,
                            String tokenGradient,
                            Long timeOffset,
                            String index,
                            String require_password,
                            Boolean isLogin,
                            Boolean inScanImage) {
        this.initialized = initialized;
        this.tokenName = tokenName;
        this.tokenList = tokenList;
        this.tokenConfig = tokenConfig;
        this.tokenTimeServer = tokenTimeServer;
        this.tokenGradient = tokenGradient;
        TimeOffset = timeOffset;
        this.index = index;
        this.require_password = require_password;
        this.isLogin = isLogin;
        this.inScanImage = inScanImage;
    }

    public InitializedModel() {
    }

    public Boolean getInitialized() {

        SharedPreferences sharedPref = mContext.getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
        // Falls back to false when the key has never been written, for example on a first launch
        // before setInitialized(true).
        initialized = sharedPref.getBoolean(getString(R.string.is_initialized), false);

        return initialized;
    }

    public void setInitialized(Boolean initialized) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(getString(R.string.is_initialized), initialized);
        // commit writes synchronously, so a getInitialized call right after sees the new value;
        // the field is only a copy, since the getter rereads preferences.
        editor.commit();

        this.initialized = initialized;
    }

    public String getTokenName() {
        return this.tokenName;
    }

    public void setTokenName(String tokenName) {
        this.tokenName = tokenName;
    }

    public Set<String> getTokenList() {

        Set<String> empty = new HashSet<>();
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
        // Returns the stored set, or the new empty set when no key exists; callers that change it
        // should copy it first, as registerToken and deleteToken do.
        Set<String> data = sharedPref.getStringSet(getString(R.string.keyTokens), empty);

        return data;

    }


    public void setTokenList(Set<String> tokenList) {

        // Only the field changes; getTokenList ignores it and reads preferences, so stored tokens
        // change only through registerToken or deleteToken.
        this.tokenList = tokenList;

    }

    public String getTokenConfig() {
        return tokenConfig;
    }

    public void setTokenConfig(String tokenConfig) {
        this.tokenConfig = tokenConfig;
    }

    public String getTokenTimeServer() {
        return tokenTimeServer;
    }

    public void setTokenTimeServer(String tokenTimeServer) {
        this.tokenTimeServer = tokenTimeServer;
    }

    public String getTokenGradient() {
        return tokenGradient;
    }

    public void setTokenGradient(String tokenGradient) {
        this.tokenGradient = tokenGradient;
    }

    public Long getTimeOffset() {
        return TimeOffset;
    }

    public void setTimeOffset(Long timeOffset) {
        TimeOffset = timeOffset;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getRequire_password() {

        SharedPreferences sharedPref = mContext.getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
        String key = getResources().getString(R.string.required_password);
        // Returns "" when nothing was stored under the key.
        String value = sharedPref.getString(key, "");

        return value;
    }

    public void setRequire_password(String require_password) {

        SharedPreferences sharedPref = mContext.getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(getString(R.string.required_password), require_password);
        editor.commit();

        this.require_password = require_password;

    }


    public Boolean registerToken(String token) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Set<String> current = sharedPref.getStringSet(getString(R.string.keyTokens), new HashSet<>());
        String TAG = "REGISTER TOKN CURRENT";
        Log.e(TAG, current.toString());
        Set<String> newToken = new HashSet<>();

        // Within one editor, the later putStringSet for the same key overrides this remove, so the
        // commit leaves the new set under the key.
        editor.remove(getString(R.string.keyTokens));

        newToken.addAll(current);
        // String.valueOf turns a null token into the text "null". Adding works like a set: stored
        // {"a"} plus "b" gives {"a","b"}, while adding "a" again leaves {"a"}, and the method
        // returns true in both cases.
        newToken.add(String.valueOf(token));

        editor.putStringSet(getString(R.string.keyTokens), newToken);
        editor.commit();

        String newTag = "REGISTER TOKN NEW";
        Log.e(newTag, newToken.toString());

        return true;
    }

    public Boolean existToken(String token) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Set<String> current = sharedPref.getStringSet(getString(R.string.keyTokens), new HashSet<>());
        // Compares with String.valueOf, so existToken(null) matches only a stored "null" entry.
        if (current.contains(String.valueOf(token))) {
            return true;
        }
        String TAG = " TOKN LIST";
        Log.e(TAG, current.toString());
        return false;

    }

    public Boolean deleteToken(String token) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Set<String> current = sharedPref.getStringSet(getString(R.string.keyTokens), new HashSet<>());

        String TAG = "CURRENT TOKN LIST";
        Log.e(TAG, current.toString());
        Set<String> newToken = new HashSet<>();

        editor.remove(getString(R.string.keyTokens));

        // The set read back belongs to the preferences and stays unchanged.
        newToken.addAll(current);
        // Removes the token exactly as given; when it is absent, the same contents are rewritten
        // and the method still returns true.
        newToken.remove(token);

        editor.putStringSet(getString(R.string.keyTokens), newToken);
        editor.commit();

        String newTag = " TOKNLST AFTDELETE";
        Log.e(newTag, newToken.toString());

        return true;
    }

    public String getToken_URL() {
        return token_URL;
    }

    public void setToken_URL(String token_URL) {
        this.token_URL = token_URL;
    }

    /**
     * Holds null after the no-argument constructor until setLogin is called, and it is never saved
     * to preferences.
     */
    public Boolean getLogin() {
        return isLogin;
    }

    public void setLogin(Boolean login) {
        isLogin = login;
    }

    public Boolean getInScanImage() {
        return inScanImage;
    }

    public void setInScanImage(Boolean inScanImage) {
        this.inScanImage = inScanImage;
    }
}
