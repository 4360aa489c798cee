package com.evvolin.kiosoft2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.evvolin.kiosoft2.config.ConfigManager;
import com.evvolin.kiosoft2.services.BluetoothLeService;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.WashServer;

/**
 * Test glue: the backend stand-in in-process, the configuration a sign-in would save for a seed
 * user, the bound BLE service, and waiting for Retrofit's callbacks on the main looper.
 */
public final class TestApp {
    public static WashServer server;

    /** Starts a fresh stand-in from the seed and clears the app's static state. */
    public static WashServer startServer() throws Exception {
        BaseActivity.mainId = "";
        BaseActivity.mainName = "";
        for (BaseActivity.MyCountDownTimer t : BaseActivity.machineTimerMap.values()) {
            t.cancel();
        }
        BaseActivity.machineTimerMap.clear();
        BaseActivity.cycleList.clear();
        BaseActivity.parentList.clear();
        BaseActivity.statusMap.clear();
        RegistrationActivity.RECEIVE_CODE = false;
        MyApplication.CycleFinishedInfo = "";
        server = WashServer.start(0, Paths.get("stubs/server/seed.json"));
        return server;
    }

    /** Saves what a sign-in of the seed user would save. */
    public static void signIn(String userId) {
        WashServer.User u = server.user(userId);
        ConfigManager.save("WASHBOARD_URL", "http://127.0.0.1:" + server.port() + "/");
        ConfigManager.save("SESSION", u.session);
        ConfigManager.save("SRC", "LOC0001");
        ConfigManager.save("USER_ID", u.id);
        ConfigManager.save("USER_NAME", u.email);
        ConfigManager.save("LOCATION_ID", "1");
        ConfigManager.save("LAUNDRY_PORTAL_VERSION", "2420");
        ConfigManager.save("MACHINE_METHOD", "3");
        ConfigManager.save("SERVICE_ONLY", "0");
        ConfigManager.save("VENDOR_ID", "EV01");
        ConfigManager.save("offline", "1");
        ConfigManager.save("OFFLINE", "1");
        ConfigManager.save("CREDIT_BALANCE", "" + u.credit);
        ConfigManager.save("BONUS_BALANCE", "" + u.bonus);
        ConfigManager.save("ACNT_BALANCE", "" + (u.credit + u.bonus));
        ConfigManager.save("REFERRED", u.referred_by == null || u.referred_by.isEmpty() ? "0" : "1");
        ConfigManager.save("RoomList", "[{\"roomIdTrue\":\"R01\",\"roomName\":\"Laundry A\"}]");
        ConfigManager.savePrivacyList(u.id);
    }

    /** A device with Bluetooth LE, and MainActivity's bindService reaching a real BluetoothLeService. */
    public static BluetoothLeService bindBle() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        return service;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            step();
        }
    }

    /** Runs the main looper until neither it nor the network has had work for a while. */
    public static void settle() {
        int quiet = 0;
        while (quiet < 15) {
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
