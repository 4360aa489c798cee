package com.evvolin.kiosoft2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.core.location.LocationManagerCompat;

import com.evvolin.kiosoft2.R;
import com.evvolin.kiosoft2.config.ConfigManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import retrofit2.Response;

/**
 * Protocol, money, version, network and file helpers. Frames are STX | LEN(2) | CMD(2) | status |
 * data | CHK(2); money is in cents.
 */
public class Utils {
    private static final String TAG = "Utils";
    /** The offline queue: JSON map of device name to hex receipts. */
    private static final String TOKEN_FILE = "offline_tokens.json";
    private static long lastClickTime = -1000;

    /** The digits of a text as a number, e.g. "2.4.20" -> 2420; 0 without digits. */
    public static long getNumberFromString(String text) {
        String digits = text.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /** True when the portal version is at least the required one. */
    public static boolean getSuitableversion(String required, String version) {
        return getNumberFromString(version) >= getNumberFromString(required);
    }

    /** Disables the view for the given time, so a second tap is not taken. */
    public static void preventCritClick(final View view, int millis) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, millis);
    }

    /** True for a tap less than 500 ms after the previous one. */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now >= lastClickTime && now - lastClickTime < 500;
        lastClickTime = now;
        return fast;
    }

    public static boolean locationEnabled(Context context) {
        return LocationManagerCompat.isLocationEnabled((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    /** Opens the location settings; the activity gets the result as request 333. */
    public static void displayLocationSettingRequest(Context context, Activity activity) {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 333);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void changeActivity(Activity activity, Class<?> target) {
        activity.startActivity(new Intent(activity, target));
        activity.finish();
    }

    public static float dp2px(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** The offline queue file's text, "" when there is none. */
    public static String readStringFromFile() {
        File file = new File(ConfigManager.getContext().getFilesDir(), TOKEN_FILE);
        if (!file.exists()) {
            return "";
        }
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "readStringFromFile", e);
            return "";
        }
    }

    /** Replaces the offline queue file's text. */
    public static void writeStringToFile(String text) {
        File file = new File(ConfigManager.getContext().getFilesDir(), TOKEN_FILE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "writeStringToFile", e);
        }
    }

    /** LEN of a frame (bytes 1..2); a frame is whole when its length - 5 equals it. */
    public static int getLengthFromToken(byte[] bytes) {
        if (bytes == null || bytes.length < 3) {
            return Integer.MIN_VALUE;
        }
        return (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF);
    }

    /**
     * True when the reply's status (byte 5) lets the flow go on: 00 ok, 10 price mismatch, 11 ok,
     * and 01 (no escrow record) when ignoreGaError. Otherwise, and for a frame without status,
     * false, after a dialog with the code when showDialog.
     */
    public static boolean checkErrorcode(Context context, byte[] bytes, boolean isTimeOut, boolean showDialog, boolean ignoreGaError) {
        if (bytes.length > 5) {
            int code = bytes[5] & 0xFF;
            if (code == 0x00 || code == 0x10 || code == 0x11 || (code == 0x01 && ignoreGaError)) {
                return true;
            }
        }
        if (showDialog) {
            String code = bytes.length > 5 ? String.format(" (0x%02X)", bytes[5]) : "";
            CommonDialog.openSingleDialog(context, context.getString(R.string.err_cannot_connect_title),
                    context.getString(R.string.err_cannot_connect_msg) + code);
        }
        return false;
    }

    public static void printByteAsHex(byte[] bytes, String label) {
        Log.d(TAG, label + ": " + ByteUtils.byteArrayToHexString(bytes, "%02X "));
    }

    public static void printByteAsHex(byte[] bytes) {
        printByteAsHex(bytes, "");
    }

    /** Price at bytes 6..7 of a reply, in cents. */
    public static String getPriceFromValue(byte[] bytes) {
        return getPriceFromValue(bytes, 6);
    }

    /** Two bytes at the offset, in cents; "0" when the reply is shorter. */
    public static String getPriceFromValue(byte[] bytes, int offset) {
        if (bytes.length < offset + 2) {
            return "0";
        }
        return String.valueOf((bytes[offset] & 0xFF) << 8 | (bytes[offset + 1] & 0xFF));
    }

    /** True when balance plus escrow covers the price (cents); false for a text that is no number. */
    public static boolean enoughBalance(String balance, String price, int escrow) {
        try {
            return enoughBalance(balance, Integer.parseInt(price), escrow);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean enoughBalance(String balance, int price, int escrow) {
        try {
            return Long.parseLong(balance) + escrow >= price;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Cents to money: "250" -> "$2.50", "-50" -> "-$0.50"; "$0.00" for a text that is no number. */
    public static String formatMoney(String cents) {
        long value;
        try {
            value = Long.parseLong(cents.trim());
        } catch (Exception e) {
            value = 0;
        }
        long abs = Math.abs(value);
        return String.format(Locale.US, "%s$%d.%02d", value < 0 ? "-" : "", abs / 100, abs % 100);
    }

    public static String toCurrency(String cents) {
        return formatMoney(cents);
    }

    /** The receipt of an SE or GT reply: price and new token, bytes 6 up to the checksum. */
    public static byte[] packVerify(byte[] bytes) {
        if (bytes.length < 8) {
            return new byte[0];
        }
        return ByteUtils.subByteArray(bytes, 6, bytes.length - 2);
    }

    /** The new token (hex) in a receipt, after its two price bytes; "" when too short. */
    public static String getMyTFromTs(byte[] ts) {
        if (ts.length < 32) {
            return "";
        }
        return ByteUtils.byteArrayToHexString(ByteUtils.subByteArray(ts, 2, 32));
    }

    /** Balance in a token, bytes 6..9, in cents; "0" for a short token. */
    public static String getBalanceFromValue(byte[] token, boolean format) {
        if (token.length < 10) {
            return "0";
        }
        long balance = ((long) (token[6] & 0xFF) << 24) | (token[7] & 0xFF) << 16 | (token[8] & 0xFF) << 8 | (token[9] & 0xFF);
        return format ? formatMoney(String.valueOf(balance)) : String.valueOf(balance);
    }

    public static int twoBytesToInt(byte[] bytes) {
        if (bytes.length < 2) {
            return 0;
        }
        return (bytes[0] & 0xFF) << 8 | (bytes[1] & 0xFF);
    }

    /** Status 10: the machine asks another price. */
    public static boolean priceMismached(byte[] bytes) {
        return bytes.length > 5 && bytes[5] == 0x10;
    }

    /**
     * The "message" of an error body {"status", "message"}, "" when none. The body is peeked,
     * so it can still be read.
     */
    public static String getErrorFromResponse(Response<?> response) {
        if (response.errorBody() == null) {
            return "";
        }
        try {
            String message = new JSONObject(response.errorBody().source().peek().readUtf8()).optString("message");
            Log.w(TAG, "getErrorFromResponse: " + response.code() + " " + message);
            return message;
        } catch (Exception e) {
            return "";
        }
    }
}
