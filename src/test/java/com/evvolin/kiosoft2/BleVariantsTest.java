/*
 * Exercises the start variants of MainActivity against one FakeReader through ReaderLink: pulse,
 * single top-off and top-off pricing, and waiting for the machine's own start. It also covers
 * nearby setup reports and the failure, Bluetooth, location and BLE-support paths. Unlike
 * BleStartTest, setUp does not build the activity, so each test can change the reader, adapter or
 * package manager before calling start(). typeLabel clears the reader log first, so log counts and
 * lastRequest cover only that attempt. The dialog helpers read the latest showing dialog.
 */
package com.evvolin.kiosoft2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evvolin.kiosoft2.config.AppConfig;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import reader.FakeReader;
import reader.ReaderLink;

/** The start variants, from MainActivity to the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderLink.ShadowReaderDevice.class)
public class BleVariantsTest {
    FakeReader reader = new FakeReader();
    ReaderLink link;
    MainActivity act;

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
        TestApp.signIn("12345");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestApp.bindBle();
        // The link exists before any activity; start() builds a fresh screen per call, and the
        // zero-balance test calls it twice.
        link = new ReaderLink(reader);
    }

    @After
    public void tearDown() {
        TestApp.server.stop();
    }

    MainActivity start() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.settle();
        return act;
    }

    /** Manual button, the number typed, OK; once the app scans, the reader advertises. */
    void typeLabel(String n) {
        // By default it waits until the app has sent the reader at least one request.
        typeLabel(n, () -> !reader.log.isEmpty());
    }

    void typeLabel(String n, BooleanSupplier until) {
        reader.log.clear();
        act.findViewById(R.id.start_btn).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.item_input_vendorid)).setText(n);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reader advertises only once the progress dialog shows that the app is scanning.
        TestApp.waitFor(() -> act.progressDialog.isShowing());
        link.advertise();
        TestApp.waitFor(until);
        TestApp.settle();
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null both when no dialog was ever shown and when the latest one is closed.
        return d != null && d.isShowing() ? d : null;
    }

    static String text(int id) {
        // Needs a showing dialog; when dialog() returns null this throws a NullPointerException.
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /** Title and message of each AlertDialog on screen, the latest last. */
    static List<String> alerts() {
        List<String> all = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
                TextView m = d.findViewById(android.R.id.message);
                // A missing title or message view gives an empty part, e.g. "|text" for an
                // untitled alert, as the dropped-link check expects.
                all.add((t == null ? "" : t.getText()) + "|" + (m == null ? "" : m.getText()));
            }
        }
        return all;
    }

    static String alert() {
        List<String> all = alerts();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    static void click(int id) {
        dialog().findViewById(id).performClick();
        TestApp.settle();
    }

    String lastRequest(String cmd) {
        String r = null;
        for (String[] e : reader.log) {
            // Compares the hex form of the command's bytes at offset 6 of each entry's first
            // field. The last match wins, and the result is null when none matched.
            if (e[0].startsWith(FakeReader.hex(cmd.getBytes()), 6)) {
                r = e[0];
            }
        }
        return r;
    }

    @Test
    public void pulseMachinePaysPulsesTimesPrice() {
        // Machine type 7 opens the pulse sheet, at 25 cents a pulse.
        reader.machineType = 7;
        reader.price = 25;
        start();
        typeLabel("42");
        assertEquals("Machine # 042", text(R.id.bottomsheet_pulse_labelid));
        assertEquals("$0.25", text(R.id.bottomsheet_pulse_money));
        // One pulse is the floor, so minus leaves $0.25.
        click(R.id.btn_minus);
        assertEquals("$0.25", text(R.id.bottomsheet_pulse_money));
        // 31 taps would make 32 pulses ($8.00), but the sheet stops at 30 pulses, $7.50. 26 minus
        // taps then leave 4 pulses, $1.00.
        for (int i = 0; i < 31; i++) {
            click(R.id.btn_add);
        }
        assertEquals("$7.50", text(R.id.bottomsheet_pulse_money));
        for (int i = 0; i < 26; i++) {
            click(R.id.btn_minus);
        }
        assertEquals("$1.00", text(R.id.bottomsheet_pulse_money));
        click(R.id.btn_pulse_ok);
        // Waits for 1000 − 100 = 900 to reach the server.
        TestApp.waitFor(() -> TestApp.server.user("12345").credit == 900);
        assertTrue(lastRequest("SE").startsWith("02002253450064"));
        assertEquals(20, reader.minutesLeft());
    }

    @Test
    public void singleTopOffSheetStepsUpToTheCeiling() {
        reader.singleTopOff = true;
        reader.price = 200;
        start();
        typeLabel("42");
        assertEquals("Machine # 042", text(R.id.bottomsheet_single_labelid));
        assertEquals("$2.00 for 30 min", text(R.id.bottomsheet_single_money));
        // Six of the nine taps add $0.50 each, taking $2.00 to $5.00; the other three change
        // nothing.
        for (int i = 0; i < 9; i++) {
            click(R.id.btn_add);
        }
        // 30 + 10 k minutes stop at 90: one more step would pass 99.
        assertEquals("$5.00 for 90 min", text(R.id.bottomsheet_single_money));
        // Four steps down take 90 to 50 min and $5.00 to $3.00, so credit is 1000 − 300 = 700.
        for (int i = 0; i < 4; i++) {
            click(R.id.btn_minus);
        }
        assertEquals("$3.00 for 50 min", text(R.id.bottomsheet_single_money));
        click(R.id.btn_single_ok);
        TestApp.waitFor(() -> TestApp.server.user("12345").credit == 700);
        assertTrue(lastRequest("SE").startsWith("0200225345012C"));
        assertEquals(50, reader.minutesLeft());
        // running: the sheet starts from the top-off price, and that is what is charged
        typeLabel("42");
        assertEquals("$1.00 for 30 min", text(R.id.bottomsheet_single_money));
        click(R.id.btn_single_ok);
        TestApp.waitFor(() -> TestApp.server.user("12345").credit == 600);
        // The top-off's 30 min adds to the 50 still running, giving 80; credit is 700 − 100 = 600.
        assertEquals(80, reader.minutesLeft());
    }

    @Test
    public void pressStartMachinePollsUntilPressedOrConfirmResendsVi() {
        // In "poll" mode the app shows a cancel sheet and asks the reader again every 2 s until
        // its start is pressed.
        reader.needsStart = "poll";
        start();
        typeLabel("42");
        assertNotNull(dialog().findViewById(R.id.btn_cycle_cancel));
        int polls = reader.log.size();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        TestApp.settle();
        // Exactly one more request after 2 s of main-looper time.
        assertEquals(polls + 1, reader.log.size());
        reader.pressStart();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        TestApp.settle();
        assertEquals("$2.50", text(R.id.bottomsheet_money));
        click(R.id.btn_bottomsheet_cancel);

        // In "confirm" mode the user confirms on a cycle sheet after pressing the machine's start.
        // The app then sends its first request again, so two log entries carry that command.
        reader.needsStart = "confirm";
        reader.cycleSelected = false;
        typeLabel("42");
        assertNotNull(dialog().findViewById(R.id.btn_bottomsheetcycle_ok));
        reader.pressStart();
        click(R.id.btn_bottomsheetcycle_ok);
        assertEquals("$2.50", text(R.id.bottomsheet_money));
        assertEquals(2, reader.log.stream().filter(e -> e[0].startsWith("5649", 6)).count());
    }

    @Test
    public void topOffRightAfterStartAddsMinutesWithAFreshToken() {
        reader.topOff = true;
        start();
        typeLabel("42");
        click(R.id.btn_bottomsheet_ok);
        // After the start the top-off sheet opens, offering 10 min for $1.00 with its OK disabled
        // at first.
        TestApp.waitFor(() -> dialog() != null && dialog().findViewById(R.id.bottomsheet_topoff_money) != null);
        assertEquals(act.getString(R.string.bottomsheet_topoff_1), text(R.id.tv_inst));
        assertEquals("10", text(R.id.bottomsheet_topoff_time));
        assertEquals("$1.00", text(R.id.bottomsheet_topoff_money));
        assertFalse(dialog().findViewById(R.id.btn_bottomsheet_ok).isEnabled());
        // OK is tapped only after 2 s of looper time.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        int tokens = TestApp.server.state().roots.size();
        click(R.id.btn_bottomsheet_ok);
        // Credit is 1000 − 250 − 100 = 650, the reader shows 40 min, and the server holds two more
        // token roots.
        TestApp.waitFor(() -> TestApp.server.user("12345").credit == 650);
        assertEquals(40, reader.minutesLeft());
        assertEquals(tokens + 2, TestApp.server.state().roots.size());
        TestApp.waitFor(() -> dialog() != null && dialog().findViewById(R.id.tv_inst) != null);
        assertEquals(act.getString(R.string.bottomsheet_topoff_4), text(R.id.tv_inst));
    }

    @Test
    public void firstScanReportsSetUpProblemsOfReadersNearby() {
        // Device names join TT, location, serial and label, so typeLabel's reader is
        // TTLOC0001100123042. Against it, 050 shares its serial, the 100125 reader shares its
        // label 042, LOC0009 is another location, and XXX is not a set-up label.
        String[][] names = {{"LOC0001", "100123", "050"}, {"LOC0001", "100125", "042"},
                {"LOC0009", "100126", "044"}, {"LOC0001", "100127", "XXX"}};
        ReaderLink[] others = new ReaderLink[names.length];
        for (int i = 0; i < names.length; i++) {
            // Distinct addresses keep the five readers apart.
            String address = "AA:BB:CC:00:00:0" + i;
            FakeReader r = new FakeReader() {
                @Override
                public String address() {
                    return address;
                }
            };
            r.src = names[i][0];
            r.serial = names[i][1];
            r.label = names[i][2];
            others[i] = new ReaderLink(r);
        }
        start();
        // () -> true skips the wait, because 777 matches no reader.
        typeLabel("777", () -> true);
        for (ReaderLink l : others) {
            l.advertise();
        }
        TestApp.settle();
        // Nothing is reported until the 10 s scan window has passed.
        assertTrue(TestApp.server.state().check_reports.isEmpty());
        ShadowLooper.idleMainLooper(10000, TimeUnit.MILLISECONDS);
        TestApp.waitFor(() -> !TestApp.server.state().check_reports.isEmpty());
        // Stops further retries once the report is in.
        act.mTimer.cancel();
        Map<String, String> report = TestApp.server.state().check_reports.get(0);
        assertEquals("1", report.get("location_id"));
        assertEquals(Set.of("TTLOC0001100123042", "TTLOC0001100123050"), names(report.get("problem_serial_number")));
        assertEquals(Set.of("TTLOC0001100123042", "TTLOC0001100125042"), names(report.get("problem_machine_number")));
        assertEquals(Set.of("TTLOC0001100127XXX"), names(report.get("problem_not_setup")));
        assertTrue(names(report.get("problem_src")).contains("TTLOC0009100126044"));
    }

    static Set<String> names(String list) {
        // Turns a comma list into a set, so the checks ignore order.
        return new HashSet<>(Arrays.asList(list.split(",")));
    }

    @Test
    public void shortBalanceAtTheMachineAsksForFundsAndZeroBalanceShowsTheGuide() {
        // A price of 1500 against a 1000 balance: after two requests the app shows insufficient
        // funds and drops the link.
        reader.price = 1500;
        start();
        typeLabel("42");
        assertEquals("Insufficient funds|Please add funds to your account.", alert());
        assertEquals(2, reader.log.size());
        assertFalse(shadowOf(link.gatt).isConnected());

        // With credit 0, the new screen first loads balance "0". Start then shows a guide overlay
        // instead of a dialog, and closing the guide removes it and shows home_add_founds.
        TestApp.server.user("12345").credit = 0;
        start();
        TestApp.waitFor(() -> "0".equals(AppConfig.ACNT_BALANCE));
        act.findViewById(R.id.start_btn).performClick();
        View guide = act.getWindow().getDecorView().findViewById(R.id.guide_adddounds_remove);
        assertEquals(View.GONE, act.home_add_founds.getVisibility());
        assertNull(dialog());
        guide.performClick();
        assertNull(act.getWindow().getDecorView().findViewById(R.id.guide_adddounds_remove));
        assertEquals(View.VISIBLE, act.home_add_founds.getVisibility());
    }

    @Test
    public void homeKeyDropsTheMachine() {
        start();
        typeLabel("42");
        Dialog sheet = dialog();
        assertEquals("$2.50", text(R.id.bottomsheet_money));
        // The home-key broadcast closes the sheet and disconnects; the machine never started.
        act.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        TestApp.settle();
        assertFalse(sheet.isShowing());
        assertFalse(reader.running());
        assertFalse(shadowOf(link.gatt).isConnected());
    }

    @Test
    public void bluetoothOffResetsTheStateAndADroppedLinkEndsTheStart() {
        start();
        typeLabel("42");
        Dialog sheet = dialog();
        // While the sheet is up reload starts nothing. After Bluetooth turns off the sheet closes
        // and reload opens RefillActivity.
        act.findViewById(R.id.main_reload_btn).performClick();
        assertNull(shadowOf(act).getNextStartedActivity());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        act.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        TestApp.settle();
        assertFalse(sheet.isShowing());
        act.findViewById(R.id.main_reload_btn).performClick();
        assertEquals(RefillActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        typeLabel("42");
        sheet = dialog();
        // Dropping the link ends the start: the sheet closes and an untitled connection_terminated
        // alert shows. Dismissing it restarts MainActivity and finishes this one.
        link.dropLink();
        TestApp.settle();
        assertFalse(sheet.isShowing());
        assertEquals("|" + act.getString(R.string.connection_terminated), alert());
        dialog().dismiss();
        TestApp.settle();
        assertEquals(MainActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(act.isFinishing());
    }

    @Test
    public void wrongServiceOrCharacteristicIsRefused() {
        // Only service 0000ffe0 with characteristic 0000ffe1 is accepted, and the refusal names
        // the one that is missing.
        reader.service = "0000ffe5-0000-1000-8000-00805f9b34fb";
        start();
        typeLabel("42", () -> alert() != null);
        assertEquals("Unsupported machine|The machine has no service 0000ffe0-0000-1000-8000-00805f9b34fb.", alert());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        assertFalse(shadowOf(link.gatt).isConnected());

        reader.service = "0000ffe0-0000-1000-8000-00805f9b34fb";
        reader.characteristic = "0000ffe5-0000-1000-8000-00805f9b34fb";
        typeLabel("42", () -> alert() != null);
        assertEquals("Unsupported machine|The machine has no characteristic 0000ffe1-0000-1000-8000-00805f9b34fb.", alert());
        // With the wrong characteristic nothing is written to the reader.
        assertTrue(reader.log.isEmpty());
    }

    @Test
    public void bluetoothAndLocationRequestResults() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The requests use code 2 to enable Bluetooth from start_btn, 1 from manual_btn and 333
        // for location settings. After a RESULT_OK the original action goes on.
        shadowOf(adapter).setEnabled(false);
        start();
        act.findViewById(R.id.start_btn).performClick();
        assertEquals(2, request(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        // A cancelled enable request gives an alert; OK with the adapter on opens the number
        // dialog.
        act.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth unavailable|Please turn on Bluetooth.", alert());
        shadowOf(adapter).setEnabled(true);
        act.onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals("Machine number|", alert().replaceAll("\\|.*", "|"));
        dialog().dismiss();

        shadowOf(adapter).setEnabled(false);
        act.findViewById(R.id.manual_btn).performClick();
        assertEquals(1, request(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        act.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(IntentIntegrator.REQUEST_CODE, request("com.google.zxing.client.android.SCAN"));

        LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(false);
        act.findViewById(R.id.manual_btn).performClick();
        assertEquals(333, request(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        act.onActivityResult(333, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth unavailable|Location permission is needed to find machines.", alert());
        act.onActivityResult(333, Activity.RESULT_OK, null);
        assertEquals(IntentIntegrator.REQUEST_CODE, request("com.google.zxing.client.android.SCAN"));
    }

    /** The request code of the latest activity started for a result with this action. */
    int request(String action) {
        int code = -1;
        // Drains every queued start-for-result, so a later call sees only new ones. It keeps the
        // first match in drain order and returns -1 when none matches.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(act).getNextStartedActivityForResult()) != null; ) {
            if (code == -1 && action.equals(r.intent.getAction())) {
                code = r.requestCode;
            }
        }
        return code;
    }

    @Test
    public void deviceWithoutBleIsToldAndTheScreenCloses() {
        // Without the BLE feature the home screen alerts at once and finishes.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        start();
        assertTrue(alerts().contains("Bluetooth not supported|This device does not support Bluetooth Low Energy."));
        assertTrue(act.isFinishing());
    }
}
