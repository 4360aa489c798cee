package com.evvolin.kiosoft2.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evvolin.kiosoft2.responseModels.LocationResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the settings in one preference file. A key is the AppConfig field name; each save writes
 * the preference and the field, so callers can read AppConfig right after.
 */
public class ConfigManager {
    public static final String PREFERENCE_FILE = "com.evvolin.kiosoft.PREFERENCE_FILE_KEY";
    private static final String SEPARATOR = ",";
    /** The initial AppConfig values, taken before any change. */
    private static final Map<String, String> DEFAULTS = new HashMap<>();
    private static Context context;
    private static SharedPreferences sp;

    static {
        try {
            for (Field f : AppConfig.class.getFields()) {
                DEFAULTS.put(f.getName(), (String) f.get(null));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads every AppConfig field from its preference. OFFLINE comes from the raw key "offline",
     * the one the home screen reloads it from.
     */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        sp = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        try {
            for (Field f : AppConfig.class.getFields()) {
                f.set(null, sp.getString(f.getName(), DEFAULTS.get(f.getName())));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        AppConfig.OFFLINE = sp.getString("offline", DEFAULTS.get("OFFLINE"));
    }

    /** The application context given to init, for the file helpers. */
    public static Context getContext() {
        return context;
    }

    /** Writes a preference and, when AppConfig has a field of that name, the field too. */
    public static void save(String key, String value) {
        sp.edit().putString(key, value).apply();
        try {
            AppConfig.class.getField(key).set(null, value);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // a key that only lives in the preferences
        }
    }

    /** Successful starts, for the rating prompt; -1 once the user rated. */
    public static int getSuccTimes() {
        return sp.getInt("SuccTimes", 0);
    }

    public static void saveSuccTimes(int times) {
        sp.edit().putInt("SuccTimes", times).apply();
    }

    public static int getSuccTimes4Normal() {
        return sp.getInt("SuccTimes4Normal", 0);
    }

    public static void saveSuccTimes4Normal(int times) {
        sp.edit().putInt("SuccTimes4Normal", times).apply();
    }

    public static boolean getNeedShowDialog() {
        return sp.getBoolean("NeedShowDialog", false);
    }

    public static void saveNeedShowDialog(boolean need) {
        sp.edit().putBoolean("NeedShowDialog", need).apply();
    }

    /** Stores the token a machine wrote as the current one and as the old or new format one. */
    public static void saveValueToken(String token, boolean isOld) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        save("VALUE_TOKEN", token);
        save(isOld ? "VALUE_TOKEN_OLD" : "VALUE_TOKEN_NEW", token);
    }

    public static void saveAcntBalance(String balance) {
        save("ACNT_BALANCE", balance);
    }

    public static void saveTokenList(String tokenList) {
        save("TOKEN_LIST", tokenList);
    }

    /** The rooms of the location, a JSON list saved under "RoomList"; null when none. */
    public static List<LocationResponse.Room> getRoomList() {
        return new Gson().fromJson(sp.getString("RoomList", null), new TypeToken<List<LocationResponse.Room>>() {
        }.getType());
    }

    /** "&lt;json list&gt;/=0=/&lt;save time ms&gt;" of the home screen's cycles. */
    public static void saveCycleList(String cycleList) {
        save("CycleList", cycleList);
    }

    public static String getCycleList() {
        return sp.getString("CycleList", null);
    }

    public static void saveCardInfo(String cardBalance, String cardNo) {
        save("CARD_BALANCE", cardBalance);
        save("CARD_NO", cardNo);
    }

    public static void saveShellKey(String shellKey, String shellKeyEncrypt) {
        save("SHELL_KEY", shellKey);
        save("SHELL_KEY_ENCRYPT", shellKeyEncrypt);
    }

    public static void saveCreditBalance(String balance) {
        save("CREDIT_BALANCE", balance);
    }

    public static void saveBonusBalance(String balance) {
        save("BONUS_BALANCE", balance);
    }

    /** User ids that accepted the privacy notice; null when none did. */
    public static List<String> getPrivacyList() {
        String list = sp.getString("PrivacyList", "");
        return TextUtils.isEmpty(list) ? null : new ArrayList<>(Arrays.asList(list.split(SEPARATOR)));
    }

    public static void savePrivacy(String showPrivacy) {
        save("SHOW_PIRVACY", showPrivacy);
    }

    public static void savePrivacyList(String userId) {
        String list = sp.getString("PrivacyList", "");
        save("PrivacyList", TextUtils.isEmpty(list) ? userId : list + SEPARATOR + userId);
    }

    /** Datetime of the newest message seen, "-1" before the first. */
    public static String getUpdateTime() {
        return sp.getString("UpdateTime", "-1");
    }

    public static void saveUpdateDate(String date) {
        save("UpdateTime", date);
    }

    public static void saveSrc(String src) {
        save("SRC", src);
    }

    public static void saveReferred(String referred, String amountReferred) {
        save("REFERRED", referred);
        save("AMOUNT_REFERRED", amountReferred);
    }

    public static void saveIsGetBonus(String isGetBonus) {
        save("IsGetBonus", isGetBonus);
    }
}
