/*
 * Drives MainActivity end to end in Robolectric against a local WashServer and a FakeReader
 * reached through ReaderLink and its shadowed Bluetooth device. setUp leaves user 12345 signed in
 * and the home screen built. Each test then enters a machine by number (typeNumber) or by QR
 * (scanQr) and lets the reader advertise. It checks the price sheet, dialogs, toasts, the server's
 * credit and the reader's command log. Helpers that act on the UI end with TestApp.settle(), so
 * queued work has run before the next assertion.
 */
package com.evvolin.kiosoft2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evvolin.kiosoft2.utils.Utils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import reader.FakeReader;
import reader.ReaderLink;
import server.WashServer;

/** Starting a machine from the home screen over the real BLE service and the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderLink.ShadowReaderDevice.class)
public class BleStartTest {
    /**
     * Tests set this reader's fields (coins, secure, escrow, vendorId, prefix, label) before the
     * start they check; its log is what commands() reads.
     */
    FakeReader reader = new FakeReader();
    ReaderLink link;
    MainActivity act;
    WashServer server;

    @Before
    public void setUp() throws Exception {
        // Kept so tearDown can stop it and tests can read credit and coin reports from it.
        server = TestApp.startServer();
        TestApp.signIn("12345");
        // Bluetooth is on before the activity is built, so the start buttons go to the number
        // dialog or scanner instead of asking to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestApp.bindBle();
        link = new ReaderLink(reader);
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.settle();
        link.advertise(); // the start's location scan sees the reader first
        TestApp.settle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void typeNumber(String number) {
        // Assumes start_btn has just opened the machine-number AlertDialog. An empty number makes
        // that dialog report an invalid number instead of starting a scan.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.item_input_vendorid)).setText(number);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.settle();
    }

    /** QR button, then the scanner returns the code as a user's scan would. */
    void scanQr(String code) {
        act.findViewById(R.id.manual_btn).performClick();
        // The QR button must start the scanner for a result. That Intent is handed back with the
        // code in the SCAN_RESULT extra, where a scanner reply carries it.
        Intent started = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(AnyOrientationCaptureActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(act).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        TestApp.settle();
    }

    /** The reader comes in reach; returns the price sheet's machine label. */
    String sheetAfterAdvert() {
        // The pending scan finds the reader only through this advert; the assertion fails the test
        // if no price sheet followed.
        link.advertise();
        TestApp.settle();
        assertTrue(act.priceDialog.isShowing());
        return text(R.id.bottomsheet_labelid);
    }

    /** Title and message of the latest dialog. */
    static String dialog() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Joins title and message with "/", the form the assertions compare against.
        return ((TextView) d.findViewById(R.id.alertTitle)).getText() + "/" + ((TextView) d.findViewById(android.R.id.message)).getText();
    }

    String text(int id) {
        return ((TextView) act.priceDialog.findViewById(id)).getText().toString();
    }

    /** The plain commands the reader received, in order. */
    String commands() {
        StringBuilder b = new StringBuilder();
        for (String[] e : reader.log) {
            // Characters 6 to 9 of each entry's first field hold the command, and FakeReader.hex
            // turns them back into its name. Names are joined with single spaces, giving "VI GP SE
            // …".
            b.append(b.length() == 0 ? "" : " ").append(new String(FakeReader.hex(e[0].substring(6, 10))));
        }
        return b.toString();
    }

    void pressOk() {
        Utils.isFastClick(); // the 500 ms guard then lets the next tap through
        // Idling 600 ms of main-looper time moves the clock past that 500 ms window before the OK
        // tap.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        act.priceDialog.findViewById(R.id.btn_bottomsheet_ok).performClick();
        TestApp.settle();
    }

    void cancelSheet() {
        act.priceDialog.findViewById(R.id.btn_bottomsheet_cancel).performClick();
        TestApp.settle();
        assertFalse(act.priceDialog.isShowing());
        // Cancelling must drop the GATT link too, not just close the sheet.
        assertFalse(shadowOf(link.gatt).isConnected());
    }

    @Test
    public void qrCodeFindsTheMachineBySerialAndCancelDisconnects() {
        LocationManager location = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        // With location on, manual_btn goes straight to the scanner; a result the app cannot read
        // gives the invalid QR dialog.
        scanQr("no code");
        assertEquals("Invalid QR code/Please scan the QR code on the machine.", dialog());
        // a machine found by its label is not found again by the serial of another one
        scanQr("<042>");
        assertEquals("Machine # 042", sheetAfterAdvert());
        cancelSheet();
        // This code does not match the advertising reader, so even after its advert no price sheet
        // opens.
        scanQr("<TTILOC000101999999>");
        link.advertise();
        TestApp.settle();
        assertFalse(act.priceDialog.isShowing());
        // back from the location settings to the scanner: a code without a segment is still invalid
        shadowOf(location).setLocationEnabled(false);
        // With location off, the QR button opens location settings first. Returning RESULT_OK with
        // location back on starts the scanner, and its result is handled like a direct scan.
        act.findViewById(R.id.manual_btn).performClick();
        Intent settings = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(location).setLocationEnabled(true);
        shadowOf(act).receiveResult(settings, Activity.RESULT_OK, null);
        Intent scanner = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "no code"));
        TestApp.settle();
        assertEquals("Invalid QR code/Please scan the QR code on the machine.", dialog());
        // This code matches the same reader found by label 042 above, priced at $2.50.
        scanQr("<TTILOC000101100123>");
        assertEquals("Machine # 042", sheetAfterAdvert());
        assertEquals("$2.50", text(R.id.bottomsheet_money));
        cancelSheet();
        // Cancelled before OK, so the machine never ran.
        assertFalse(reader.running());
    }

    @Test
    public void manualNumberStartsTheMachineChargesOnceAndUploadsCoins() {
        // The coin count is read back later from the server's first coin report.
        reader.coins = 350;
        act.findViewById(R.id.start_btn).performClick();
        typeNumber("");
        assertTrue(dialog().startsWith("Invalid machine number/"));
        ShadowDialog.getLatestDialog().dismiss();
        TestApp.settle();
        typeNumber("42");
        assertEquals("Machine # 042", sheetAfterAdvert());
        pressOk();
        assertEquals("Machine started", ShadowToast.getTextOfLatestToast());
        assertTrue(reader.running() && reader.lastConfirmed);
        // Starting credit 1000 minus the 250 price leaves 750 cents, shown in the balance as
        // $7.50.
        assertEquals(750, server.user("12345").credit);
        assertEquals("$7.50", ((TextView) act.findViewById(R.id.balance_credit)).getText().toString());
        assertEquals(1, BaseActivity.cycleList.size());
        assertEquals("042", BaseActivity.cycleList.get(0).getLabelId());
        assertEquals("000000015E", server.state().coin_reports.get(0).get("hex"));
        assertFalse(shadowOf(link.gatt).isConnected());
        // The whole command sequence of a plain start; compare the longer secure sequence in
        // secureNativeBalanceReaderStartsUnderTheSessionKey.
        assertEquals("VI GP SE FC GV GI GI GI CO", commands());
    }

    @Test
    public void scanMatchesAStackedPairBySerialUpperLabelAndOldCode() {
        reader.prefix = "Nn";
        // With a stacked reader labelled 0A1 the serial scan finds nothing; relabelled 041, it
        // pairs with 042 and the sheet names both.
        reader.label = "0A1"; // a stacked reader whose label is not a number is passed over
        shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        scanQr("<LOC0001001999999>");
        link.advertise();
        TestApp.settle();
        assertFalse(act.priceDialog.isShowing());
        reader.label = "041";
        scanQr("<LOC0001001100123>");
        assertEquals("Machine # 041/#042", sheetAfterAdvert());
        cancelSheet();
        scanQr("<042>");
        assertEquals("Machine # 042", sheetAfterAdvert());
        cancelSheet();
        act.findViewById(R.id.start_btn).performClick();
        typeNumber("42");
        assertEquals("Machine # 042", sheetAfterAdvert());
    }

    /** Runs the task of the activity's retry Timer now, as its 10 s would. */
    void fireRetryTimer() throws Exception {
        // The retry TimerTask is private to java.util.Timer, so sun.misc.Unsafe reads the Timer's
        // queue field and then that queue's task array, taking slot 1 as the earliest task. The
        // task is read before cancel(), which empties the queue; cancel() also keeps the Timer's
        // own thread from running it again.
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        sun.misc.Unsafe u = (sun.misc.Unsafe) f.get(null);
        Object queue = u.getObject(act.mTimer, u.objectFieldOffset(Timer.class.getDeclaredField("queue")));
        TimerTask task = ((TimerTask[]) u.getObject(queue, u.objectFieldOffset(queue.getClass().getDeclaredField("queue"))))[1];
        act.mTimer.cancel();
        task.run();
        TestApp.settle();
    }

    @Test
    public void fiveEmptyScansEndInMachineNotFound() throws Exception {
        act.findViewById(R.id.start_btn).performClick();
        typeNumber("77");
        // Each pass checks that the progress dialog still shows, lets 10 s pass on the main
        // looper, then runs the retry by hand. After the fifth empty retry the app gives up.
        for (int i = 1; i <= 5; i++) {
            assertTrue(act.progressDialog.isShowing());
            shadowOf(act.getMainLooper()).idleFor(Duration.ofSeconds(10));
            fireRetryTimer();
        }
        assertEquals("Machine not found/Please check the machine number and try again.", dialog());
        assertFalse(act.progressDialog.isShowing());
    }

    @Test
    public void secureNativeBalanceReaderStartsUnderTheSessionKey() {
        // The reader's escrow of 100 lowers the sheet price from 250 to $1.50. After the start,
        // escrow is 0 and credit is 1000 − 150 = 850.
        reader.secure = true;
        reader.nativeBalance = true;
        reader.escrow = 100;
        act.findViewById(R.id.start_btn).performClick();
        typeNumber("42");
        sheetAfterAdvert();
        assertEquals("$1.50", text(R.id.bottomsheet_money));
        pressOk();
        assertEquals("Machine started", ShadowToast.getTextOfLatestToast());
        assertTrue(reader.running() && reader.lastConfirmed);
        assertEquals(0, reader.escrow);
        assertEquals(850, server.user("12345").credit);
        assertEquals("VI CS AR GA GP GT ST FC GV GI GI GI CO", commands());
    }

    @Test
    public void offlineStartIsQueuedAndChargedOnceBackOnline() {
        // The live network is saved so it can be restored after the null network makes the app see
        // itself offline.
        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        act.findViewById(R.id.start_btn).performClick();
        typeNumber("42");
        sheetAfterAdvert();
        pressOk();
        assertEquals("Machine started", ShadowToast.getTextOfLatestToast());
        // Started without server confirmation: credit stays 1000 and the receipt waits in the file
        // under the machine's device name.
        assertTrue(reader.running() && !reader.lastConfirmed);
        assertEquals(1000, server.user("12345").credit);
        assertTrue(Utils.readStringFromFile().startsWith("{\"TTLOC0001100123042\":[\"UPDATE-00FA"));
        shadowOf(cm).setActiveNetworkInfo(online);
        // The connectivity broadcast makes the app send the queued receipt. Once it is accepted,
        // 250 is charged and the file is emptied to {}.
        act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, online));
        TestApp.settle();
        assertEquals(750, server.user("12345").credit);
        assertEquals("{}", Utils.readStringFromFile());
        // a queued receipt that the server refuses stays queued
        String refused = "{\"TTLOC0001100123042\":[\"UPDATE-00\"]}";
        Utils.writeStringToFile(refused);
        act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, online));
        TestApp.settle();
        assertEquals(refused, Utils.readStringFromFile());
    }

    @Test
    public void errorReplyShowsItsCodeAndDisconnects() {
        // With vendor id EV02 the start fails with code 0x02 in the message, no sheet opens and
        // the link is dropped.
        reader.vendorId = "EV02";
        act.findViewById(R.id.start_btn).performClick();
        typeNumber("42");
        link.advertise();
        TestApp.settle();
        assertEquals("Machine error/Could not start the machine. Please try again. (0x02)", dialog());
        assertFalse(shadowOf(link.gatt).isConnected());
        assertFalse(act.priceDialog.isShowing());
    }
}
